/*
 * Tries the path as a file, then as a class-path resource, and draws the result into a new ARGB
 * image of exactly the requested size.
 */
package net.dalnono.dview.util;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

/**
 * Loads an image from a file path or, when no such file exists, from a class-path resource, and
 * scales it to the given size. Returns null when the image cannot be read.
 */
public class ImageLoader
{
	public static Image GetImage(String sPath, RelativeDimension oSize)
	{
		try {
			BufferedImage img;
			File oFile = new File(sPath);
			if ( oFile.isFile() ) {
				img = ImageIO.read(oFile);
			}
			else {
				// Class-loader resource names carry no leading slash, so "/img/a.png" is looked up
				// as "img/a.png".
				URL oUrl = ImageLoader.class.getClassLoader().getResource(sPath.startsWith("/") ? sPath.substring(1) : sPath);
				if ( oUrl == null ) return null;
				img = ImageIO.read(oUrl);
			}
			// ImageIO.read returns null when no installed reader knows the format.
			if ( img == null ) return null;
			// drawn at once into an image of that size, so its width and height are known
			BufferedImage imgScaled = new BufferedImage(oSize.getWidth(), oSize.getHeight(), BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = imgScaled.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			// Stretched to the target, so the aspect ratio is not kept: a 200x100 image drawn into
			// 64x64 loses its 2:1 shape.
			g.drawImage(img, 0, 0, oSize.getWidth(), oSize.getHeight(), null);
			g.dispose();
			return imgScaled;
		}
		catch (Exception e) {
			// Logged at info without the stack trace, then null is returned.
			Logger.getLogger(ImageLoader.class.getName()).info("Cannot load image [" + sPath + "]");
		}
		return null;
	}
}
