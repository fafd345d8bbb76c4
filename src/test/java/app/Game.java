/*
 * Runs the game under Robolectric for tests. The constructor builds and resumes GameActivity,
 * takes the AppView from its content, sizes the surface and then reads App from the display's
 * current Xcanvas. touch, key, press and hold feed input to that view, while waitFor, drained and
 * gameThread let the test thread poll state the game thread changes. finish tears the Activity
 * down and joins the game thread.
 */
package app;

import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.io.OutputStream;

import com.telbevex.vegasbowling.GameActivity;

import javax.microedition.lcdui.Display;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import altaria.microedition.m3g.AppView;

import x.Xcanvas;
import x.Xevent;

/**
 * Plays the phone's part for a run of the game: starts the Activity, gives its view a size,
 * delivers touches and keys, and waits on what the game thread computes.
 */
class Game {
    final ActivityController<GameActivity> m_controller;
    final AppView m_view;
    final App m_app;

    Game(int width, int height) {
        m_controller = Robolectric.buildActivity(GameActivity.class).create().start().resume();
        ViewGroup content = m_controller.get().findViewById(android.R.id.content);
        m_view = (AppView) content.getChildAt(0);
        size(width, height);
        m_app = (App) ((Xcanvas) Display.getDisplay(null).m_current).m_app;
    }

    void size(int width, int height) {
        // Calls the surface callback directly, as a real resize would, with the given width and
        // height.
        m_view.surfaceChanged(m_view.getHolder(), PixelFormat.RGB_565, width, height);
    }

    /** Waits until the player's ball stands at the foul line in ballAim. */
    void waitAim() {
        // Requires m_sb to be set, the turn not to be the robot's, and an enabled ball resting at
        // AZ0.
        waitFor(() -> m_app.m_sb != null && !m_app.m_robot && !m_app.m_ball.m_disabled
                && m_app.m_ball.m_lp.m_z == App.AZ0);
    }

    static void waitFor(java.util.function.BooleanSupplier done) {
        // Polls every 5 ms and throws an AssertionError after 60 s, so a stuck game fails the test
        // instead of hanging it.
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game did not get there");
            }
            sleep(5);
        }
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    void touch(int action, int x, int y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are both now, and metaState is 0.
        m_view.onTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /** A key down or up as Android delivers it; letters come as capitals. */
    void key(int action, int code) {
        int meta = (code >= KeyEvent.KEYCODE_A && code <= KeyEvent.KEYCODE_Z) ? KeyEvent.META_SHIFT_ON : 0;
        KeyEvent e = new KeyEvent(0, 0, action, code, 0, meta);
        if (action == KeyEvent.ACTION_DOWN) {
            m_view.onKeyDown(code, e);
        } else {
            m_view.onKeyUp(code, e);
        }
    }

    /** A key pressed and let go once the game has read it, as a finger is slower than a frame. */
    void press(int code) {
        key(KeyEvent.ACTION_DOWN, code);
        drained();
        key(KeyEvent.ACTION_UP, code);
    }

    /** Holds a key until the game shows done. */
    void hold(int code, java.util.function.BooleanSupplier done) {
        key(KeyEvent.ACTION_DOWN, code);
        waitFor(done);
        key(KeyEvent.ACTION_UP, code);
    }

    /** Waits until the game has read every event. */
    static void drained() {
        // Done once neither the latest event nor the one after it is still flagged new.
        waitFor(() -> !Xevent.xEventLast().m_new && !Xevent.xEventLast().m_next.m_new);
    }

    /** Writes the game's prefs file, as an earlier run would have left it. */
    static void writePrefs(byte[] prefs) throws Exception {
        try (OutputStream o = RuntimeEnvironment.getApplication().openFileOutput("vegasbowling", 0)) {
            o.write(prefs);
        }
    }

    /** The game thread: the one running App.run, or null. */
    static Thread gameThread() {
        // Scans every live thread's stack for an app.App.run frame and returns the first thread
        // that has one.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                if (e.getClassName().equals("app.App") && e.getMethodName().equals("run")) {
                    return t;
                }
            }
        }
        return null;
    }

    /** Leaves as a user would and waits for the game thread to end. */
    void finish() {
        // The Activity is paused, stopped and destroyed in the order Android uses when a user
        // leaves.
        m_controller.pause().stop().destroy();
        Thread t = gameThread();
        if (t != null) {
            try {
                // Waits at most 60 s; join then returns even if the thread is still running.
                t.join(60000);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
