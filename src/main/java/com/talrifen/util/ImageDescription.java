/*
 * Plain public-field holder for image bytes, dimensions and a delay value.
 */
package com.talrifen.util;

public class ImageDescription {
	
	public byte[] image_data;
	public int width;
	public int height;
	public int delay;
	
	public ImageDescription(){
		
	}
}
