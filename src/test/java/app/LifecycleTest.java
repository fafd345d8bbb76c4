/*
 * Runs the game through Android lifecycle events and screen size changes and checks what survives.
 * Helpers read the saved prefs file, build a prefs image to write before launch, roll a ball by
 * touch and find the open menu among the sprites. The tests cover pause and resume timing and
 * sound, a frame in progress saved and restored across launches, out-of-range saved values, and
 * menu and dialog handling when the size changes. Every game is finished in finally, so its thread
 * ends before the next one starts.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.InputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import altaria.microedition.m3g.Group;
import altaria.microedition.m3g.Mesh;
import altaria.microedition.m3g.Node;

import x.X;
import x.Xsound;
import x.Xvector;

/**
 * Pause and resume, the saved game across launches and a changed screen size, run as Android
 * does them.
 */
@RunWith(SandboxRunner.class)
public class LifecycleTest {
    static byte[] prefs() throws Exception {
        byte[] b = new byte[App.SCOREPN];
        try (InputStream in = RuntimeEnvironment.getApplication().openFileInput("vegasbowling")) {
            in.read(b);
        }
        return b;
    }

    /** A new game's prefs: solo, throw slots empty, with the given options, ball and position. */
    static byte[] prefs(int options, int frame, int thr, int color, int weight) {
        byte[] b = new byte[App.SCOREPN];
        // Byte 0 holds the options, 1 the frame, 2 the throw, 4 the colour and 5 the weight; the
        // throw slots start at -1.
        Arrays.fill(b, App.SCOREOFF, App.SCORETOPOFF, (byte) -1);
        b[0] = (byte) options;
        b[1] = (byte) frame;
        b[2] = (byte) thr;
        b[3] = -1;
        b[4] = (byte) color;
        b[5] = (byte) weight;
        return b;
    }

    /** Touches the lane, drags the ball back and dx pixels aside, then swipes it forward. */
    static void roll(Game g, int dx) {
        // The 100-pixel drag down pulls the ball back. Waiting until z passes AZ0 + 1 makes sure
        // the pull was read before the 200-pixel swipe up and the release.
        g.touch(MotionEvent.ACTION_DOWN, 400, 300);
        g.touch(MotionEvent.ACTION_MOVE, 400 + dx, 400);
        Game.waitFor(() -> g.m_app.m_ball.m_lp.m_z > App.AZ0 + 1);
        g.touch(MotionEvent.ACTION_MOVE, 400 + dx, 200);
        g.touch(MotionEvent.ACTION_UP, 400 + dx, 200);
    }

    @Test
    public void pauseHoldsTheGameAndResumeGoesOn() throws Exception {
        Game.writePrefs(prefs(0, 0, 0, 3, 15));
        // Every media source reports a length of 60 s with no preparation delay, so the game's
        // sounds can play.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // These flags are static, so they are turned on before launch in case an earlier game left
        // them off.
        X.xSoundOff = false;
        X.xMusicOff = false;
        Game g = new Game(800, 480);
        try {
            App a = g.m_app;
            g.waitAim();
            assertNotNull("the alley sound plays", Xsound.isPlaying(1));
            roll(g, 0);
            Xvector b = a.m_ball.m_lp;
            Game.waitFor(() -> b.m_z < 5);

            PlayTest.freeze(g);
            assertTrue(a.m_pause && Xsound.m_pause);
            for (Xsound s = Xsound.m_sounds; s != null; s = s.m_next) {
                assertFalse(s.m_filename + " stopped", s.m_playing);
            }
            float z = b.m_z;
            float v = -a.m_ball.m_lv.m_z;
            Game.sleep(300);
            assertEquals("the ball holds while paused", z, b.m_z, 0);

            long t = System.nanoTime();
            g.m_controller.resume();
            Game.waitFor(() -> b.m_z != z);
            float ms = (System.nanoTime() - t) / 1e6f;
            assertFalse(a.m_pause || Xsound.m_pause);
            // The frames after the pause count only the time since it ended (plus the physics'
            // carried-over part of a step, under 10 ms); the pause was 300 ms.
            assertTrue("moved " + (z - b.m_z) + " in " + ms + " ms", z - b.m_z <= v * (ms + 10) / 1000);
            Game.waitFor(() -> b.m_z < z - 1);    // and rolls on
        } finally {
            g.finish();
        }
    }

    @Test
    public void savedGameGoesOnAtTheNextLaunch() throws Exception {
        // Sound and music off, ball green and 13 lb; one recent score, 100 to 90 against op 1.
        byte[] p = prefs(5, 0, 0, 2, 13);
        p[App.SCORETOPOFF] = 100;
        p[App.SCORETOPOFF + 2] = 90;
        // The two scores take two bytes each, and pwget reads them back below.
        p[App.SCORETOPOFF + 4] = 1;
        Game.writePrefs(p);
        Game g = new Game(800, 480);
        boolean[] up = new boolean[App.PINN + 1];
        byte pins;
        try {
            App a = g.m_app;
            g.waitAim();
            roll(g, 45);    // right of the head pin, so some pins stay up
            // m_throw reaching 1 means the first throw was counted; waitAim then waits for the
            // ball to return for the second throw.
            Game.waitFor(() -> a.m_throw == 1);
            g.waitAim();
            pins = a.m_prefs[App.SCOREOFF];
            g.m_controller.pause();
            // Pausing saved the frame in progress: its second throw, the pins down and the first count.
            byte[] saved = prefs();
            assertEquals(1, saved[2]);
            for (int i = 1; i <= App.PINN; i++) {
                up[i] = a.pinUp(i);
                // Each saved pin byte is 1 for a pin down and 0 for a pin up, in pin order from
                // SCOREPIN.
                assertEquals("pin " + i, up[i] ? 0 : 1, saved[App.SCOREPIN + i - 1]);
            }
            assertEquals(pins, saved[App.SCOREOFF]);
        } finally {
            g.finish();
        }

        X.xSoundOff = false;    // a new process starts with the options on
        X.xMusicOff = false;
        g = new Game(800, 480);
        try {
            App a = g.m_app;
            g.waitAim();
            // The saved options turned sound and music back off, and the solo frame came back with
            // its second throw, its pins and its ball.
            assertTrue(X.xSoundOff && X.xMusicOff);
            assertEquals(0, a.m_frame);
            assertEquals(1, a.m_throw);
            assertEquals(-1, a.m_op);
            assertFalse(a.m_robot);
            assertEquals(2, a.m_ballColor);
            assertEquals(13, a.m_ballWeight);
            for (int i = 1; i <= App.PINN; i++) {
                assertEquals("pin " + i, up[i], a.pinUp(i));
            }
            assertEquals(pins, a.m_prefs[App.SCOREOFF]);
            assertEquals(100, a.pwget(App.SCORETOPOFF));
            assertEquals(90, a.pwget(App.SCORETOPOFF + 2));
            assertEquals(1, a.m_prefs[App.SCORETOPOFF + 4]);
        } finally {
            g.finish();
        }

        // Out of range: frame 10 (of 0 to 9), throw 3 (of 0 to 2), weight 17 (of 12 to 16).
        X.xSoundOff = false;
        X.xMusicOff = false;
        Game.writePrefs(prefs(0, 10, 3, 1, 17));
        g = new Game(800, 480);
        try {
            App a = g.m_app;
            g.waitAim();
            assertEquals(0, a.m_frame);
            assertEquals(0, a.m_throw);
            // The out-of-range weight falls back to 15, and the out-of-range frame and throw
            // restart at the first throw of frame 0 with every pin up.
            assertEquals(15, a.m_ballWeight);
            for (int i = 1; i <= App.PINN; i++) {
                assertTrue("pin " + i, a.pinUp(i));
            }
        } finally {
            g.finish();
        }
    }

    /** The open menu: the Group among the sprites. */
    static Group menu(App a) {
        // Walks the sprite group's children until getChild answers null past the end, and returns
        // the first Group it finds.
        Node n;
        for (int i = 0; (n = a.m_sprites.m_group.getChild(i)) != null; i++) {
            if (n instanceof Group) {
                return (Group) n;
            }
        }
        return null;
    }

    @Test
    public void sizeChangeRebuildsTheMenuAndClosesTheBox() throws Exception {
        // The last throw of the game: a strike and a 0 in the tenth frame, 0 in the others.
        byte[] p = prefs(0, 9, 2, 0, 15);
        // All twenty throw slots are 0 except slot 18, which holds the strike; with frame 9 and
        // throw 2 the next roll ends the game.
        Arrays.fill(p, App.SCOREOFF, App.SCOREOFF + 20, (byte) 0);
        p[App.SCOREOFF + 18] = 10;
        Game.writePrefs(p);
        Game g = new Game(800, 480);
        try {
            App a = g.m_app;
            g.waitAim();
            g.press(KeyEvent.KEYCODE_MENU);
            Game.waitFor(() -> menu(a) != null);
            Group m = menu(a);

            g.size(480, 800);
            // Rebuilt: a new menu whose last button is laid out.
            Game.waitFor(() -> menu(a) != null && menu(a) != m && menu(a).getChild(5) != null
                    && menu(a).getChild(5).isRenderingEnabled());
            assertEquals(480, X.xScreenWidth);
            assertEquals(800, X.xScreenHeight);
            Node n;
            int items = 0, y = 0;
            for (Group m1 = menu(a); (n = m1.getChild(items)) != null; items++) {
                // A button's first quad starts at its pick box's x0, its third ends at x1; mesh y
                // counts up from the bottom of the screen.
                short[] v = ((Mesh) n).getVertexBuffer().m_verts.m_short;
                // x0 + x1 = 480 means each button is centred on the new width, for example 40 and
                // 440; vertex 11's x sits at index 33, with three components per vertex.
                assertEquals("button " + (char) n.getUserID(), 480, v[0] + v[11 * 3], 1);
                // Turns the Continue button's mesh y, counted from the bottom, into a touch y
                // counted from the top.
                y = (n.getUserID() == 'C') ? 800 - 1 - v[1] : y;
            }
            assertEquals(6, items);
            // The eject button's y is recomputed for the new 800-pixel height.
            assertEquals(800 - 1 - App.MARGIN / 2, a.m_eject.m_vertex[1]);

            // A tap on Continue at the new centre closes the menu.
            Game.waitFor(() -> menu(a).getAlphaFactor() == 1);
            g.touch(MotionEvent.ACTION_DOWN, 240, y + 4);
            g.touch(MotionEvent.ACTION_UP, 240, y + 4);
            Game.waitFor(() -> menu(a) == null);
            roll(g, 0);
            // The game has ended and is waiting for a key, but has not reached the recent scores
            // yet.
            Game.waitFor(() -> PlayTest.in("waitKey") && !PlayTest.in("topScores"));
            int total = a.m_score0;
            g.size(800, 480);
            // The game over box closed: the game went on to the recent scores.
            Game.waitFor(() -> a.pwget(App.SCORETOPOFF) != 0);
            assertEquals(total, a.pwget(App.SCORETOPOFF));
            g.size(480, 800);
            // The recent scores closed too (or never waited, if the first change reached them):
            // a new game is aimed and the eject button is redrawn for the last size.
            Game.waitFor(() -> a.m_frame == 0);
            g.waitAim();
            Game.waitFor(() -> a.m_eject.m_vertex[1] == 800 - 1 - App.MARGIN / 2);
        } finally {
            g.finish();
        }
    }
}
