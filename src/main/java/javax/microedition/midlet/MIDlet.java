/*
 * Lifecycle hooks for a midlet, plus platformRequest, which opens a URL through the linked
 * Activity.
 */
package javax.microedition.midlet;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * The app's own J2ME midlet on Android: the Activity that runs it sets m_activity.
 */
public abstract class MIDlet {
    public Activity m_activity;

    public abstract void startApp();

    public abstract void pauseApp();

    public abstract void destroyApp(boolean unconditional);

    public boolean platformRequest(String url) {
        m_activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        // Always reports false; m_activity must be set before this is called.
        return false;
    }
}
