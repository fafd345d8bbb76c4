/*
 * Runs the frame loop for the game thread: xRender paces frames, measures and caps the frame time,
 * clears, draws the world through the scene camera and then the sprite group through a fixed pixel
 * camera. Other threads steer it only through the volatile flags: m_pause holds the loop and
 * m_stop ends it. The constructor replaces the shared world and camera in X.
 */
package x;

import java.io.InputStream;

import altaria.microedition.m3g.Background;
import altaria.microedition.m3g.Camera;
import altaria.microedition.m3g.Loader;
import altaria.microedition.m3g.Node;
import altaria.microedition.m3g.Object3D;
import altaria.microedition.m3g.Transform;
import altaria.microedition.m3g.World;

/**
 * The game: run() is the game thread, which draws a frame with each xRender().
 */
public abstract class Xapp extends X implements Runnable {
    static final int TMAX = 100;                //longest frame time in ms

//vars

    public volatile boolean m_stop, m_sizeChanged, m_pause;
    public boolean m_gtv;
    public Xsprites m_sprites;

    long m_t0;                                    //time of the last frame
    float m_fov, m_zmin, m_zmax;
    Camera m_spriteCamera = new Camera();
    Transform m_t = new Transform();

//methods

    public boolean xRender() {
        //draw one frame; false once the game stops

        // Hold while paused or before the first screen size; no frame time passes meanwhile.
        if (m_pause || xScreenWidth == 0) {
            synchronized (this) {
                // wait(20) times out, so the loop polls the flags every 20 ms and needs no notify.
                while ((m_pause || xScreenWidth == 0) && !m_stop) {
                    try {
                        wait(20);
                    } catch (InterruptedException e) {
                    }
                }
            }
            // Zeroed so the first frame after the hold measures 0 ms rather than the whole pause.
            m_t0 = 0;
        }
        if (m_stop) {
            return false;
        }

        long t = m_sys.xTimeMs();
        int ms = (m_t0 == 0) ? 0 : (int) (t - m_t0);
        m_t0 = t;
        // The cap keeps one slow frame from moving the game more than 100 ms at once.
        if (ms > TMAX) {
            ms = TMAX;
        }
        xTms = ms;
        xTsec = ms * 0.001f;

        float w = xScreenWidth;
        float h = xScreenHeight;
        m_sys.xRenderBegin();
        m_sys.xRenderClear(xWorld.getBackground());

        //world under the inverse camera transform

        xCamera.setPerspective(m_fov, w / h, m_zmin, m_zmax);
        m_sys.xRenderCamera(xCamera);
        xCamera.getCompositeTransform(m_t);
        // Inverted, the camera's transform takes world points into the camera's frame; a singular
        // one throws ArithmeticException out of xRender.
        m_t.invert();
        xWorld.render(m_t, 1);

        //sprites in screen pixels: a 90 degree view h / 2 away shows h pixels

        m_spriteCamera.setPerspective(90, w / h, 1, h);
        m_sys.xRenderCamera(m_spriteCamera);
        m_t.setIdentity();
        // Sprite point (x, y, 0) lands at (x - w/2, y - h/2, -h/2), between near 1 and far h, so x
        // 0..w and y 0..h span the view.
        m_t.postTranslate(-w / 2, -h / 2, -h / 2);
        m_sprites.m_group.render(m_t, 1);
        m_sys.xRenderEnd();

        // Cleared only after a full frame, so the game sees the flag during the loop pass that
        // follows a resize.
        m_sizeChanged = false;
        return !m_stop;
    }

    public boolean xWait(int ms) {
        m_sys.xWait(ms);
        return !m_stop;
    }

    public void xExit() {
        m_stop = true;
    }

    public void xFadeIn(Node n) {
        fade(n, 0, 4);
    }

    public void xFadeOut(Node n) {
        fade(n, 1, -4);
    }

    private void fade(Node n, float a, float rate) {
        //ramp the alpha factor over a quarter second of frames
        do {
            // Starting from 1 or 0, rate 4 per second reaches the other end in about 0.25 s; each
            // pass draws a frame, and the loop also ends when xRender reports a stop.
            a += rate * xTsec;
            if (a > 1) {
                a = 1;
            } else if (a < 0) {
                a = 0;
            }
            n.setAlphaFactor(a);
        } while (a != (rate > 0 ? 1 : 0) && xRender());
    }

    public void xLoad(String name) {
        //add each node of a scene file to the world
        try {
            Object3D[] o = Loader.load(name);
            // A failed load or a null result is swallowed and adds nothing; objects that are not
            // Nodes are skipped.
            for (int i = 0; i < o.length; i++) {
                if (o[i] instanceof Node) {
                    xWorld.addChild((Node) o[i]);
                }
            }
        } catch (Exception e) {
        }
    }

    public void xBackgroundColor(int rgb) {
        // Each call installs a new Background.
        Background bg = new Background();
        bg.setColor(rgb);
        xWorld.setBackground(bg);
    }

    public void xCameraFovZminZmax(float fov, float zmin, float zmax) {
        // Applied to xCamera at the next xRender.
        m_fov = fov;
        m_zmin = zmin;
        m_zmax = zmax;
    }

    public InputStream xResOpen(StringBuffer name) {
        return m_sys.xResOpen(name.toString());
    }

    public boolean xPrefsRead(String name, byte[] prefs) {
        return m_sys.xFileRead(name, prefs);
    }

    public boolean xPrefsWrite(String name, byte[] prefs) {
        return m_sys.xFileWrite(name, prefs);
    }

    /**
     * Saves the game's position; the game overrides it.
     */
    public void xPrefsSave() {
    }

//constructor

    public Xapp() {
        xCamera = new Camera();
        xWorld = new World();
        xWorld.setActiveCamera(xCamera);
    }
}
