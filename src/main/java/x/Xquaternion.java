/*
 * Quaternion math on top of Xvector's x, y and z, with m_w starting at 1 so a new instance is the
 * identity rotation. It builds orientations from Euler angles, composes them by Hamilton product,
 * integrates with addMul and renormalises. It rotates vectors by q·v·conj(q) without changing q.
 */
package x;

public class Xquaternion extends Xvector {
//vars

    public float m_w = 1.0f;

    //methods

    @Override
    public void addMul(Xvector v, float scalar) {
        //add quaternion

        float w, xx, yy, zz;
        // Adds scalar times the product of this quaternion with the pure quaternion (0, v); the
        // sum is not renormalised here.
        w = -(m_x * v.m_x + m_y * v.m_y + m_z * v.m_z);
        xx = m_w * v.m_x + m_y * v.m_z - m_z * v.m_y;
        yy = m_w * v.m_y + m_z * v.m_x - m_x * v.m_z;
        zz = m_w * v.m_z + m_x * v.m_y - m_y * v.m_x;

        m_w += w * scalar;
        m_x += xx * scalar;
        m_y += yy * scalar;
        m_z += zz * scalar;
    }

    public final void fromEuler(float heading, float bank, float pitch) {
        float c1, c2, c3, s1, s2, s3;

        float a, b, c;

        // heading feeds c2/s2, pitch feeds c3/s3 and bank feeds c1/s1; all angles zero gives (1,
        // 0, 0, 0).
        a = heading * 0.5f;
        c2 = xCos(a);
        s2 = xSin(a);
        b = pitch * 0.5f;
        c3 = xCos(b);
        s3 = xSin(b);
        c = bank * 0.5f;
        c1 = xCos(c);
        s1 = xSin(c);

        m_w = c1 * c2 * c3 - s1 * s2 * s3;
        m_x = c1 * c2 * s3 + s1 * s2 * c3;
        m_y = s1 * c2 * c3 + c1 * s2 * s3;
        m_z = c1 * s2 * c3 - s1 * c2 * s3;
    }

    public void multiply(Xquaternion qb, Xquaternion qc) {
        //multiply quaternions

        float g1, x1, y1, z1;
        float g2, x2, y2, z2;

        // All inputs are copied to locals before any field is written, so this may be qb or qc.
        g1 = qb.m_w;
        x1 = qb.m_x;
        y1 = qb.m_y;
        z1 = qb.m_z;
        g2 = qc.m_w;
        x2 = qc.m_x;
        y2 = qc.m_y;
        z2 = qc.m_z;

        m_w = g1 * g2 - x1 * x2 - y1 * y2 - z1 * z2;
        m_x = g1 * x2 + x1 * g2 + y1 * z2 - z1 * y2;
        m_y = g1 * y2 + y1 * g2 + z1 * x2 - x1 * z2;
        m_z = g1 * z2 + z1 * g2 + x1 * y2 - y1 * x2;
    }

    public void multiply(Xquaternion qb, Xvector qc) {
        //multiply quaternion and vector

        float g, xx, yy, zz;
        // Stores the product of qb with the pure quaternion (0, qc) in all four fields of this.
        g = qb.m_w;
        xx = qb.m_x;
        yy = qb.m_y;
        zz = qb.m_z;
//qb = source
//qc = point to rotate
//this = result

        m_w = -(qc.m_x * xx + qc.m_y * yy + qc.m_z * zz);
        m_x = qc.m_x * g + qc.m_z * yy - qc.m_y * zz;
        m_y = qc.m_y * g + qc.m_x * zz - qc.m_z * xx;
        m_z = qc.m_z * g + qc.m_y * xx - qc.m_x * yy;
    }

    @Override
    public void normalize() {
        normalize(m_w, m_x, m_y, m_z);
    }

    public void normalize(float w, float x, float y, float z) {
        //normalize quaternion

        float mag = (float) Math.sqrt(
                w * w
                        + x * x
                        + y * y
                        + z * z);
        // A near-zero magnitude is clamped to 0.00001 to avoid dividing by zero; for example,
        // (2,0,0,0) becomes (1,0,0,0).
        if (mag != 1.0f) {
            if (mag < .00001f) {
                mag = .00001f;
            }
            m_w = w / mag;
            m_x = x / mag;
            m_y = y / mag;
            m_z = z / mag;
        }
    }

    public void rotate(Xvector dest, Xvector v) {
        rotate(dest, m_w, m_x, m_y, m_z, v);
    }

    public void rotateInv(Xvector dest, Xvector v) {
        // Negating x, y and z gives the conjugate, which undoes the rotation when this quaternion
        // has unit length.
        rotate(dest, m_w, -m_x, -m_y, -m_z, v);
    }

    public static void rotate(
            Xvector dest,
            float w, float x, float y, float z,
            Xvector v) {
        //rotated vector = (v * q) * conjugate (q)

        float g1, x1, y1, z1;
        float g2, x2, y2, z2;

        // First forms q times (0, v), then multiplies that by the conjugate (w, -x, -y, -z) and
        // keeps only the vector part. v is fully read before dest is written, so both may be the
        // same object.
        g1 = -(v.m_x * x + v.m_y * y + v.m_z * z);
        x1 = v.m_x * w + v.m_z * y - v.m_y * z;
        y1 = v.m_y * w + v.m_x * z - v.m_z * x;
        z1 = v.m_z * w + v.m_y * x - v.m_x * y;

        g2 = w;
        x2 = -x;
        y2 = -y;
        z2 = -z;

        dest.m_x = g1 * x2 + x1 * g2 + y1 * z2 - z1 * y2;
        dest.m_y = g1 * y2 + y1 * g2 + z1 * x2 - x1 * z2;
        dest.m_z = g1 * z2 + z1 * g2 + x1 * y2 - y1 * x2;
    }

    public void set(float w, float x, float y, float z) {
        m_w = w;
        m_x = x;
        m_y = y;
        m_z = z;
    }
}
