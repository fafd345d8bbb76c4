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
    * Writes the value at sequence time t into out (m_componentCount floats). Only the keyframes of
    * the valid range count when it runs forward; otherwise all of them. LOOP wraps t into the
    * duration and interpolates from the last keyframe back to the first; any other mode holds the
    * first and last values outside the keyframes. STEP takes the previous keyframe, every other
    * interpolation is linear. Returns false when there is no keyframe.
    */
   boolean sample(float t, float[] out)
   {
      int n = m_keyframeCount;
      if (n <= 0 || m_v == null)
         return false;
      int k0 = 0, k1 = n - 1;
      if (m_validRangeFirst >= 0 && m_validRangeFirst <= m_validRangeLast && m_validRangeLast < n)
      {
         k0 = m_validRangeFirst;
         k1 = m_validRangeLast;
      }
      int cc     = m_componentCount;
      int stride = cc + 1;
      float[] v  = m_v;
      boolean loop = m_repeatMode == LOOP && m_duration > 0;
      if (loop)
      {
         t %= m_duration;
         if (t < 0)
            t += m_duration;
      }

      // a and b are the keyframes around t, ta and tb their times.
      int a, b;
      float ta, tb;
      if (t < v[k0 * stride])
      {
         a  = k1;
         b  = k0;
         ta = v[k1 * stride] - m_duration;
         tb = v[k0 * stride];
         if (!loop)
            a = k0;
      }
      else
      {
         a = k0;
         while (a < k1 && v[(a + 1) * stride] <= t)
            a++;
         if (a < k1)
         {
            b  = a + 1;
            ta = v[a * stride];
            tb = v[b * stride];
         }
         else
         {
            b  = k0;
            ta = v[a * stride];
            tb = v[k0 * stride] + m_duration;
            if (!loop)
               b = a;
         }
      }

      float s = 0.0F;
      if (a != b && m_interpolation != STEP && tb > ta)
         s = (t - ta) / (tb - ta);
      int ia = a * stride + 1;
      int ib = b * stride + 1;
      for (int i = 0; i < cc; i++)
         out[i] = v[ia + i] + (v[ib + i] - v[ia + i]) * s;
      return true;
   }
}
