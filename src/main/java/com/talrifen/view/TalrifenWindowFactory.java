/*
 * Declares a public class with no fields, constructors or methods of its own.
 */
package com.talrifen.view;

public class TalrifenWindowFactory {

}
