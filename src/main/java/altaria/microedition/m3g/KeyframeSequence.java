/*
 * Stores keyframes interleaved in one float array and samples them by a linear search for the
 * keyframes on either side of a time.
 */
package altaria.microedition.m3g;

public class KeyframeSequence extends Object3D
{
   public static final int STEP = 180;
   public static final int LOOP = 193;

   int m_interpolation;
   int m_repeatMode;
   int m_duration;
   int m_validRangeFirst;
   int m_validRangeLast;
   int m_componentCount;
   int m_keyframeCount;
   // Per keyframe: its time, then m_componentCount values.
   float[] m_v;

   /**
    * Writes the value at sequence time t into out. LOOP wraps t into the duration, other modes hold
    * the first and last keyframes; STEP takes the keyframe before t, the others interpolate
    * linearly. Returns false when there is no keyframe.
    */
   boolean sample(float t, float[] out)
   {
      if (m_keyframeCount <= 0)
         return false;
      int stride = m_componentCount + 1;
      float[] v  = m_v;
      if (m_repeatMode == LOOP && m_duration > 0)
      {
         // A negative t stays negative under %, so it is shifted up: duration 1000 and t -250 give
         // 750.
         t %= m_duration;
         if (t < 0)
            t += m_duration;
      }
      // a and b index the keyframes around t.
      int last = (m_keyframeCount - 1) * stride;
      int a = 0;
      // a stops at the last keyframe whose time is at most t, so when b is taken below, v[b] > t >
      // v[a] and the division never has a zero divisor.
      while (a < last && v[a + stride] <= t)
         a += stride;
      int b = a;
      float s = 0.0F;
      if (a < last && t > v[a] && m_interpolation != STEP)
      {
         b = a + stride;
         // Example: one component, m_v {0, 10, 100, 20}, t 25: a is 0, b is 2, s is 0.25, and
         // out[0] = 10 + 10 * 0.25 = 12.5.
         s = (t - v[a]) / (v[b] - v[a]);
      }
      for (int i = 1; i < stride; i++)
         out[i - 1] = v[a + i] + (v[b + i] - v[a + i]) * s;
      return true;
   }
}
