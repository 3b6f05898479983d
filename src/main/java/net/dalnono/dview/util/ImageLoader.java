package net.dalnono.dview.util;

import java.awt.Image;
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
			Image img;
			File oFile = new File(sPath);
			if ( oFile.isFile() ) {
				img = ImageIO.read(oFile);
			}
			else {
				URL oUrl = ImageLoader.class.getClassLoader().getResource(sPath.startsWith("/") ? sPath.substring(1) : sPath);
				if ( oUrl == null ) return null;
				img = ImageIO.read(oUrl);
			}
			if ( img == null ) return null;
			return img.getScaledInstance(oSize.getWidth(), oSize.getHeight(), Image.SCALE_SMOOTH);
		}
		catch (Exception e) {
			Logger.getLogger(ImageLoader.class.getName()).info("Cannot load image [" + sPath + "]");
		}
		return null;
	}
}
