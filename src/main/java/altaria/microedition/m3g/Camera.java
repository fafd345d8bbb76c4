/*
 * Holds the perspective parameters as given, with no check on their range or on near against far.
 */
package altaria.microedition.m3g;

/**
 * Only the perspective projection is kept; AppView reads these fields directly.
 */
public class Camera extends Node
{
   public float m_fovy, m_ratio, m_near, m_far;

   public void setPerspective(float fovy, float aspectRatio, float near, float far)
   {
      m_fovy  = fovy;
      m_ratio = aspectRatio;
      m_near  = near;
      m_far   = far;
   }
}
