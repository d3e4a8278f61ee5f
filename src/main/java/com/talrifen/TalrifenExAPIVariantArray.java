/*
 * Wraps a raw Vector of arbitrary objects used as arguments and results; items keep insertion
 * order and are read back by index.
 */
package com.talrifen;

import java.util.Vector;

public class TalrifenExAPIVariantArray {

	public Vector variants = null;

	public TalrifenExAPIVariantArray()
	{
		variants = new Vector();
	}

	public void addVariant(Object var)
	{
		variants.addElement(var);
	}

	public int getSize()
	{
		return variants.size();
	} 

	public Object getVariantAt(int idx)
	{
		return variants.elementAt(idx);
	}
	
	public void test()
	{
		
	}
	
}
