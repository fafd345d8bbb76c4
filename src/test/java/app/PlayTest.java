/*
 * Plays whole turns through the running Activity on an 800 x 480 screen and checks aim, throw
 * speed, spin, scoring, frame changes, recent scores and the background lanes. Each test writes
 * prefs for the state it needs, starts a Game and finishes it in finally. Progress is observed in
 * two ways: by polling App fields through Game.waitFor, and by reading the game thread's stack
 * with in(), to know which App method, such as ballAim, ballRoll, waitKey or topScores, is
 * running.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;


import org.junit.Test;
import org.junit.runner.RunWith;

import physics.PhOb;
import x.Xvector;

/**
 * The game's jobs as a player runs them: touches and keys delivered to the view of the running
 * Activity, on an 800 x 480 screen, solo. Prefs set up a late frame where that saves throws.
 */
@RunWith(SandboxRunner.class)
public class PlayTest {
    static final int DOWN = MotionEvent.ACTION_DOWN, MOVE = MotionEvent.ACTION_MOVE, UP = MotionEvent.ACTION_UP;
    /** ballAim's drag scale per pixel at 480 pixels on the short side. */
    static final float KX = 2.25f * (1.5239999f / 480), KZ = 2 * KX;
    /**
     * The game thread is cached across calls and tests, and looked up again once it has died.
     */
    static Thread s_game;

    /** Prefs of a solo game at frame and throw, with the player's pins per throw. */
    static byte[] prefs(int frame, int thr, int... slots) {
        // Bytes 1 to 3 hold the frame, the throw and -1 for no opponent. The given slots fill the
        // score area in order and every later slot is -1, so prefs(0, 1, 6) is frame 0, second
        // throw, 6 pins on the first.
        byte[] p = new byte[App.SCOREPN];
        p[1] = (byte) frame;
        p[2] = (byte) thr;
        p[3] = -1;
        p[5] = 15;
        for (int i = App.SCOREOFF; i < App.SCORETOPOFF; i++) {
            p[i] = (byte) (i - App.SCOREOFF < slots.length ? slots[i - App.SCOREOFF] : -1);
        }
        return p;
    }

    /** Writes the prefs, starts the game and waits for the player's aim. */
    static Game start(byte[] prefs) throws Exception {
        Game.writePrefs(prefs);
        Game g = new Game(800, 480);
        g.waitAim();
        return g;
    }

    /** True while the game thread runs inside App's method m. */
    static boolean in(String m) {
        // Any caller may come first, so the thread is resolved here rather than in start().
        if (s_game == null || !s_game.isAlive()) {
            s_game = Game.gameThread();
        }
        for (StackTraceElement e : s_game.getStackTrace()) {
            if (e.getClassName().equals("app.App") && e.getMethodName().equals(m)) {
                return true;
            }
        }
        return false;
    }

    /** Pauses the Activity and waits until the game thread holds in xRender. */
    static void freeze(Game g) {
        g.m_controller.pause();
        // Called only to resolve s_game before its stack is polled.
        in("run");
        Game.waitFor(() -> {
            StackTraceElement[] st = s_game.getStackTrace();
            int i = 0;
            // Frames of java.lang.Object, which the waiting thread is blocked in, are skipped; the
            // first frame of the game's own code must then be xRender.
            while (i < st.length && st[i].getClassName().equals("java.lang.Object")) {
                i++;
            }
            return i > 0 && i < st.length && st[i].getMethodName().equals("xRender");
        });
    }

    /** True once ballRoll has launched the player's ball. */
    static boolean rolling(App a) {
        // The speed test alone could match a ball still in flight from earlier, so the stack must
        // also show ballRoll.
        return a.m_ball.m_lv.m_z < -1 && in("ballRoll");
    }

    /** The sprite the prompt shows, -1 when it is off. */
    static int prompt(App a) {
        if (!a.m_prompt.m_mesh.isRenderingEnabled()) {
            return -1;
        }
        int[] s = a.m_sprites.m_xywh;
        int d = 0;
        // The prompt's texture corner is matched against the sprite table by x and y to find its
        // sprite index.
        while (s[d * 4] != a.m_prompt.m_texturec[0] || s[d * 4 + 1] != a.m_prompt.m_texturec[1]) {
            d++;
        }
        return d;
    }

    static int pinsOff(App a) {
        int n = 0;
        for (PhOb p : a.m_pin) {
            n += p.m_disabled ? 1 : 0;
        }
        return n;
    }

    static int slot(App a, int i) {
        return a.m_prefs[App.SCOREOFF + i];
    }

    /** Drags the ball side pixels sideways and back pixels back, then swipes it forward. */
    static void swipe(Game g, int side, int back) {
        g.touch(DOWN, 400, 200);
        g.touch(MOVE, 400 + side, 200 + back);
        // Waits until the pull-back has moved the swing start m_z1 past AZ0 before the forward
        // swipe, or the throw would have no swing.
        Game.waitFor(() -> g.m_app.m_z1 > App.AZ0 + 0.01f);
        g.touch(MOVE, 400 + side, 0);
        g.touch(UP, 400 + side, 0);
    }

    static void tap(Game g) {
        g.touch(DOWN, 400, 240);
        g.touch(UP, 400, 240);
    }

    @Test
    public void swipeThrows() throws Exception {
        Game g = start(prefs(0, 0));
        App a = g.m_app;
        Xvector b = a.m_ball.m_lp;
        try {
            // A short slow drag over the foul line leaves the ball on the line, unthrown.
            float x0 = b.m_x;
            g.touch(DOWN, 400, 200);
            g.touch(MOVE, 420, 190);
            // A 20-pixel drag moves the ball 20 * KX to the side. Holding left must move it back,
            // which proves it is still being aimed and was not thrown.
            Game.waitFor(() -> b.m_x > x0 + 0.1f);
            g.touch(UP, 420, 190);
            g.hold(KeyEvent.KEYCODE_DPAD_LEFT, () -> b.m_x < x0 + 20 * KX - 0.01f);
            assertTrue(in("ballAim"));
            assertEquals(App.AZ0, b.m_z, 0);

            // Back 100 pixels and a fast swipe: the roll's speed is five times the swing.
            swipe(g, Math.round((App.AXM + 0.3f - b.m_x) / KX), 100);
            Game.waitFor(() -> rolling(a));
            assertEquals(100 * KZ, a.m_z1 - App.AZ0, 0.001f);
            assertEquals(-5 * (a.m_z1 - App.AZ0), a.m_ball.m_lv.m_z, 0.1f);
            assertEquals(App.AXM + 0.3f, b.m_x, 0.03f);

            // Off centre it cannot strike: the pins it knocked are counted in slot 0 and taken off.
            Game.waitFor(() -> a.m_throw == 1 || a.m_frame == 1);
            assertEquals(0, a.m_frame);
            assertTrue(slot(a, 0) > 0);
            assertEquals(pinsOff(a), slot(a, 0));
        } finally {
            g.finish();
        }
    }

    @Test
    public void keysAimAndThrow() throws Exception {
        Game g = start(prefs(0, 0));
        App a = g.m_app;
        Xvector b = a.m_ball.m_lp, av = a.m_ball.m_av;
        try {
            // Right stops at the aim limit; pushing on builds spin, '1' turns it the other way.
            g.hold(KeyEvent.KEYCODE_DPAD_RIGHT, () -> b.m_x == App.AX1 && av.m_z > 2);
            g.hold(KeyEvent.KEYCODE_DPAD_LEFT, () -> b.m_x < App.AXM);
            g.hold(KeyEvent.KEYCODE_1, () -> av.m_z < -3);
            // Down held pulls the ball back; letting go throws.
            float[] spin = {0};
            g.hold(KeyEvent.KEYCODE_DPAD_DOWN, () -> {
                // The spin is recorded on every poll, so that the last value before the throw is
                // compared with m_dx.
                spin[0] = av.m_z;
                return b.m_z > App.AZ0 + 1;
            });
            Game.waitFor(() -> rolling(a));
            Xvector lv = a.m_ball.m_lv;
            assertEquals(-5 * (a.m_z1 - App.AZ0), lv.m_z, 0.1f);
            assertEquals(0.0381f * spin[0], a.m_dx, 1e-4f);
            assertEquals(a.m_dx, lv.m_x, 0.01f);
            // The spin hooks the ball back to the right.
            Game.waitFor(() -> b.m_z < 0);
            assertTrue(lv.m_x > a.m_dx + 0.05f);
        } finally {
            g.finish();
        }
    }

    @Test
    public void spinOnceBeforeTheFoulLine() throws Exception {
        Game g = start(prefs(0, 0));
        App a = g.m_app;
        Xvector b = a.m_ball.m_lp;
        try {
            // Centre is held until the ball is pulled back past 12. Release throws it with no
            // spin, and only the first spin input after that counts.
            g.hold(KeyEvent.KEYCODE_DPAD_CENTER, () -> b.m_z > 12);
            Game.waitFor(() -> rolling(a));
            assertEquals(0, a.m_ball.m_av.m_z, 0);
            g.press(KeyEvent.KEYCODE_DPAD_RIGHT);
            g.touch(DOWN, 400, 240);
            g.touch(MOVE, 340, 240);
            g.touch(UP, 340, 240);
            Game.waitFor(() -> b.m_z < App.AZ0 - 0.5f);
            // The key spun it right; the drag that followed was refused.
            assertEquals(30, a.m_ball.m_av.m_z, 5);
            assertTrue(a.m_ball.m_lv.m_x > 0.1f);
        } finally {
            g.finish();
        }
    }

    @Test
    public void secondThrowThenNextFrame() throws Exception {
        // Frame 1, second throw: the first knocked 6 (pins 1, 2, 4, 7, 8, 9 are down).
        byte[] p = prefs(0, 1, 6);
        // Pins 1, 2, 4, 7, 8 and 9 are marked down, matching the 6 in the first slot, so 4 stand.
        for (int pin : new int[] {1, 2, 4, 7, 8, 9}) {
            p[App.SCOREPIN + pin - 1] = 1;
        }
        Game g = start(p);
        App a = g.m_app;
        try {
            assertEquals(6, pinsOff(a));
            swipe(g, 0, 170);
            Game.waitFor(() -> rolling(a));
            assertEquals(6, pinsOff(a));
            int[] seen = {-1};
            Game.waitFor(() -> {
                // The highest prompt sprite seen during the throw is kept. Sprite 104 must appear
                // exactly when the frame totals 10.
                seen[0] = Math.max(seen[0], prompt(a));
                return a.m_frame == 1;
            });
            int s = slot(a, 1);
            assertTrue(s >= 0 && s <= 4);
            assertEquals(6 + s, a.m_score0);
            assertEquals(6 + s == 10 ? 104 : -1, seen[0]);
            assertEquals("6" + (s == 4 ? "/" : "" + s), ScoreTest.marks(a));
            // The next frame is racked.
            g.waitAim();
            assertEquals(0, a.m_throw);
            assertEquals(0, pinsOff(a));
        } finally {
            g.finish();
        }
    }

    @Test
    public void tenthFrameAndGameOver() throws Exception {
        // Nine frames of 3 and 4, then a 9 in the tenth with only the head pin standing.
        byte[] p = prefs(9, 1, 3, 4, 3, 4, 3, 4, 3, 4, 3, 4, 3, 4, 3, 4, 3, 4, 3, 4, 9);
        for (int pin = 2; pin <= App.PINN; pin++) {
            p[App.SCOREPIN + pin - 1] = 1;
        }
        // Two recent games
        p[App.SCORETOPOFF] = 90;
        p[App.SCORETOPOFF + 4] = -1;
        p[App.SCORETOPOFF + 5] = 80;
        p[App.SCORETOPOFF + 9] = -1;
        Game g = start(p);
        App a = g.m_app;
        try {
            // A spare earns a third throw at a new rack.
            swipe(g, 0, 170);
            int[] seen = {-1};
            Game.waitFor(() -> {
                seen[0] = Math.max(seen[0], prompt(a));
                return a.m_throw == 2;
            });
            assertEquals(104, seen[0]);
            assertEquals(1, slot(a, 19));
            g.waitAim();
            assertEquals(9, a.m_frame);
            assertEquals(0, pinsOff(a));

            // Up throws; the last throw ends the game.
            g.hold(KeyEvent.KEYCODE_DPAD_UP, () -> rolling(a));
            // With no swing it is the slowest roll, which gets the least spin.
            assertEquals(-4.572f, a.m_ball.m_lv.m_z, 0.05f);
            assertEquals(9, a.m_ball.m_av.m_z, 0.5f);
            Game.waitFor(() -> prompt(a) == 102 && in("waitKey"));
            int third = slot(a, 20);
            // The total is 63 + 10 from the spare, plus the third throw.
            assertEquals(63 + 10 + third, a.m_score0);
            tap(g);
            // The recent scores take the game in the first free entry and stay until a tap.
            Game.waitFor(() -> in("topScores"));
            assertEquals(73 + third, a.pwget(App.SCORETOPOFF + 10));
            assertEquals(-1, a.m_prefs[App.SCORETOPOFF + 14]);
            assertEquals(90, a.pwget(App.SCORETOPOFF));
            // The last tap leaves the scores and starts a new game at frame 0 with empty slots.
            tap(g);
            g.waitAim();
            assertEquals(0, a.m_frame);
            assertEquals(0, a.m_throw);
            assertEquals(-1, slot(a, 0));
        } finally {
            g.finish();
        }
    }

    @Test
    public void backgroundLanes() throws Exception {
        Game.writePrefs(prefs(0, 0));
        Game g = new Game(800, 480);
        App a = g.m_app;
        try {
            // A touch from the start: no background lane starts while it lasts.
            g.touch(DOWN, 400, 240);
            g.waitAim();
            float x0 = a.m_ball.m_lp.m_x;
            g.touch(MOVE, 420, 240);
            Game.waitFor(() -> a.m_ball.m_lp.m_x > x0 + 0.1f);
            assertNull(a.m_lanea);
            // Each lane as after a first ball that left pins 7 and 10: its second ball re-racks.
            for (Lane l : a.m_lanes) {
                // Every lane gets all pins off except indices 6 and 9, and m_throw 1, so its next
                // ball is a second one and must be followed by a re-rack.
                for (int i = 0; l != null && i < App.PINN; i++) {
                    if (i != 6 && i != 9) {
                        l.m_pin[i].off();
                    }
                    l.m_throw = 1;
                }
            }
            g.touch(UP, 420, 240);
            Game.waitFor(() -> a.m_lanea != null && a.m_lanea.m_state == Lane.STATE_ROLLING);
            Lane l = a.m_lanea;
            assertFalse(l.m_ball.m_disabled);
            // It sweeps: the bar comes down and pushes back.
            float[] sweep = {1, 1};
            Game.waitFor(() -> {
                // The lowest sweep bar y and z seen before lowering are kept. The bar must come
                // down to 0 y and push back past -0.5 z.
                sweep[0] = Math.min(sweep[0], l.m_sweepy);
                sweep[1] = Math.min(sweep[1], l.m_sweepz);
                return l.m_state == Lane.STATE_LOWER;
            });
            Game.waitFor(() -> l.m_state == Lane.STATE_IDLE);
            assertEquals(0, sweep[0], 0);
            assertTrue(sweep[1] < -0.5f);
            assertTrue(l.m_ball.m_disabled);
            assertEquals(0, l.m_throw);
            for (int i = 0; i < App.PINN; i++) {
                assertTrue(l.pinUp(i));
            }
            // After the re-rack every pin stands, the ball is disabled, the throw is 0, and the
            // head pin is back at the lane's x.
            assertEquals(l.m_lanex, l.m_pin[0].m_lp.m_x, 0.001f);
        } finally {
            g.finish();
        }
    }
}
