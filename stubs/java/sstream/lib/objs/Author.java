/*
 * Stand-in for the SStream content SDK's sstream.lib.objs.Author (the magazine app's story
 * library; not available). Only what the app's StreamReceiver uses.
 */
package sstream.lib.objs;

public class Author {

	private final String name;
	private final Image image;

	public Author(String name, Image image) {
		this.name = name;
		this.image = image;
	}

	public String getName() {
		return name;
	}

	public Image getImage() {
		return image;
	}
}
