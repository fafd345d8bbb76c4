/*
 * Holds blending, the alpha threshold and the depth and write switches as public fields; each
 * setter stores its argument unchecked, so any int reaches m_blending and any float reaches the
 * threshold.
 */
package altaria.microedition.m3g;

public class CompositingMode extends Object3D
{
   public static final int ALPHA     = 64;
   public static final int ALPHA_ADD = 65;
   public static final int REPLACE   = 68;

   public float alphaThreshold;
   /**
    * All four switches start on and blending starts as REPLACE until a setter changes them.
    */
   public boolean depthTestEnabled = true;
   public boolean depthWriteEnabled = true;
   public boolean colorWriteEnabled = true;
   public boolean alphaWriteEnabled = true;
   public int m_blending = REPLACE;

   public void setAlphaThreshold(float threshold)
   {
      alphaThreshold = threshold;
   }

   public void setAlphaWriteEnable(boolean enable)
   {
      alphaWriteEnabled = enable;
   }

   public void setBlending(int mode)
   {
      m_blending = mode;
   }

   public void setColorWriteEnable(boolean enable)
   {
      colorWriteEnabled = enable;
   }

   /**
    * Depth offsets are accepted and ignored.
    */
   public void setDepthOffsetFactor(float factor)
   {
   }

   public void setDepthOffsetUnits(float units)
   {
   }

   public void setDepthTestEnable(boolean enable)
   {
      depthTestEnabled = enable;
   }

   public void setDepthWriteEnable(boolean enable)
   {
      depthWriteEnabled = enable;
   }
}
