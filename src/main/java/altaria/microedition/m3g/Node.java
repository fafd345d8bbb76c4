/*
 * Node adds an alpha factor, a rendering flag and a list of animation tracks to a transformable
 * object. It also holds one reusable Transform that cat fills with this node's composite
 * transform.
 */
package altaria.microedition.m3g;

public class Node extends Transformable
{
   public Node m_next;
   AnimationTrack m_anim;
   float m_alpha = 1.0F;
   boolean m_enabled = true;
   Transform m_t;

   /**
    * Tracks are pushed at the head, so animate runs them in reverse order of adding.
    */
   public void addAnimationTrack(AnimationTrack p)
   {
      p.m_next = m_anim;
      m_anim   = p;
   }

   public void animate(int ms)
   {
      AnimationTrack p;
      if ((p = m_anim) != null)
         do
            p.animate(ms, this);
         while ((p = p.m_next) != null);
   }

   void bonify(Transform t)
   {
   }

   /**
    * Without a parent transform this node's own composite is computed. Otherwise t0 is copied and
    * this node's parts are post-multiplied onto it. The same m_t object is returned and
    * overwritten on each call.
    */
   Transform cat(Transform t0)
   {
      if (m_t == null)
         m_t = new Transform();
      if (t0 == null)
         getCompositeTransform(m_t);
      else 
      {
         t0.get(m_t.m);
         catCompositeTransform(m_t);
      }
      return m_t;
   }

   public float getAlphaFactor()
   {
      return m_alpha;
   }

   public boolean isRenderingEnabled()
   {
      return m_enabled;
   }

   void render(Transform t, float alpha)
   {
   }

   public void setAlphaFactor(float alphaFactor)
   {
      m_alpha = alphaFactor;
   }

   public void setPickingEnable(boolean on)
   {
   }

   public void setRenderingEnable(boolean on)
   {
      m_enabled = on;
   }

   public void setScope(int scope)
   {
   }

   void skeletonize()
   {
   }

   /**
    * Lazily creates the cached transform without filling it.
    */
   Transform t()
   {
      if (m_t == null)
         m_t = new Transform();
      return m_t;
   }
}
