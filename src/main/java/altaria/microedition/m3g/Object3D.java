/*
 * Object3D is the base object with a user ID and a user object. duplicate copies only the ID, find
 * always returns null and addAnimationTrack does nothing here.
 */
package altaria.microedition.m3g;

public class Object3D
{
   int m_id;
   boolean m_update;
   int m_init;
   Object m_object;
   Object m_impl;
   static final boolean DEBUG = false;

   public void addAnimationTrack(AnimationTrack p)
   {
   }

   public Object3D duplicate()
   {
      Object3D p = new Object3D();
      p.setUserID(getUserID());
      return p;
   }

   public Object3D find(int id)
   {
      return null;
   }

   public int getUserID()
   {
      return m_id;
   }

   public Object getUserObject()
   {
      return m_object;
   }

   public void setUserID(int userID)
   {
      m_id = userID; 
   }

   public void setUserObject(Object userObject)
   {
      m_object = userObject;
   }

}
