/*
 * Stores the clear colour as floats, plus a flag saying whether colour is cleared at all.
 */
package altaria.microedition.m3g;

/**
 * Only the clear colour is used. Image, image mode, crop and depth clear are accepted and ignored;
 * AppView always clears the depth buffer.
 */
public class Background extends Object3D
{
   public boolean m_colorClearEnabled = true;
   // Clear colour components, 0..1; alpha is not kept.
   public float m_r, m_g, m_b;

   public void setColor(int argb)
   {
      // Each byte is scaled to 0..1 and the top byte is dropped; for example 0xFF8000 gives 1,
      // 128/255 (about 0.502) and 0.
      m_r = ((argb >> 16) & 0xff) / 255.0F;
      m_g = ((argb >> 8) & 0xff) / 255.0F;
      m_b = (argb & 0xff) / 255.0F;
   }

   public void setColorClearEnable(boolean enable)
   {
      m_colorClearEnabled = enable;
   }

   public void setCrop(int cropX, int cropY, int width, int height)
   {
   }

   public void setDepthClearEnable(boolean enable)
   {
   }

   public void setImage(Image2D image)
   {
   }

   public void setImageMode(int modeX, int modeY)
   {
   }
}
