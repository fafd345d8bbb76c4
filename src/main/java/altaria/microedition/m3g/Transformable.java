/*
 * Transformable holds an optional translation, rotation, scale and general matrix, each created on
 * first set and skipped while null. The composite is built by post-multiplying them in that order
 * onto a given transform.
 */
package altaria.microedition.m3g;

import x.Xvector;

public class Transformable extends Object3D
{
   Xvector m_pos;
   Transform m_rot;
   Xvector m_scale;
   public Transform m_tr;

   /**
    * With post-multiplication, a point is transformed by m_tr first, then scale, rotation and
    * translation.
    */
   void catCompositeTransform(Transform t)
   {
      if (m_pos != null)
         t.postTranslate(m_pos.m_x, m_pos.m_y, m_pos.m_z);
      if (m_rot != null)
         t.postMultiply(m_rot);
      if (m_scale != null)
         t.postScale(m_scale.m_x, m_scale.m_y, m_scale.m_z);
      if (m_tr != null)
         t.postMultiply(m_tr);
   }

   /**
    * Only parts present in p are copied; parts p lacks keep their current values here.
    */
   void copy(Transformable p)
   {
      if (p.m_pos != null)
         setTranslation(p.m_pos.m_x, p.m_pos.m_y, p.m_pos.m_z);
      if (p.m_scale != null)
         setScale(p.m_scale.m_x, p.m_scale.m_y, p.m_scale.m_z);
      if (p.m_rot != null)
         m_rot = p.m_rot.duplicate();
      if (p.m_tr != null)
         m_tr = p.m_tr.duplicate();
   }

   public void getCompositeTransform(Transform transform)
   {
      // When only the general matrix is set, it is copied directly, which skips an identity
      // multiply.
      if (m_pos == null && m_rot == null && m_scale == null)
         if (m_tr != null)
            m_tr.get(transform.m);
         else 
            transform.setIdentity();
      else 
      {
         transform.setIdentity();
         this.catCompositeTransform(transform);
      }
   }

   public void getScale(float[] xyz)
   {
      // A missing scale reads as 1.
      if (m_scale == null)
      {
         xyz[0] = 1.0F;
         xyz[1] = 1.0F;
         xyz[2] = 1.0F;
      }
      else 
      {
         xyz[0] = m_scale.m_x;
         xyz[1] = m_scale.m_y;
         xyz[2] = m_scale.m_z;
      }
   }

   public void getTransform(Transform transform)
   {
      if (m_tr == null)
         transform.setIdentity();
      else 
         m_tr.get(transform.m);
   }

   public void getTranslation(float[] xyz)
   {
      // Needs a translation set first, since m_pos is dereferenced.
      xyz[0] = m_pos.m_x;
      xyz[1] = m_pos.m_y;
      xyz[2] = m_pos.m_z;
   }

   public void setOrientation(float angle, float ax, float ay, float az)
   {
      // The rotation is replaced, not added to the previous one.
      if (m_rot == null)
         m_rot = new Transform();
      else 
         m_rot.setIdentity();
      m_rot.postRotate(angle, ax, ay, az);
   }

   void setOrientationQuat(float qx, float qy, float qz, float qw)
   {
      if (m_rot == null)
         m_rot = new Transform();
      m_rot.quatToMatrix(qx, qy, qz, qw);
   }

   public void setScale(float sx, float sy, float sz)
   {
      if (m_scale == null)
         m_scale = new Xvector();
      m_scale.set(sx, sy, sz);
   }

   public void setTransform(Transform transform)
   {
      if (m_tr == null)
         m_tr = new Transform();
      m_tr.set(transform);
   }

   public void setTranslation(float x, float y, float z)
   {
      if (m_pos == null)
         m_pos = new Xvector();
      m_pos.set(x, y, z);
   }
}
