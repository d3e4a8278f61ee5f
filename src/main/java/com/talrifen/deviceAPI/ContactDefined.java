package com.talrifen.deviceAPI;

/**
 * Placeholder the contact classes create alongside themselves; it holds nothing they read.
 */
public class ContactDefined {

	public ContactDefined() {
	}
}
