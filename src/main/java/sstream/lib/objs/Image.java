/*
 * Holds an image's location, size and hints, which are set once in the constructor and only read
 * afterwards.
 */
package sstream.lib.objs;

/**
 * Standard Image class. 
 * 
 *
 */
public class Image {
	
	private String location;
	private int height;
	private int width;
	private String hints;
	
	public Image(String location, int width, int height, String hints) {
		this.location = location;
		// A 600 by 0 image with a location becomes 480 by 320, while an image with a null location
		// keeps its zeros.
		if (this.location != null && (width == 0 || height == 0)) {
			// Assume default dimensions when either one is missing
			width = 480;
			height = 320;
		}		
		this.width = width;
		this.height = height;
		this.hints = hints;
	}
	
	public String getLocation() {
		return location;
	}
	
	public int getWidth() {
		return width;
	}
	
	public int getHeight() {
		return height;
	}
	
	@SuppressWarnings("unused")
	public String getHints() {
		return hints;
	}
}
