/*
 * Drives App.score on a started game held paused by writing throw counts straight into both prefs
 * rows, then checks running totals, drawn marks, prompts and game over. score sets the frame and
 * throw, tips as many pins as the current slot records, clears the award and prompt, and asserts
 * that score returns that count. marks reads the card back by matching each quad's texture corner
 * to the sprite table and turning slanted strokes into '/' or 'X'. topInsert is tested alone on a
 * bare App that has only a prefs array.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import x.X;
import x.Xquads;

/**
 * score's running totals, marks, prompts and end of game, called on a started game held paused;
 * and topInsert.
 */
@RunWith(SandboxRunner.class)
public class ScoreTest {
    /**
     * X_ is the ten pins of a strike and N an empty slot, such as the second throw after a strike;
     * score also writes -1 into every slot not given.
     */
    static final int X_ = 10, N = -1;

    /**
     * The player's marks on the score card as score drew them: digits, '/' for a spare and 'X'
     * for a strike (its two slanted lines).
     */
    static String marks(App a) {
        Xquads q = a.m_scoreq;
        int[] s = a.m_sprites.m_xywh;
        StringBuilder sb = new StringBuilder();
        // Each quad is four vertices, so i steps by four; the search for d ends only if every quad
        // on the card uses a table entry.
        for (int i = 0; i < q.m_vi; i += 4) {
            int d = 0;
            while (s[d * 4] != q.m_texturec[i * 2] || s[d * 4 + 1] != q.m_texturec[i * 2 + 1]) {
                d++;
            }
            // Converts the quad's bottom-up y back to a distance from the top of the screen.
            int top = X.xScreenHeight - 1 - q.m_vertex[i * 3 + 1];
            // slant is the x step between the first two corners: zero for an upright glyph,
            // positive for an X stroke, negative for a '/'.
            int slant = q.m_vertex[(i + 1) * 3] - q.m_vertex[i * 3];
            // The throw boxes are the card's top band, 34 pixels on an 800 wide screen.
            if (top < App.MARGIN + 34 && (d < 95 || slant != 0)) {
                sb.append(slant > 0 ? 'X' : slant < 0 ? '/' : (char) (d + 32));
                // An X is drawn as two slanted quads, so the second is skipped to append one 'X'.
                i += slant > 0 ? 4 : 0;
            }
        }
        return sb.toString();
    }

    /**
     * Scores the throw at frame, throw with the pins per throw of both rows; the throw's own count
     * is knocked by tipping that many pins.
     */
    static void score(App a, boolean show, int frame, int thr, int... slots) {
        // The player's row fills the first SCOREN slots and the opponent's the next SCOREN; slots
        // past the list become -1.
        for (int i = 0; i < 2 * App.SCOREN; i++) {
            a.m_prefs[App.SCOREOFF + i] = (byte) (i < slots.length ? slots[i] : -1);
        }
        a.m_frame = frame;
        a.m_throw = thr;
        // Frame 9, throw 2 reads slot 20 of the row, the tenth frame's third throw; m_robot
        // switches to the opponent's row.
        int n = slots[(a.m_robot ? App.SCOREN : 0) + frame * 2 + thr];
        // Pins below n get an axis y of 0 and the rest 1, so exactly n read as knocked.
        for (int i = 0; i < App.PINN; i++) {
            ((x.Xvector) a.m_pin[i].m_cap.m_direction).m_y = i < n ? 0 : 1;
        }
        a.m_award = false;
        a.m_prompt.off();
        assertEquals(n, a.score(show));
    }

    @Test
    public void runningTotalsAndTenthFrame() throws Exception {
        Game g = PlayTest.start(PlayTest.prefs(0, 0));
        App a = g.m_app;
        try {
            PlayTest.freeze(g);
            // X, 7/, 9-, X, -8, 8/, -6, X, X, X81
            score(a, false, 9, 2, X_, N, 7, 3, 9, 0, X_, N, 0, 8, 8, 2, 0, 6, X_, N, X_, N, X_, 8, 1);
            assertEquals(167, a.m_score0);
            assertEquals("X7/90X088/06XXX81", marks(a));
            assertTrue(a.m_gameOver);
            // Twelve strikes
            int[] perfect = {X_, N, X_, N, X_, N, X_, N, X_, N, X_, N, X_, N, X_, N, X_, N, X_, X_, X_};
            score(a, false, 9, 2, perfect);
            assertEquals(300, a.m_score0);
            assertTrue(a.m_gameOver);
            // With only 20 slots the tenth frame holds two strikes: nine frames of 30 plus 20
            // makes 290, and a third throw is still due.
            score(a, false, 9, 1, java.util.Arrays.copyOf(perfect, 20));
            assertEquals(290, a.m_score0);
            assertFalse(a.m_gameOver);
            // Tenth frame: a spare earns a third throw, an open frame ends the game.
            int[] nine = {3, 4, 3, 4, 3, 4, 3, 4, 3, 4, 3, 4, 3, 4, 3, 4, 3, 4};
            // Nine open frames of 7 make 63, plus the spare's 10 gives 73 while its bonus is
            // unknown; the bonus 5 later makes 78.
            score(a, false, 9, 1, cat(nine, 6, 4));
            assertEquals(73, a.m_score0);
            assertFalse(a.m_gameOver);
            score(a, false, 9, 2, cat(nine, 6, 4, 5));
            assertEquals(78, a.m_score0);
            assertEquals("3434343434343434346/5", marks(a));
            assertTrue(a.m_gameOver);
            // A gutter ball after a tenth-frame strike is no spare.
            score(a, true, 9, 1, cat(nine, X_, 0));
            assertEquals("343434343434343434X0", marks(a));
            assertEquals(-1, PlayTest.prompt(a));
            // 63 plus an open 9 is 72, and no third throw is earned.
            score(a, false, 9, 1, cat(nine, 6, 3));
            assertEquals(72, a.m_score0);
            assertTrue(a.m_gameOver);
        } finally {
            g.finish();
        }
    }

    static int[] cat(int[] a, int... b) {
        int[] c = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    @Test
    public void prompts() throws Exception {
        Game g = PlayTest.start(PlayTest.prefs(0, 0));
        App a = g.m_app;
        try {
            PlayTest.freeze(g);
            score(a, true, 0, 0, X_);
            assertEquals(105, PlayTest.prompt(a));
            score(a, true, 0, 1, 4, 6);
            assertEquals(104, PlayTest.prompt(a));
            score(a, true, 0, 1, 4, 5);
            assertEquals(-1, PlayTest.prompt(a));
            // The opponent's last throw ends a game against it: won on a tie or better.
            int[] rows = new int[2 * App.SCOREN];
            java.util.Arrays.fill(rows, 4);
            rows[20] = N;
            rows[App.SCOREN + 20] = N;
            a.m_op = 0;
            a.m_robot = true;
            score(a, true, 9, 1, rows);
            assertEquals(a.m_score0, a.m_score1);
            assertTrue(a.m_gameOver);
            assertEquals(103, PlayTest.prompt(a));
            // Raising the opponent's first throw to 5 breaks the tie, changing the expected prompt
            // from 103 to 102.
            rows[App.SCOREN] = 5;
            score(a, true, 9, 1, rows);
            assertEquals(102, PlayTest.prompt(a));
        } finally {
            g.finish();
        }
    }

    @Test
    public void topInsertDropsTheOldest() {
        App a = new App();
        a.m_prefs = new byte[App.SCOREPN];
        // Fills every top entry, scores from 100 and each entry's byte cycling 0 to 3; the low
        // score 0 then leaves the first entry unchanged.
        for (int i = 0; i < App.SCORETOPN; i++) {
            a.topInsert(100 + i, i, i % 4);
        }
        a.topInsert(0, 0, 1);
        assertEquals(100, a.pwget(App.SCORETOPOFF));
        a.topInsert(300, 250, 3);
        for (int i = 0; i < App.SCORETOPN - 1; i++) {
            // Entries are SCORETN bytes apart, with a word at offset 0, another at 2 and a byte at
            // 4; after inserting 300 each has moved down one place and the newest sits last.
            int e = App.SCORETOPOFF + i * App.SCORETN;
            assertEquals(101 + i, a.pwget(e));
            assertEquals(1 + i, a.pwget(e + 2));
            assertEquals((1 + i) % 4, a.m_prefs[e + 4]);
        }
        assertEquals(300, a.pwget(90));
        assertEquals(250, a.pwget(92));
        assertEquals(3, a.m_prefs[94]);
    }
}
