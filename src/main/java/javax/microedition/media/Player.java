/*
 * Each control call passes this player to the host view in X.m_sys, which keeps its own sound
 * object in m_object.
 */
package javax.microedition.media;

import x.X;

/**
 * A sound of the host: m_object is AppView's MediaPlayer.
 */
public class Player {
    public Object m_object;

    public void start() {
        X.m_sys.xAudioStart(this);
    }

    public void stop() {
        X.m_sys.xAudioStop(this);
    }

    public void close() {
        X.m_sys.xAudioClose(this);
    }

    public void removePlayerListener(PlayerListener l) {
        // Completion reaches Xsound through AppView.onCompletion.
    }
}
