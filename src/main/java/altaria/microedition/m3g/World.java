/*
 * World is a group that holds a background and an active camera; the setters store the given
 * references, null included.
 */
package altaria.microedition.m3g;

public class World extends Group
{
   Background m_background;
   Camera m_camera;

   public Camera getActiveCamera()
   {
      return m_camera;
   }

   public Background getBackground()
   {
      return m_background;
   }

   public void setBackground(Background b)
   {
      m_background = b;
   }

   public void setActiveCamera(Camera cam)
   {
      m_camera     = cam;
   }
}
