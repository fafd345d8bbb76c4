/*
 * Holds one image and its wrap and filter modes; X.xLoadTexture builds one with a chosen image
 * filter.
 */
package altaria.microedition.m3g;

/**
 * AppView uploads the image and applies wrapping and filtering when m_update is set (or the GL
 * context is new), so each setter it reads sets m_update. Blending is accepted and ignored.
 */
public class Texture2D extends Transformable
{
   public static final int FILTER_BASE_LEVEL = 208;
   public static final int FILTER_LINEAR     = 209;
   public static final int FILTER_NEAREST    = 210;
   public static final int WRAP_CLAMP        = 240;
   public static final int WRAP_REPEAT       = 241;

   public Image2D m_image;
   public int m_wrapS = WRAP_REPEAT;
   public int m_wrapT = WRAP_REPEAT;
   public int m_levelFilter = FILTER_BASE_LEVEL;
   public int m_imageFilter = FILTER_NEAREST;

   /**
    * Leaves m_image null and does not touch m_update.
    */
   Texture2D()
   {
   }

   public Texture2D(Image2D image)
   {
      // A null image here leaves m_image null, since setImage returns early.
      setImage(image);
   }

   public void setBlendColor(int rgb)
   {
   }

   public void setBlending(int func)
   {
   }

   public void setFiltering(int levelFilter, int imageFilter)
   {
      m_levelFilter = levelFilter;
      m_imageFilter = imageFilter;
      // Without this flag the new modes would stay unapplied until the GL context is new, per the
      // rule above.
      m_update      = true;
   }

   /**
    * A null image is ignored, so the previous picture stays.
    */
   public void setImage(Image2D image)
   {
      if (image == null)
         return;
      m_image  = image;
      m_update = true;
   }

   public void setWrapping(int wrapS, int wrapT)
   {
      m_wrapS  = wrapS;
      m_wrapT  = wrapT;
      m_update = true;
   }
}
