import javax.microedition.lcdui.Image;

/**
 * The ImageLoader class reads images from the resources.
 */

public final class ImageLoader {

/**
 * Load the image in resource name through c, or null where it cannot be read
 */

	public static Image load(Class c, String name) {
		// A missing resource and an unreadable image both end in null.
		try {
			return Image.createImage(c.getResourceAsStream(name));
		} catch(Exception e) {
			return null;
		}
	}
}
