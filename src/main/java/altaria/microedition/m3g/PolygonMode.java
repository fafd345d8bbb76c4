/*
 * Keeps only culling, shading and winding, as public ints that the setters overwrite without
 * checking them against the constants declared here.
 */
package altaria.microedition.m3g;

public class PolygonMode extends Object3D
{
   public static final int CULL_BACK    = 160;
   public static final int CULL_NONE    = 162;
   public static final int SHADE_SMOOTH = 165;
   public static final int WINDING_CCW  = 168;
   public static final int WINDING_CW   = 169;

   /**
    * These defaults hold until a setter runs: back faces culled, smooth shading, counter-clockwise
    * front faces.
    */
   public int m_culling = CULL_BACK;
   public int m_shading = SHADE_SMOOTH;
   public int m_winding = WINDING_CCW;

   public void setCulling(int mode)
   {
      m_culling = mode;
   }

   /**
    * Lighting and perspective correction settings are accepted and ignored.
    */
   public void setLocalCameraLightingEnable(boolean enable)
   {
   }

   public void setPerspectiveCorrectionEnable(boolean enable)
   {
   }

   public void setShading(int mode)
   {
      m_shading = mode;
   }

   public void setTwoSidedLightingEnable(boolean enable)
   {
   }

   public void setWinding(int mode)
   {
      m_winding = mode;
   }
}
