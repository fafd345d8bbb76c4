/*
 * Drives the game's menus and boxes the way a player would, and checks the resulting game state.
 * Each test writes prefs (optional), starts a Game on an 800 x 480 screen and waits for the aim,
 * then sends keys and touches. Helpers find what is shown from the sprite group: top() is the
 * newest overlay, selected() is the item at full alpha, and quads() and text() read the glyphs
 * back from a sprite mesh. Helpers that poll game objects do so through Game.waitFor, because the
 * game runs on its own thread; finish() then stops that game after every test.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.telbevex.vegasbowling.R;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import altaria.microedition.m3g.Group;
import altaria.microedition.m3g.Material;
import altaria.microedition.m3g.Mesh;
import altaria.microedition.m3g.Node;
import altaria.microedition.m3g.Object3D;
import altaria.microedition.m3g.VertexArray;
import altaria.microedition.m3g.VertexBuffer;
import physics.PhOb;
import x.X;
import x.Xevent;
import x.Xsound;
import x.Xvector;

/** The menus, run as a player does: keys and touches delivered to the view of the running game. */
@RunWith(SandboxRunner.class)
public class MenuTest {
    Game g;
    App a;

    /** Starts the game and waits for the player's aim. */
    void start() {
        g = new Game(800, 480);
        a = g.m_app;
        g.waitAim();
    }

    /**
     * Runs after every test, including failed ones, so that no game keeps running into the next
     * test; g stays null if the test never called start().
     */
    @After
    public void finish() {
        if (g != null) {
            g.finish();
        }
    }

    /** Registers media for every sound so that MediaPlayer.create gives the game a player. */
    public static void sounds() {
        for (int id : new int[] {R.raw.ambient_alley_loop, R.raw.ball_hit_pin_wall, R.raw.ball_hit_pins,
                R.raw.ball_roll, R.raw.click, R.raw.gameover_music, R.raw.roll, R.raw.shot_strike, R.raw.title_music}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.telbevex.vegasbowling/" + id),
                    new ShadowMediaPlayer.MediaInfo(100, 0));
        }
    }

    /**
     * Walks the linked list of created sounds and returns the one with that file name. It returns
     * null while the game has not yet created it, which some tests rely on.
     */
    public static Xsound sound(String name) {
        Xsound s = Xsound.m_sounds;
        while (s != null && !s.m_filename.equals(name)) {
            s = s.m_next;
        }
        return s;
    }

    /** Writes the prefs: opponent, frame, throw, pins down and the first throw slots. */
    static void prefs(int op, int frame, int thr, int[] down, int... slots) throws Exception {
        // Byte 1 holds the frame, byte 2 the throw and byte 3 the opponent. The score slots start
        // at -1, meaning not thrown, and pins listed in down are marked with 1 from SCOREPIN on,
        // so pin 1 is at SCOREPIN. For example, prefs(-1, 0, 1, {1, 2, 3}, 3) is frame 0, second
        // throw, pins 1 to 3 down and 3 in the first slot.
        byte[] p = new byte[App.SCOREPN];
        Arrays.fill(p, App.SCOREOFF, App.SCORETOPOFF, (byte) -1);
        p[1] = (byte) frame;
        p[2] = (byte) thr;
        p[3] = (byte) op;
        for (int d : down) {
            p[App.SCOREPIN + d - 1] = 1;
        }
        for (int i = 0; i < slots.length; i++) {
            p[App.SCOREOFF + i] = (byte) slots[i];
        }
        Game.writePrefs(p);
    }

    void tap(int x, int y) {
        g.touch(MotionEvent.ACTION_DOWN, x, y);
        g.touch(MotionEvent.ACTION_UP, x, y);
        // Waits until the game has taken in both events, so that the caller's next check sees
        // their effect.
        Game.drained();
    }

    /** Last thing drawn over the scene: a menu's group or a box. */
    Node top() {
        Group sg = a.m_sprites.m_group;
        Node n = null;
        // The group has no child count to read, so children are read until getChild gives null,
        // and the last one is kept.
        for (int i = 0; sg.getChild(i) != null; i++) {
            n = sg.getChild(i);
        }
        return n;
    }

    /** Waits for a menu other than old, built and with an item selected. */
    Group menu(Node old) {
        // The selected() > 0 test waits until exactly one item is at full alpha. Both a newly
        // built menu and one with no or several lit items are skipped.
        Game.waitFor(() -> top() != old && top() instanceof Group && selected((Group) top()) > 0);
        return (Group) top();
    }

    /** Opens the main menu by a key and waits until it is half faded in, when it takes input. */
    Group openMenu(int code) {
        Node old = top();
        g.press(code);
        // Catching the menu below half alpha proves it is a new one still fading in; only after it
        // reaches half alpha do key presses reach it.
        Game.waitFor(() -> top() != old && top() instanceof Group && top().getAlphaFactor() < 0.5f);
        Group m = (Group) top();
        Game.waitFor(() -> m.getAlphaFactor() >= 0.5f);
        return m;
    }

    /** Waits for a box over the aim screen, whose top was aim, to fade in. */
    Node box(Node aim) {
        // The box is a Mesh, not a Group. A rendering box below full alpha is one that has just
        // appeared, and the caller then waits for it to be fully shown.
        Game.waitFor(() -> top() != aim && top() instanceof Mesh && top().isRenderingEnabled()
                && top().getAlphaFactor() < 1);
        Node b = top();
        Game.waitFor(() -> b.getAlphaFactor() == 1);
        return b;
    }

    /** The centre of button i of a menu of max buttons, laid out as Xmenu does. */
    static int buttonY(int max, int i) {
        // The screen height is divided into max + 1 bands, capped at 150 pixels each, and the
        // button stack is centred. At a height of 480 with max 6, space is 68, the top is (480 -
        // 388) / 2 = 46, and button 3's centre is 46 + 204 + 24 = 274. With max 5, space is 80 and
        // button 0's centre is 80.
        int space = Math.min(X.xScreenHeight / (max + 1), 150);
        return (X.xScreenHeight - ((max - 1) * space + 48)) / 2 + i * space + 24;
    }

    static Node item(Group m, char id) {
        return (Node) m.find(id);
    }

    /** User id of the one selected item of a menu, 0 if none, -1 if several. */
    static int selected(Group m) {
        int id = 0;
        for (int i = 0; m.getChild(i) != null; i++) {
            // Only the selected item is drawn at full alpha, so counting full-alpha children finds
            // it; a second match turns the result into -1.
            if (m.getChild(i).getAlphaFactor() == 1) {
                id = id == 0 ? m.getChild(i).getUserID() : -1;
            }
        }
        return id;
    }

    void throwBall() {
        // Pressing at y 300 and dragging down to 440 pulls the ball back, and letting go throws.
        // The wait ends once the ball has left its start depth AZ0.
        g.touch(MotionEvent.ACTION_DOWN, 400, 300);
        g.touch(MotionEvent.ACTION_MOVE, 400, 440);
        g.touch(MotionEvent.ACTION_UP, 400, 440);
        Game.waitFor(() -> a.m_ball.m_lp.m_z != App.AZ0);
    }

    boolean upright(int pin) {
        PhOb p = a.m_pin[pin - 1];
        // A pin counts as standing only while enabled and while its cap direction's y is above
        // PINUP, so leaning or fallen pins count as down.
        return !p.m_disabled && p.m_cap.m_direction.m_y > App.PINUP;
    }

    /**
     * Reads a private field by reflection. An AssertionError fails the test when the field is
     * missing.
     */
    static Object field(Object o, Class<?> c, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Quads of a sprite mesh: sprite, x, y, right edge; read until two readings agree. */
    List<int[]> quads(Node n) {
        // The game thread may rewrite the vertex buffer between reads, so reading is repeated
        // until two readings in a row are equal.
        List<int[]> q = read(n);
        for (List<int[]> b = read(n); !Arrays.deepEquals(q.toArray(), b.toArray()); b = read(n)) {
            q = b;
        }
        return q;
    }

    List<int[]> read(Node n) {
        VertexBuffer vb = ((Mesh) n).getVertexBuffer();
        // Each quad has four vertices of three shorts and two texture shorts. Vertex v + 2
        // supplies the quad's far u (index v * 2 + 4) and its right edge x (index v * 3 + 6).
        short[] p = vb.m_verts.m_short;
        short[] uv = ((VertexArray) field(vb, VertexBuffer.class, "m_tcoords")).m_short;
        int[] t = a.m_sprites.m_xywh;
        List<int[]> r = new ArrayList<>();
        // A quad whose first vertex is all zero ends the used part of the buffer.
        for (int v = 0; v < vb.m_verts.getVertexCount() && (p[v * 3] | p[v * 3 + 1] | p[v * 3 + 2]) != 0; v += 4) {
            for (int d = 0; d < t.length / 4; d++) {
                // A quad is matched to the sprite in m_xywh (x, y, w, h per sprite) whose x, y and
                // width equal its texture u, v and u span.
                if (t[d * 4] == uv[v * 2] && t[d * 4 + 1] == uv[v * 2 + 1] && t[d * 4 + 2] == uv[v * 2 + 4] - uv[v * 2]) {
                    r.add(new int[] {d, p[v * 3], p[v * 3 + 1], p[v * 3 + 6]});
                    break;
                }
            }
        }
        return r;
    }

    String text(Node n) {
        StringBuilder sb = new StringBuilder();
        // Sprites below 93 are read as characters, sprite d standing for the character d + 32, so
        // sprite 0 is a space.
        quads(n).stream().filter(q -> q[0] < 93).forEach(q -> sb.append((char) (q[0] + 32)));
        return sb.toString();
    }

    boolean shows(Node n, int sprite) {
        return quads(n).stream().anyMatch(q -> q[0] == sprite);
    }

    /** Centre pixel of the opponent's picture shown, or of picture name. */
    int pixel(String name) {
        // With a null name it reads the picture the opponent quad shows now; otherwise it loads
        // the named picture. Comparing centre pixels tells which picture is shown.
        Bitmap b = (Bitmap) field(name == null ? a.m_opt.m_image : X.xLoadImage(name), Object3D.class, "m_impl");
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    float[] diffuse() {
        // Cloned so that the colour can be compared later, after the setting has changed the
        // material.
        return ((float[]) field(a.m_ballm.getAppearance(0).getMaterial(), Material.class, "m_diffuse")).clone();
    }

    // ---- the jobs ----

    @Test
    public void continueGoesOnWhereItWas() {
        start();
        float x = a.m_ball.m_lp.m_x;
        // The tap near the top-left corner opens the menu, which should fade through partial alpha
        // to full alpha with Continue ('C') selected.
        tap(20, 20);
        Game.waitFor(() -> top() instanceof Group);
        Group m = (Group) top();
        Game.waitFor(() -> m.getAlphaFactor() > 0 && m.getAlphaFactor() < 1);
        Game.waitFor(() -> m.getAlphaFactor() == 1);
        Game.waitFor(() -> selected(m) == 'C');
        // A tap at x 780 is beside the buttons at button 3's height, and it leaves no item
        // selected.
        tap(780, buttonY(6, 3));
        Game.waitFor(() -> selected(m) == 0);
        g.press(KeyEvent.KEYCODE_DPAD_DOWN);
        Game.waitFor(() -> selected(m) == 'S');
        g.press(KeyEvent.KEYCODE_DPAD_UP);
        Game.waitFor(() -> selected(m) == 'C');
        // Pressed on Settings, dragged off and let go beside the buttons: nothing is chosen.
        g.touch(MotionEvent.ACTION_DOWN, 400, buttonY(6, 2));
        Game.drained();
        Game.waitFor(() -> selected(m) == 'S');
        g.touch(MotionEvent.ACTION_MOVE, 780, buttonY(6, 2));
        g.touch(MotionEvent.ACTION_UP, 780, buttonY(6, 2));
        Game.drained();
        Game.waitFor(() -> selected(m) == 'S');
        g.press(KeyEvent.KEYCODE_DPAD_UP);
        g.press(KeyEvent.KEYCODE_DPAD_CENTER);
        // Centre on Continue closes the menu with a fade-out. The ball must then be exactly where
        // it was and still answer the left key.
        Game.waitFor(() -> m.getAlphaFactor() < 1);
        Game.waitFor(() -> top() != m);
        // Again from the back key, closed by a tap on Continue.
        Group m2 = openMenu(KeyEvent.KEYCODE_BACK);
        tap(400, buttonY(6, 1));
        Game.waitFor(() -> top() != m2);
        Xvector b = a.m_ball.m_lp;
        assertTrue(b.m_x == x && b.m_z == App.AZ0);
        g.hold(KeyEvent.KEYCODE_DPAD_LEFT, () -> b.m_x < x);
    }

    @Test
    public void newGameAgainstAnOpponent() throws Exception {
        // Opponent -1 with frame 4, throw 1 and pins 1 and 2 down, so the menu must bring back a
        // fresh, full game.
        prefs(-1, 4, 1, new int[] {1, 2}, 5, 4, 5, 4, 5, 4, 5, 4, 2);
        start();
        assertFalse(a.pinUp(1));
        Group m = openMenu(KeyEvent.KEYCODE_MENU);
        g.press(KeyEvent.KEYCODE_N);
        Group ng = menu(m);
        Game.waitFor(() -> selected(ng) == 'S');
        assertFalse(a.m_opq.m_mesh.isRenderingEnabled());
        // Moving down from 'S' shows the opponent quad with picture 0. One more step down shows
        // picture OPICN, and two steps up hide it again.
        g.press(KeyEvent.KEYCODE_DPAD_DOWN);
        Game.waitFor(() -> a.m_opq.m_mesh.isRenderingEnabled());
        assertEquals(pixel(App.m_opic[0]), pixel(null));
        g.press(KeyEvent.KEYCODE_DPAD_DOWN);
        Game.waitFor(() -> pixel(null) == pixel(App.m_opic[App.OPICN]));
        g.press(KeyEvent.KEYCODE_DPAD_UP);
        g.press(KeyEvent.KEYCODE_DPAD_UP);
        Game.waitFor(() -> !a.m_opq.m_mesh.isRenderingEnabled());
        // L picks opponent 0. The game then resets, so the checks wait for m_reset to clear and
        // for the aim before reading the frame, the pins and the cleared slots.
        g.press(KeyEvent.KEYCODE_L);
        Game.waitFor(() -> a.m_op == 0 && top() != ng);
        Game.waitFor(() -> !a.m_reset);
        g.waitAim();
        assertEquals(0, a.m_frame);
        assertEquals(0, a.m_throw);
        assertFalse(a.m_robot);
        for (int i = 1; i <= App.PINN; i++) {
            assertTrue(upright(i));
        }
        for (int i = App.SCOREOFF; i < App.SCORETOPOFF; i++) {
            assertEquals(-1, a.m_prefs[i]);
        }
    }

    @Test
    public void robotTakesItsFrameAfterThePlayers() throws Exception {
        // Against opponent 0 with the player on the second throw of frame 0 after 3 pins, so the
        // player's throw ends the frame and the robot's turn follows.
        prefs(0, 0, 1, new int[] {1, 2, 3}, 3);
        start();
        throwBall();
        Game.waitFor(() -> a.m_robot);
        assertEquals(0, a.m_frame);
        Game.waitFor(() -> a.m_opq.m_mesh.isRenderingEnabled());
        int n = a.m_prefs[App.SCOREOFF] + a.m_prefs[App.SCOREOFF + 1];
        // The mood is taken from the player's frame total n: 10 gives 1, more than 3 gives 0, and
        // otherwise 4. For example, 3 + 7 = 10 gives mood 1, 3 + 2 = 5 gives 0 and 3 + 0 gives 4.
        // Either picture set may be used, so mood and mood + 5 are both accepted.
        int mood = n == 10 ? 1 : n > 3 ? 0 : 4;
        assertTrue(pixel(null) == pixel(App.m_opic[mood]) || pixel(null) == pixel(App.m_opic[mood + 5]));
        // The robot's slots begin SCOREN after the player's, and the wait ends once its first
        // throw is recorded.
        int r = App.SCOREOFF + App.SCOREN;
        Game.waitFor(() -> a.m_prefs[r] != -1);
        // Both rows of the card are scored.
        Game.waitFor(() -> a.m_score1 == a.m_prefs[r] && a.m_score1 > 0);
        assertEquals(n, a.m_score0);
    }

    @Test
    public void undoForgetsTheThrow() {
        start();
        throwBall();
        // The wait holds until the first slot is filled, so that Undo has a throw to forget.
        Game.waitFor(() -> a.m_prefs[App.SCOREOFF] > 0);
        assertEquals("Undo", text(item(openMenu(KeyEvent.KEYCODE_MENU), 'U')));
        g.press(KeyEvent.KEYCODE_U);
        g.waitAim();
        assertEquals(-1, a.m_prefs[App.SCOREOFF]);
        assertEquals(0, a.m_throw);
        for (int i = 1; i <= App.PINN; i++) {
            assertTrue(upright(i));
        }
    }

    @Test
    public void settings() {
        sounds();
        start();
        Group m = openMenu(KeyEvent.KEYCODE_MENU);
        g.press(KeyEvent.KEYCODE_S);
        Group s = menu(m);
        // Buttons, top down: sound, music, colour, weight, continue.
        assertEquals("Sound: on ", text(item(s, 'S')));
        tap(400, buttonY(5, 0));
        Game.waitFor(() -> text(item(s, 'S')).equals("Sound: off"));
        assertTrue(X.xSoundOff);
        tap(400, buttonY(5, 1));
        Game.waitFor(() -> text(item(s, 'M')).equals("Music: off"));
        assertTrue(X.xMusicOff);
        // A tap beside the buttons gives the music button's click time to finish. With sound off
        // for that tap, no click sound has been created yet.
        tap(780, 240); // read after the music button's turn ended, which played no click
        assertNull(sound("click"));
        tap(400, buttonY(5, 0));
        Game.waitFor(() -> sound("click") != null && sound("click").m_playing);
        assertEquals("Sound: on ", text(item(s, 'S')));
        float[] blue = diffuse();
        assertEquals("Color: blue", text(item(s, 'B')));
        for (String c : new String[] {"black", "red", "green", "blue"}) {
            // A second of main-looper time passes and the previous click stops, so each colour tap
            // must start the click again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Game.waitFor(() -> !sound("click").m_playing);
            tap(400, buttonY(5, 2));
            Game.waitFor(() -> sound("click").m_playing);
            assertEquals("Color: " + c, text(item(s, 'B')));
            // The four colours cycle, so only the final tap, back to blue, gives back the first
            // diffuse colour.
            assertEquals(c.equals("blue"), Arrays.equals(blue, diffuse()));
        }
        tap(400, buttonY(5, 3));
        tap(400, buttonY(5, 3));
        Game.waitFor(() -> text(item(s, 'W')).equals("Weight: 12"));
        float r = a.m_ball.m_radius;
        // Two taps raise the weight to 12. The ball's inertia m_0 must equal 2/5 m r squared,
        // giving a mass of 12 * LBS.
        assertEquals(12 * App.LBS, a.m_ball.m_ib.m_0 * 5 / (2 * r * r), 1e-4);
        // A letter key relabels its own button, not the selected one.
        g.press(KeyEvent.KEYCODE_DPAD_DOWN);
        Game.waitFor(() -> selected(s) == 'C');
        g.press(KeyEvent.KEYCODE_W);
        Game.waitFor(() -> text(item(s, 'W')).equals("Weight: 13"));
        assertEquals("Continue", text(item(s, 'C')));
        tap(400, buttonY(5, 4));
        Game.waitFor(() -> top() != s);
        g.waitAim();
        Xsound music = sound("ambient_alley_loop");
        assertTrue(music == null || !music.m_playing);
        // The music flag is static and outlives the game, so it is turned back on for later tests.
        X.xMusicOff = false;
    }

    @Test
    public void help() throws Exception {
        start();
        Node aim = top();
        Group m = openMenu(KeyEvent.KEYCODE_MENU);
        g.press(KeyEvent.KEYCODE_H);
        Node h = box(aim);
        String file;
        try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.help)) {
            // Whitespace is dropped from both the file and the page, because the box lays text out
            // in its own lines.
            file = new String(in.readAllBytes()).replaceAll("\\s", "");
        }
        String page = text(h);
        assertTrue(file.startsWith(page.replace(" ", "")));
        int[] box = quads(h).get(0);
        // The first quad is the box background, sprite 95. No other quad reaches past its right
        // edge.
        assertEquals(95, box[0]);
        assertTrue(quads(h).stream().allMatch(q -> q[3] <= box[3]));
        // At the top, sprite 97 is shown and sprite 96 is not. A drag upward scrolls down, and
        // both are then shown. At the end sprite 97 goes, and back at the top sprite 96 goes.
        assertTrue(shows(h, 97));
        assertFalse(shows(h, 96));
        g.touch(MotionEvent.ACTION_DOWN, 300, 300);
        g.touch(MotionEvent.ACTION_MOVE, 300, 200);
        g.touch(MotionEvent.ACTION_UP, 300, 200);
        Game.waitFor(() -> shows(h, 96));
        assertTrue(shows(h, 97));
        // A touch held near the bottom edge of the arrows' column scrolls to the end, near the top back.
        int x = (800 + box[3] - box[1]) / 2 - 16;
        g.touch(MotionEvent.ACTION_DOWN, x, 440);
        Game.waitFor(() -> !shows(h, 97));
        g.touch(MotionEvent.ACTION_UP, x, 440);
        g.touch(MotionEvent.ACTION_DOWN, x, 40);
        Game.waitFor(() -> !shows(h, 96) && text(h).equals(page));
        g.touch(MotionEvent.ACTION_UP, x, 40);
        // Keys held do the same.
        g.hold(KeyEvent.KEYCODE_DPAD_DOWN, () -> !shows(h, 97));
        assertTrue(shows(h, 96));
        // Held on past either end, a drag the other way scrolls at once.
        g.hold(KeyEvent.KEYCODE_DPAD_DOWN, () -> { Game.sleep(500); return true; });
        g.touch(MotionEvent.ACTION_DOWN, 300, 200);
        g.touch(MotionEvent.ACTION_MOVE, 300, 300);
        g.touch(MotionEvent.ACTION_UP, 300, 300);
        Game.waitFor(() -> shows(h, 97));
        g.hold(KeyEvent.KEYCODE_DPAD_UP, () -> !shows(h, 96) && text(h).equals(page));
        g.hold(KeyEvent.KEYCODE_DPAD_UP, () -> { Game.sleep(500); return true; });
        g.touch(MotionEvent.ACTION_DOWN, 300, 300);
        g.touch(MotionEvent.ACTION_MOVE, 300, 200);
        g.touch(MotionEvent.ACTION_UP, 300, 200);
        Game.waitFor(() -> shows(h, 96));
        g.press(KeyEvent.KEYCODE_BACK);
        Game.waitFor(() -> top() != h && top() != m);
        g.waitAim();
    }

    @Test
    public void about() {
        start();
        Node aim = top();
        openMenu(KeyEvent.KEYCODE_MENU);
        g.press(KeyEvent.KEYCODE_A);
        Node b = box(aim);
        // The about text lies on exactly three distinct rows of y.
        assertEquals(3, quads(b).stream().filter(q -> q[0] < 93).mapToInt(q -> q[2]).distinct().count());
        // A touch and a drag leave it open: when the next drag is read, it is still fully shown.
        g.touch(MotionEvent.ACTION_DOWN, 400, 240);
        g.touch(MotionEvent.ACTION_MOVE, 420, 250);
        Game.drained();
        g.touch(MotionEvent.ACTION_MOVE, 440, 260);
        Game.drained();
        assertEquals(1, b.getAlphaFactor(), 0);
        assertEquals(b, top());
        g.press(KeyEvent.KEYCODE_X);
        Game.waitFor(() -> top() != b);
        g.waitAim();
    }

    @Test
    public void exit() throws Exception {
        sounds();
        start();
        Game.waitFor(() -> sound("ambient_alley_loop") != null && sound("ambient_alley_loop").m_playing);
        openMenu(KeyEvent.KEYCODE_MENU);
        g.press(KeyEvent.KEYCODE_E);
        // The E key saves the prefs and finishes the Activity. The file must match m_prefs byte
        // for byte, and no sound may still play.
        Game.waitFor(() -> g.m_controller.get().isFinishing());
        byte[] saved = new byte[App.SCOREPN];
        try (InputStream in = RuntimeEnvironment.getApplication().openFileInput("vegasbowling")) {
            assertEquals(App.SCOREPN, in.read(saved));
        }
        assertTrue(Arrays.equals(a.m_prefs, saved));
        for (Xsound s = Xsound.m_sounds; s != null; s = s.m_next) {
            assertFalse(s.m_filename, s.m_playing);
        }
    }

    // ---- rules ----

    @Test
    public void undoOfASecondThrowKeepsTheFirstThrowsPinsDown() throws Exception {
        // Solo, second throw of frame 0 with pins 1 to 3 down. Undo must restore exactly that
        // state, so only pins 4 to 10 stand.
        prefs(-1, 0, 1, new int[] {1, 2, 3}, 3);
        start();
        throwBall();
        Game.waitFor(() -> a.m_prefs[App.SCOREOFF + 1] > 0);
        openMenu(KeyEvent.KEYCODE_BACK);
        g.press(KeyEvent.KEYCODE_U);
        g.waitAim();
        assertEquals(3, a.m_prefs[App.SCOREOFF]);
        assertEquals(-1, a.m_prefs[App.SCOREOFF + 1]);
        assertEquals(1, a.m_throw);
        for (int i = 1; i <= App.PINN; i++) {
            assertEquals(i > 3, upright(i));
        }
    }

    @Test
    public void opponentsMood() {
        int[] mood = {-1};
        // Overrides the two-argument opShow to capture the mood that the no-argument opShow picks,
        // without drawing anything.
        App o = new App() {
            @Override
            void opShow(int op, int m) {
                mood[0] = m;
            }
        };
        o.m_prefs = new byte[App.SCOREPN];
        o.scoreInit();
        o.m_op = 2;
        o.m_frame = 2;
        // p is the player's slot pair for frame 2 and r is the robot's first slot for frame 2, so
        // r - 2 is the robot's first throw of frame 1.
        int p = App.SCOREOFF + 4, r = p + App.SCOREN;
        // {throw, player's two throws this frame, robot's first throw last frame and this frame, mood}
        int[][] cases = {{0, 4, 6, 5, -1, 1}, {0, 5, 2, 5, -1, 0}, {0, 5, 2, 10, -1, 4}, {0, 1, 2, 5, -1, 4},
            {1, 5, 2, 5, 9, 4}, {1, 5, 2, 5, 3, 1}};
        boolean[] set = new boolean[2];
        boolean[] mid = new boolean[4];
        for (int[] c : cases) {
            // The choice is random, so each case is run 40 times. The mood mod 5 must never vary,
            // and the mood divided by 5 records which picture set was used.
            for (int k = 0; k < 40; k++) {
                o.m_throw = c[0];
                o.m_prefs[p] = (byte) c[1];
                o.m_prefs[p + 1] = (byte) c[2];
                o.m_prefs[r - 2] = (byte) c[3];
                o.m_prefs[r] = (byte) c[4];
                o.opShow();
                assertEquals(c[5], mood[0] % 5);
                set[mood[0] / 5] = true;
            }
        }
        // The second set of pictures half the time; a middling first throw gives mood 2 or 3.
        o.m_prefs[r] = 5;
        for (int k = 0; k < 40; k++) {
            o.opShow();
            mid[mood[0] % 5] = true;
        }
        assertTrue(set[0] && set[1] && mid[2] && mid[3]);
    }
}
