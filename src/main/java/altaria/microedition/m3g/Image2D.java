/*
 * Describes a 2D image by format, width and height. The byte-array constructor hands the pixels to
 * X.m_sys.xImageRgba and marks the image immutable, while the size-only constructor leaves it
 * mutable and passes no pixels on.
 */
package altaria.microedition.m3g;

import java.nio.ByteBuffer;

import x.X;

public class Image2D extends Object3D
{
	public static final int ALPHA = 96;
	public static final int LUMINANCE = 97;
	public static final int LUMINANCE_ALPHA = 98;
	public static final int RGB = 99;
	public static final int RGBA = 100;
	
	public int m_height;
	ByteBuffer m_rgb;
	int m_format;
	public int m_width;
	boolean m_isMutable;
	
	void create(int format, int width, int height)
	{
		m_isMutable = true;
		m_format = format;
		m_width = width;
		m_height = height;
	}
	
	void create(int format, int width, int height, byte [] image, int off, int nbytes)
	{
		m_isMutable = false;
		m_format = format;
		m_width = width;
		m_height = height;
		X.m_sys.xImageRgba(this, image, off, nbytes, m_width, m_height);
	}
	
	Image2D()
	{
	}
	
	public Image2D(int format, int width, int height)
	{
		create(format, width, height);
	}
	
	public Image2D(int format, int width, int height, byte [] image)
	{
		// The whole array, from offset 0 for its full length, is passed on as pixel data.
		create(format, width, height, image, 0, image.length);
	}
}
