/*
 * Advances every PhOb in fixed steps of 1/180 s. stepAll carries leftover time in m_trem between
 * calls; in each sub-step it steps the enabled objects, tests each capsule pair once, then tests
 * each capsule against every plane, applying impulses through collide and collidePlane. Objects
 * and planes are prepended singly linked lists. The scratch vectors m_cross1, m_cross2 and m_ct
 * are shared by both collision methods, so calls must not overlap.
 */
package physics;

import x.X;
import x.Xvector;

public class PhWorld extends X {
  PhOb m_all;
  PhPlane m_planes;
  float m_trem;
  Xvector m_cross1 = new Xvector();
  Xvector m_cross2 = new Xvector();
  Xvector m_ct = new Xvector();
  /**
   * Factor -(1+e) for a restitution e of 0.6 between objects.
   */
  static final float CFR_OBJECT = -1.6f;
  public static final float TSTEP = 1/180.0f;
  
  public void add(PhOb p) {
    // Prepends, so the newest object is tested first.
    p.m_next = m_all;
    m_all = p;
  }

  public PhPlane addPlane(PhPlane p,float cx,float cy,float cz,
                      float d,
                      float cfr,
                      float friction)
  {
    p.init(cx,cy,cz,d,cfr,friction);
    p.m_next = m_planes;
    m_planes = p;
    return p;
  }

  /**
   * impulse response between two colliding objects a and b
   */
  void collide(PhOb a, PhOb b, Xvector cv, Xvector r1, Xvector r2)
  {
    float cx = cv.m_x;
    float cy = cv.m_y;
    float cz = cv.m_z;
    
    Xvector cross1 = m_cross1;
    cross1.crossProduct(a.m_avw, r1);

    Xvector cross2 = m_cross2;
    cross2.crossProduct(b.m_avw, r2);
    
    // Relative velocity of the contact points: linear velocity plus ω×r for a, minus the same for
    // b.
    float vx = a.m_lv.m_x + cross1.m_x -
    		(b.m_lv.m_x + cross2.m_x);
    float vy = a.m_lv.m_y + cross1.m_y -
    		(b.m_lv.m_y + cross2.m_y);
    float vz = a.m_lv.m_z + cross1.m_z -
    		(b.m_lv.m_z + cross2.m_z);
    
    float vrel = dot(cx,cy,cz,vx,vy,vz);

    // Only bodies that are approaching along cv get an impulse; separating or resting contacts are
    // left alone.
    if(vrel < 0){
      float ami = a.m_massInv;
      float bmi = b.m_massInv;
      float denom = ami + bmi;
      
      cross1.crossProduct(r1,cv);
      a.m_iwInv.multiply(cross1);
      cross1.crossProduct(cross1, r1);
      // Each body adds n·((Iw⁻¹(r×n))×r) to the denominator, the rotational share of its effective
      // inverse mass.
      denom += cross1.dotProduct(cx,cy,cz);

      cross2.crossProduct(r2,cv);
      b.m_iwInv.multiply(cross2);
      cross2.crossProduct(cross2, r2);
      denom += cross2.dotProduct(cx,cy,cz);

      // Example: unit masses, no spin, vrel -2 gives denom 2 and j 1.6; a gains 1.6 along cv and b
      // loses it, so the new relative normal speed is 1.2, 0.6 times the old one.
      float j = CFR_OBJECT * vrel / denom;
      cx *= j;
      cy *= j;
      cz *= j;

      a.m_lv.m_x += cx*ami; 
      a.m_lv.m_y += cy*ami; 
      a.m_lv.m_z += cz*ami; 
      a.m_lv.limit(PhOb.LIMITV);

      b.m_lv.m_x -= cx*bmi;
      b.m_lv.m_y -= cy*bmi;
      b.m_lv.m_z -= cz*bmi;
      b.m_lv.limit(PhOb.LIMITV);
      
      // r1 is overwritten in place here, so the caller's contact vector no longer holds the
      // contact offset after this call.
      r1.crossProduct(cx,cy,cz);
      a.m_iwInv.multiplyVxM(r1);
      a.m_avw.add(r1);
      // The body-frame angular velocity is recomputed from the changed world one through the
      // quaternion, so step keeps integrating the corrected value.
      a.m_ap.rotateInv(a.m_av,a.m_avw);
      a.m_av.limit(PhOb.LIMITA);

      r2.crossProduct(cx,cy,cz);
      b.m_iwInv.multiplyVxM(r2);
      b.m_avw.subtract(r2);
      b.m_ap.rotateInv(b.m_av,b.m_avw);
      b.m_av.limit(PhOb.LIMITA);
    }
  }

  /**
   * impulse response of object a against plane b,
   * with friction
   */
  void collidePlane(PhOb a, PhPlane b,
                    Xvector cv,
                    Xvector r1,
                    float t)
  {
    float cx = cv.m_x;
    float cy = cv.m_y;
    float cz = cv.m_z;
    
    Xvector cross = m_cross1;
    cross.crossProduct(a.m_avw,r1);

    // velocity of the contact point
    float vx = a.m_lv.m_x + cross.m_x;
    float vy = a.m_lv.m_y + cross.m_y;
    float vz = a.m_lv.m_z + cross.m_z;
    
    float vrel = dot(cx,cy,cz,vx,vy,vz);

    if(vrel < 0){
      Xvector ct = m_ct;
      // compute velocity tangential
      ct.set(cx,cy,cz);
      // (n×v)×n removes the normal part of v, leaving the sliding direction; vrt is then the
      // sliding speed.
      ct.crossProduct(vx,vy,vz);
      ct.crossProduct(cx,cy,cz);
      float vrt;
      // With no sliding, ct stays zero and adds nothing to the impulse below.
      if(ct.magnitude() == 0){
        vrt = 0;
      } else {
        ct.normalize();
        vrt = dot(vx,vy,vz, ct.m_x,ct.m_y,ct.m_z);
      }

      // compute parallel denominator
      cross.crossProduct(r1,cv);
      a.m_iwInv.multiply(cross);
      cross.crossProduct(cross, r1);
      float denom = a.m_massInv + cross.dotProduct(cv);
      // Restitution comes from the plane, as stored by PhPlane.init.
      float j = b.m_cfr * vrel / denom;
      cx *= j;
      cy *= j;
      cz *= j;
      
      if(vrt != 0){
        // Coulomb limit: the friction impulse may not exceed the summed friction times the normal
        // impulse.
        float cj = (a.m_friction + b.m_friction) * j;
        if(vrt < 0) vrt = -vrt;
        
        cross.crossProduct(r1,ct);
        a.m_iwInv.multiply(cross);
        cross.crossProduct(cross, r1);
        denom = a.m_massInv + cross.dotProduct(ct);
        float cjt = vrt/denom;
        // The smaller of the limit and the impulse that would just stop sliding is used, so
        // friction never reverses the sliding.
        if(cjt < cj){
          cj = cjt;
        }
        // Applied against the sliding direction.
        ct.multiply(-cj);
      }
      
      a.m_lv.m_x += (ct.m_x + cx) * a.m_massInv; 
      a.m_lv.m_y += (ct.m_y + cy) * a.m_massInv; 
      a.m_lv.m_z += (ct.m_z + cz) * a.m_massInv; 
      a.m_lv.limit(PhOb.LIMITV);

      r1.crossProduct(ct.m_x+cx,ct.m_y+cy,ct.m_z+cz);
      a.m_iwInv.multiplyVxM(r1);
      a.m_avw.add(r1);

      a.m_ap.rotateInv(a.m_av, a.m_avw);
      a.m_av.limit(PhOb.LIMITA);
    }
  }

  private static float dot(
		  float x0,float y0,float z0,float x1,float y1,float z1){
	return x0*x1+y0*y1+z0*z1;
  }
  
  public void phStepDone(){
  }

  public void resetAll()
  {
    for(PhOb p = m_all; p != null; p = p.m_next){
      p.reset();
    }
    // Leftover time is dropped so the next stepAll starts a whole new sub-step.
    m_trem = 0;
  }

  public void stepAll(float tsecs)
  {
    // Example: tsecs 0.02 with none left over runs three sub-steps of 1/180 s and carries about
    // 0.0033 s forward.
    float remaining = tsecs + m_trem;
    while(remaining >= TSTEP){
      remaining -= TSTEP;
      for(PhOb p = m_all; p != null; p = p.m_next){
        if(!p.m_disabled){
          p.step(TSTEP);
        }
      }
      for(PhOb p = m_all; p != null; p = p.m_next){
      if(!p.m_disabled){
        PhCap pc = p.m_cap;
        // collide p with the objects after it in the list
        for(PhOb q = p.m_next; q != null; q = q.m_next){
          if(!q.m_disabled && pc.collide(q.m_cap)){
            this.collide(p,q,pc.m_cv,pc.m_cp,q.m_cap.m_cp);
          }
        }
        // collide p with any plane
        for(PhPlane pl = m_planes; pl != null; pl = pl.m_next){
          if(pc.collidePlane(pl,pc.m_origin,p.m_radius)){
            this.collidePlane(p,pl,pc.m_cv,pc.m_cp,TSTEP);
          }
          // A second test at the capsule's other end with m_radius1 runs only when m_y1 is
          // nonzero.
          if(pc.m_y1 != 0 &&
      	   pc.collidePlane(pl,pc.m_endpoint,p.m_radius1)){
            this.collidePlane(p,pl,pc.m_cv,pc.m_cp,TSTEP);
          }
        }
      }
      }
      this.phStepDone();
    }  
    m_trem = remaining; 
  }
}
