/*
 * SkinnedMeshTransform is one bone influence in a per-vertex linked list, with the integer weight
 * kept as a float so it can be normalized in place.
 */
package altaria.microedition.m3g;

class SkinnedMeshTransform
{
   Node m_node;
   float m_weight;
   SkinnedMeshTransform m_next;

   SkinnedMeshTransform(Node p, int w, SkinnedMeshTransform next)
   {
      m_node   = p;
      m_weight = w;
      m_next   = next;
   }
}
