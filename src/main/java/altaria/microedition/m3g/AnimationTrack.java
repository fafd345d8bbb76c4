/*
 * Samples the track's keyframe sequence at the time its controller gives, then writes the result
 * into one transform or alpha property of the node passed to animate.
 */
package altaria.microedition.m3g;

/**
 * Drives one property of a node from a KeyframeSequence. Tracks of a node chain through m_next.
 */
public class AnimationTrack extends Object3D
{
   public static final int ALPHA       = 256;
   public static final int ORIENTATION = 268;
   public static final int SCALE       = 270;
   public static final int TRANSLATION = 275;

   AnimationTrack m_next;
   KeyframeSequence m_keyframe;
   AnimationController m_controller;
   int m_propertyId;

   /**
    * Without a controller the sequence time is ms itself.
    */
   void animate(int ms, Node node)
   {
      KeyframeSequence ks = m_keyframe;
      if (ks == null)
         return;
      float t = ms;
      AnimationController c = m_controller;
      if (c != null)
         t = c.sequenceTime(ms);
      int cc = ks.m_componentCount;
      // The output needs m_componentCount slots; at least four are allocated.
      float[] v = new float[cc < 4 ? 4 : cc];
      // An empty sequence leaves the node untouched.
      if (!ks.sample(t, v))
         return;
      // A property ID not listed here, or a component count that does not fit its property, writes
      // nothing; SCALE with one component scales uniformly.
      switch (m_propertyId)
      {
         case TRANSLATION:
            if (cc >= 3)
               node.setTranslation(v[0], v[1], v[2]);
            break;
         case SCALE:
            if (cc == 1)
               node.setScale(v[0], v[0], v[0]);
            else if (cc >= 3)
               node.setScale(v[0], v[1], v[2]);
            break;
         case ORIENTATION:
            if (cc >= 4)
               node.setOrientationQuat(v[0], v[1], v[2], v[3]);
            break;
         case ALPHA:
            if (cc >= 1)
               node.setAlphaFactor(v[0]);
            break;
      }
   }
}
