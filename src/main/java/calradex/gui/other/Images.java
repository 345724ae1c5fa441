package calradex.gui.other;

import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

/*
 * The program's images. The art is missing: each one is a blank placeholder of its own.
 */
public class Images {
	public static Image logo = blank(32);
	public static ImageIcon add = new ImageIcon(blank(16));
	public static ImageIcon online = new ImageIcon(blank(16));
	public static ImageIcon offline = new ImageIcon(blank(16));
	public static ImageIcon error = new ImageIcon(blank(16));

	private static Image blank(int size) {
		return new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
	}
}
