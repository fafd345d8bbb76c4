/*
 * Keeps children in a singly linked list through Node.m_next and walks it for animation,
 * rendering, bone transforms and ID lookup. Since a node has a single m_next, it can sit in only
 * one such list at a time.
 */
package altaria.microedition.m3g;

public class Group extends Node
{
   // First child; the others follow through Node.m_next in insertion order.
   Node m_child;

   /**
    * Appends at the end. A node that is already a child of this group stays where it is.
    */
   public void addChild(Node child)
   {
      Node p = m_child;
      if (p == null)
         m_child = child;
      else
      {
         while (true)
         {
            // Returning here, before the m_next reset below, matters: clearing m_next on a child
            // already in the list would cut off the children after it.
            if (p == child)
               return;
            if (p.m_next == null)
               break;
            p = p.m_next;
         }
         p.m_next = child;
      }
      child.m_next = null;
   }

   public void animate(int ms)
   {
      super.animate(ms);
      // The group animates itself before its children.
      for (Node p = m_child; p != null; p = p.m_next)
         p.animate(ms);
   }

   /**
    * Fills each descendant's m_t with its transform below t, for SkinnedMesh.bones.
    */
   void bonify(Transform t)
   {
      for (Node p = m_child; p != null; p = p.m_next)
         p.bonify(p.cat(t));
   }

   /**
    * Itself or the first descendant, depth first, whose user ID is id.
    */
   public Object3D find(int id)
   {
      if (getUserID() == id)
         return this;
      for (Node p = m_child; p != null; p = p.m_next)
      {
         Object3D o;
         if (p instanceof Group)
         {
            // Groups are searched recursively; any other node is matched by its own ID only.
            if ((o = p.find(id)) != null)
               return o;
         }
         else if (p.getUserID() == id)
            return p;
      }
      return null;
   }

   /**
    * Null when index is out of range.
    */
   public Node getChild(int index)
   {
      Node p = m_child;
      for (int i = 0; p != null && i < index; i++)
         p = p.m_next;
      // A negative index skips the loop and leaves p at the first child, so this check is what
      // returns null.
      return index < 0 ? null : p;
   }

   /**
    * Does nothing when child is not a child of this group.
    */
   public void removeChild(Node child)
   {
      Node prev = null;
      for (Node p = m_child; p != null; prev = p, p = p.m_next)
         if (p == child)
         {
            if (prev == null)
               m_child = p.m_next;
            else
               prev.m_next = p.m_next;
            // Cleared so the removed node no longer reaches its former siblings.
            p.m_next = null;
            return;
         }
   }

   public void render(Transform t, float alpha)
   {
      // A disabled child is skipped together with its whole subtree; alpha multiplies downward, so
      // factors 0.5 and 0.5 give 0.25.
      for (Node p = m_child; p != null; p = p.m_next)
         if (p.isRenderingEnabled())
            p.render(p.cat(t), alpha * p.getAlphaFactor());
   }
}
