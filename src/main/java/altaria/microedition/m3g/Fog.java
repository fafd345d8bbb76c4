/*
 * Plain public fields with no setters; callers write the colour array and the distances directly.
 */
package altaria.microedition.m3g;

/**
 * Linear fog as AppView draws it. The defaults are JSR-184's: black, near 0, far 1.
 */
public class Fog extends Object3D
{
   // RGBA, 0..1.
   public float[] m_color = new float[4];
   public float nearDistance;
   public float farDistance = 1.0F;
}
