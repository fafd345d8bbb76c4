/*
 * Every setter has an empty body, so a Light keeps only what Node itself stores.
 */
package altaria.microedition.m3g;

/**
 * Scene lights are not used: AppView sets up its own light, so every setting is accepted and
 * ignored.
 */
public class Light extends Node
{
   public void setAttenuation(float constant, float linear, float quadratic)
   {
   }

   public void setColor(int rgb)
   {
   }

   public void setIntensity(float intensity)
   {
   }

   public void setMode(int mode)
   {
   }

   public void setSpotAngle(float angle)
   {
   }

   public void setSpotExponent(float exponent)
   {
   }
}
