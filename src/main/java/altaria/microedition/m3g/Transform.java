/*
 * Builds and composes 4x4 transforms in place: each post operation multiplies a factor on the
 * right, so the last one called acts first on a point. invert, transpose and quatToMatrix rewrite
 * the whole matrix, and set, get and duplicate copy all 16 values.
 */
package altaria.microedition.m3g;

/**
 * A 4x4 matrix, row major: a point p becomes m * p (column vector), translation in m[3], m[7],
 * m[11].
 */
public class Transform
{
   /**
    * Public: a caller holding this array sees every later change.
    */
   public float[] m = new float[16];

   public Transform()
   {
      setIdentity();
   }

   public Transform duplicate()
   {
      Transform t = new Transform();
      t.set(m);
      return t;
   }

   public void get(float[] matrix)
   {
      // matrix needs at least 16 entries.
      System.arraycopy(m, 0, matrix, 0, 16);
   }

   /**
    * A general inverse. A singular matrix throws ArithmeticException and is left unchanged.
    */
   public void invert()
   {
      float[] a = m;
      float a0 = a[0], a1 = a[1], a2 = a[2], a3 = a[3];
      float a4 = a[4], a5 = a[5], a6 = a[6], a7 = a[7];
      float a8 = a[8], a9 = a[9], a10 = a[10], a11 = a[11];
      float a12 = a[12], a13 = a[13], a14 = a[14], a15 = a[15];

      // 2x2 minors of the top two rows (s) and the bottom two rows (c).
      float s0 = a0 * a5 - a1 * a4;
      float s1 = a0 * a6 - a2 * a4;
      float s2 = a0 * a7 - a3 * a4;
      float s3 = a1 * a6 - a2 * a5;
      float s4 = a1 * a7 - a3 * a5;
      float s5 = a2 * a7 - a3 * a6;
      float c5 = a10 * a15 - a11 * a14;
      float c4 = a9 * a15 - a11 * a13;
      float c3 = a9 * a14 - a10 * a13;
      float c2 = a8 * a15 - a11 * a12;
      float c1 = a8 * a14 - a10 * a12;
      float c0 = a8 * a13 - a9 * a12;

      // Laplace expansion along the top two rows: each top-row minor s pairs with the
      // complementary bottom-row minor c.
      float det = s0 * c5 - s1 * c4 + s2 * c3 + s3 * c2 - s4 * c1 + s5 * c0;
      // Only an exact zero is rejected, and the throw comes before any write, which is why the
      // matrix is left as it was.
      if (det == 0.0F)
         throw new ArithmeticException("Transform is not invertible");
      float d = 1.0F / det;

      // Each entry is a cofactor over det, written straight into a because every input was first
      // copied to a local. Example: diag(2, 2, 2, 1) gives s0 4, c5 2, det 8, and a[0] = 2 * 2 / 8
      // = 0.5.
      a[0]  = ( a5 * c5 - a6 * c4 + a7 * c3) * d;
      a[1]  = (-a1 * c5 + a2 * c4 - a3 * c3) * d;
      a[2]  = ( a13 * s5 - a14 * s4 + a15 * s3) * d;
      a[3]  = (-a9 * s5 + a10 * s4 - a11 * s3) * d;
      a[4]  = (-a4 * c5 + a6 * c2 - a7 * c1) * d;
      a[5]  = ( a0 * c5 - a2 * c2 + a3 * c1) * d;
      a[6]  = (-a12 * s5 + a14 * s2 - a15 * s1) * d;
      a[7]  = ( a8 * s5 - a10 * s2 + a11 * s1) * d;
      a[8]  = ( a4 * c4 - a5 * c2 + a7 * c0) * d;
      a[9]  = (-a0 * c4 + a1 * c2 - a3 * c0) * d;
      a[10] = ( a12 * s4 - a13 * s2 + a15 * s0) * d;
      a[11] = (-a8 * s4 + a9 * s2 - a11 * s0) * d;
      a[12] = (-a4 * c3 + a5 * c1 - a6 * c0) * d;
      a[13] = ( a0 * c3 - a1 * c1 + a2 * c0) * d;
      a[14] = (-a12 * s3 + a13 * s1 - a14 * s0) * d;
      a[15] = ( a8 * s3 - a9 * s1 + a10 * s0) * d;
   }

   /**
    * this = this * t; t may be this.
    */
   public void postMultiply(Transform t)
   {
      float[] a = m;
      // Each result row depends on its own old row, saved in r0..r3, and on all of b; when t is
      // this, b would change under the loop, so it is copied first.
      float[] b = (t == this) ? t.m.clone() : t.m;
      for (int i = 0; i < 16; i += 4)
      {
         float r0 = a[i], r1 = a[i + 1], r2 = a[i + 2], r3 = a[i + 3];
         a[i]     = r0 * b[0] + r1 * b[4] + r2 * b[8]  + r3 * b[12];
         a[i + 1] = r0 * b[1] + r1 * b[5] + r2 * b[9]  + r3 * b[13];
         a[i + 2] = r0 * b[2] + r1 * b[6] + r2 * b[10] + r3 * b[14];
         a[i + 3] = r0 * b[3] + r1 * b[7] + r2 * b[11] + r3 * b[15];
      }
   }

   /**
    * this = this * R, R turning counter-clockwise by angle degrees about the axis. A zero angle or
    * axis changes nothing.
    */
   public void postRotate(float angle, float ax, float ay, float az)
   {
      float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
      if (angle == 0.0F || len == 0.0F)
         return;
      // Normalising lets a non-unit axis turn by the same angle.
      ax /= len;
      ay /= len;
      az /= len;
      double r = Math.toRadians(angle);
      float c = (float) Math.cos(r);
      float s = (float) Math.sin(r);
      float k = 1.0F - c;
      // Example: 90 degrees about z gives c about 0 and s 1, so r01 is -1, r10 is 1 and r22 is 1,
      // and the x axis maps to y.
      float r00 = k * ax * ax + c,      r01 = k * ax * ay - s * az, r02 = k * ax * az + s * ay;
      float r10 = k * ax * ay + s * az, r11 = k * ay * ay + c,      r12 = k * ay * az - s * ax;
      float r20 = k * ax * az - s * ay, r21 = k * ay * az + s * ax, r22 = k * az * az + c;
      float[] a = m;
      // Only columns 0 to 2 change; column 3, the translation, stays.
      for (int i = 0; i < 16; i += 4)
      {
         float m0 = a[i], m1 = a[i + 1], m2 = a[i + 2];
         a[i]     = m0 * r00 + m1 * r10 + m2 * r20;
         a[i + 1] = m0 * r01 + m1 * r11 + m2 * r21;
         a[i + 2] = m0 * r02 + m1 * r12 + m2 * r22;
      }
   }

   public void postScale(float sx, float sy, float sz)
   {
      float[] a = m;
      for (int i = 0; i < 16; i += 4)
      {
         // Right-multiplying by a diagonal scales the columns: column 0 by sx, 1 by sy, 2 by sz.
         a[i]     *= sx;
         a[i + 1] *= sy;
         a[i + 2] *= sz;
      }
   }

   public void postTranslate(float tx, float ty, float tz)
   {
      float[] a = m;
      // Column 3 gains the first three columns weighted by tx, ty, tz; from identity,
      // postTranslate(1, 2, 3) sets m[3], m[7], m[11] to 1, 2, 3.
      for (int i = 0; i < 16; i += 4)
         a[i + 3] += a[i] * tx + a[i + 1] * ty + a[i + 2] * tz;
   }

   /**
    * Sets this to the rotation of the quaternion, which need not be unit length; a zero quaternion
    * gives the identity.
    */
   public void quatToMatrix(float qx, float qy, float qz, float qw)
   {
      float n = qx * qx + qy * qy + qz * qz + qw * qw;
      setIdentity();
      if (n == 0.0F)
         return;
      // Dividing by n normalises: q (0, 0, 1, 1) has n 2 and s 1, giving a[0] 0, a[1] -1, a[4] 1,
      // a[5] 0, a quarter turn about z.
      float s = 2.0F / n;
      float[] a = m;
      a[0]  = 1.0F - (qy * qy + qz * qz) * s;
      a[1]  = (qx * qy - qw * qz) * s;
      a[2]  = (qx * qz + qw * qy) * s;
      a[4]  = (qx * qy + qw * qz) * s;
      a[5]  = 1.0F - (qx * qx + qz * qz) * s;
      a[6]  = (qy * qz - qw * qx) * s;
      a[8]  = (qx * qz - qw * qy) * s;
      a[9]  = (qy * qz + qw * qx) * s;
      a[10] = 1.0F - (qx * qx + qy * qy) * s;
   }

   public void set(float[] matrix)
   {
      System.arraycopy(matrix, 0, m, 0, 16);
   }

   public void set(Transform transform)
   {
      System.arraycopy(transform.m, 0, m, 0, 16);
   }

   public void setIdentity()
   {
      float[] a = m;
      for (int i = 0; i < 16; i++)
         a[i] = 0.0F;
      a[0] = a[5] = a[10] = a[15] = 1.0F;
   }

   public void transpose()
   {
      float[] a = m;
      float f;
      // Swaps each entry above the diagonal with its mirror; diagonal entries stay.
      for (int i = 0; i < 4; i++)
         for (int j = i + 1; j < 4; j++)
         {
            f            = a[i * 4 + j];
            a[i * 4 + j] = a[j * 4 + i];
            a[j * 4 + i] = f;
         }
   }
}
