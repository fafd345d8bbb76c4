/*
 * Checks Xsound's channels, queueing and repeats against the Activity's MediaPlayers under
 * Robolectric, each sound lasting 100 ms. MenuTest.sounds runs before the Activity is created,
 * then sound is switched on and unpaused. end advances the main looper by one sound's length so
 * completions fire, which gives each step its timing. dispose in finally releases the players, and
 * xSoundOff is restored for other tests.
 */
package x;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import com.telbevex.vegasbowling.GameActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

import app.MenuTest;

/** Xsound's rules, with the view's MediaPlayers (each sound lasts 100 ms). */
@RunWith(app.SandboxRunner.class)
public class XsoundTest {
    /** Lets 100 ms of playing pass, so that every sound playing ends once. */
    static void end() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void channelsNextSoundAndRepeats() {
        MenuTest.sounds();
        Robolectric.buildActivity(GameActivity.class).create();
        X.xSoundOff = false;
        Xsound.m_pause = false;
        try {
            Xsound a = Xsound.play(1, "gameover_music", 1);
            assertTrue(a.m_playing);
            assertSame(a, Xsound.isPlaying(1));
            assertNull(Xsound.isPlaying(0));
            // The same file on its channel is left running.
            assertSame(a, Xsound.play(1, "gameover_music", 5));
            assertEquals(0, a.m_rpt);
            // The next sound waits for the current one, then plays 3 times.
            Xsound.playNext(1, "ambient_alley_loop", 3);
            Xsound b = MenuTest.sound("ambient_alley_loop");
            assertFalse(b.m_playing);
            // After 100 ms the first sound has played its one time and the queued one starts on
            // the channel.
            end();
            assertFalse(a.m_playing);
            assertSame(b, Xsound.isPlaying(1));
            end();
            // The queued sound started at 100 ms, so its three plays run to 400 ms; it still plays
            // at 300 and stops after the fourth end.
            end();
            assertTrue(b.m_playing);
            end();
            assertFalse(b.m_playing);
            // Another file on a channel stops the one there; other channels go on.
            Xsound r = Xsound.play(0, "ball_roll", 10);
            Xsound t = Xsound.play(1, "title_music", 1);
            MediaPlayer tp = (MediaPlayer) t.m_player.m_object;
            Xsound u = Xsound.play(1, "gameover_music", 1);
            assertFalse(t.m_playing);
            // The replaced sound is stopped and its MediaPlayer reaches the END state.
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(tp).getState());
            assertTrue(u.m_playing);
            assertSame(r, Xsound.isPlaying(0));
            // A sound played again while it plays is queued to play once more.
            Xsound.playMultiple("click");
            Xsound c = MenuTest.sound("click");
            Xsound.playMultiple("click");
            // A second request for a playing sound queues the sound behind itself, so it plays
            // once more and then stops.
            assertSame(c, c.m_playNext);
            end();
            assertTrue(c.m_playing);
            end();
            assertFalse(c.m_playing);
            // A sound queued behind one that repeats plays after the repeats.
            Xsound.play(1, "title_music", 2);
            Xsound.playNext(1, "gameover_music", 1);
            end();
            end();
            // Two plays of title take two ends, after which channel 1 holds the queued gameover
            // sound, the same instance u.
            assertSame(u, Xsound.isPlaying(1));
            X.xSoundOff = true;
            // With sound switched off play gives null rather than a sound.
            assertNull(Xsound.play(1, "title_music", 1));
        } finally {
            X.xSoundOff = false;
            Xsound.dispose();
        }
    }
}
