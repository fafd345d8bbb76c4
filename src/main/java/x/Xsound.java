package x;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * One entry and one player per filename, kept in a singly linked list.
 */
public class Xsound
        extends X
        implements PlayerListener {
    public static final boolean SPOOL = false;

//vars

    public static Xsound m_sounds;
    public static boolean m_nomix, m_pause;
    public Xsound m_next;
    public Player m_player;
    Xsound m_playNext;
    public String m_filename;
    int m_channel;
    int m_rpt;
    public boolean m_playing;

//methods

    public static void dispose() {
        Xsound p;

        // Entries are popped before stopping; listener removal errors are ignored so stop() still
        // runs.
        while ((p = m_sounds) != null) {
            m_sounds = p.m_next;
            try {
                p.m_player.removePlayerListener(p);
            } catch (Throwable t) {
            }
            p.stop();
        }
    }

    private static final Xsound findSound(String filename) {
        //allocate or find previous

        Xsound p;

        for (p = m_sounds; p != null; ) {
            if (p.m_filename.equals(filename)) {
                // stop() nulls the player, so a found entry is reloaded here.
                if (p.m_player == null) {
                    p.loadSound(filename);
                }
                return p;
            }
            p = p.m_next;
        }
        p = new Xsound();                //not found: create new entry;
        p.loadSound(filename);
        p.m_next = m_sounds;
        m_sounds = p;

        return p;
    }

    public static final Xsound isPlaying(int channel) {
        //return sound playing on channel, null if none

        Xsound p;
        for (p = m_sounds; p != null; ) {
            if ((p.m_channel == channel) && p.m_playing) {
                return p;
            }
            p = p.m_next;
        }
        return null;
    }

    private final void loadSound(String filename) {
        //create player; .ogg names are passed without extension

        try {
            String type;
            m_filename = filename;
            // e.g. "a.ogg" opens "a" as audio/ogg; any other name is opened as wav.
            if (filename.endsWith(".ogg")) {
                type = "audio/ogg";
                filename = filename.substring(0, filename.length() - 4);
            } else {
                type = "audio/x-wav";
            }
            // On failure m_player stays null and start() then does nothing.
            m_player = Manager.createPlayer(filename, type);
        } catch (Throwable t) {
        }
    }

    public static Xsound play(String filename) {
        //start one-time sound

        Xsound p;

        if (xSoundOff || m_pause) {
            return null;
        }

        p = findSound(filename);
        p.start();
        return p;
    }

    public static void playMultiple(String filename) {
        //allow multiple sounds to play

        Xsound p;

        if (xSoundOff || m_pause) {
            return;
        }

        p = findSound(filename);

        if (p.m_playing) {
            // A sound already playing queues itself to play once more when it ends; repeated calls
            // still queue one replay.
            p.m_playNext = p;
        } else {
            p.start();
        }
    }

    public static void playBackground(String filename) {
        //combine two backgrounds by not playing new if one already plays

        Xsound p;

        // With m_nomix, any sound marked playing blocks a new background.
        if (m_nomix) {
            for (p = m_sounds; p != null; p = p.m_next) {
                if (p.m_playing) {
                    return;
                }
            }
        }
        play(filename);                    //no sound active: start
    }

    public static Xsound play(int channel, String filename, int rpt) {
        //play new sound on channel

        Xsound p;

        if (xSoundOff || m_pause) {
            return null;
        }

        p = isPlaying(channel);
        if (p != null) {
            // The same file is left running, its repeat count unchanged.
            if (p.m_filename.equals(filename)) {
                return p;                //same already plays
            }
            p.stop();
        }
        p = findSound(filename);
        p.m_channel = channel;
        // rpt counts total plays: 3 means two more after the first.
        p.m_rpt = rpt - 1;

        p.start();
        return p;
    }

    public static void playNext(int channel, String filename, int rpt) {
        //play immediately or new after old ends
        //don't interrupt

        Xsound p, q;

        if (xSoundOff || m_pause) {
            return;
        }

        p = isPlaying(channel);
        if (p == null) {                //no sound plays on this channel:
            play(channel, filename, rpt);
            return;
        }

//modify rpt count if already in q

        q = findSound(filename);
        rpt--;

        // An idle sound waits behind the current one; one already playing only gets its repeat
        // count raised.
        if (!q.m_playing) {
            p.m_playNext = q;
            q.m_rpt = rpt;
            q.m_channel = channel;
        } else {
            if (q.m_rpt < rpt) {
                q.m_rpt = rpt;
            }
        }
    }

    public void playerUpdate(Player player,
                             String event,
                             Object eventData) {
        //end of loop

        if (event == PlayerListener.END_OF_MEDIA) {
            m_playing = false;

            // If another sound is still marked playing, its player is restarted and this sound's
            // repeats and follow-up are skipped.
            if (m_nomix) {                //find background if no mix backgrounds
                for (Xsound p = m_sounds; p != null; p = p.m_next) {
                    if (p.m_playing) {
                        try {
                            p.m_player.start();
                        } catch (Throwable t) {
                        }
                        return;
                    }
                }
            }
            if (m_rpt != 0) {            //looped play
                m_rpt--;
                // start() clears m_playNext, so a follow-up queued behind the repeats is kept.
                Xsound next = m_playNext;
                start();
                m_playNext = next;
            } else {
                if (m_playNext != null) {
                    m_playNext.start();
                }
            }
        }
    }

    public void start() {
        // The m_playing guard keeps a sound from restarting over itself.
        if (xSoundOff || m_pause || m_playing || (m_player == null)) {
            return;
        }
        m_playing = true;
        m_playNext = null;
        try {
            m_player.start();
        } catch (Throwable t) {
        }
    }

    public void stop() {
        //stop and release player

        if (m_player != null) {
            try {
                m_rpt = 0;
                m_playNext = null;
                m_player.stop();
                m_player.close();
                m_playing = false;
                // Clearing the player makes findSound reload it; if stop() or close() throws,
                // m_playing stays true.
                m_player = null;
            } catch (Throwable t) {
            }
        }
    }

    public static void stopAll() {
        Xsound p;

        for (p = m_sounds; p != null; ) {
            if (p.m_playing) {
                p.stop();
            }
            p = p.m_next;
        }
    }
}
