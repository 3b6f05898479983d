/*
 * Immutable width and height in pixels, used by ImageLoader.GetImage as the exact size of the
 * scaled image.
 */
package net.dalnono.dview.util;

/**
 * The size an image is scaled to when it is loaded.
 */
public class RelativeDimension
{
	private int bWidth;
	private int bHeight;

	public RelativeDimension(int bWidth, int bHeight)
	{
		this.bWidth = bWidth;
		this.bHeight = bHeight;
	}

	public int getWidth()
	{
		return bWidth;
	}

	public int getHeight()
	{
		return bHeight;
	}
}
