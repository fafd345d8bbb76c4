/*
 * Linear map from world time to sequence time, anchored at one reference pair of times.
 */
package altaria.microedition.m3g;

/**
 * Maps world time to sequence time for its tracks. Weight is stored but not applied: each
 * property takes the value of its track alone.
 */
public class AnimationController extends Object3D
{
   float m_speed = 1.0F;
   float m_weight = 1.0F;
   int m_activeIntervalStart;
   int m_activeIntervalEnd;
   float m_referenceSequenceTime;
   int m_referenceWorldTime;

   /**
    * Example: speed 2 and reference sequence time 100 at world time 1000; world time 1500 gives
    * 100 + 2 * 500 = 1100.
    */
   float sequenceTime(int worldTime)
   {
      return m_referenceSequenceTime + m_speed * (worldTime - m_referenceWorldTime);
   }
}
