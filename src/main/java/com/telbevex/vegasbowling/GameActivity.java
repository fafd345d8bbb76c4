/*
 * Ties the Android activity lifecycle to the game view: the midlet is built and linked back to
 * this activity before AppView receives it, and resume, pause and destroy are forwarded to the
 * view.
 */
package com.telbevex.vegasbowling;

import android.app.Activity;
import android.os.Bundle;

import altaria.microedition.m3g.AppView;

import x.Xmidlet;

/**
 * Starts the game: its view runs the midlet, which runs the game thread.
 */
public class GameActivity extends Activity {
    AppView m_view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Xmidlet midlet = new Xmidlet();
        // Set before anything else so platformRequest has an Activity to start from.
        midlet.m_activity = this;
        m_view = new AppView(this, midlet);
        setContentView(m_view);
    }

    @Override
    protected void onResume() {
        super.onResume();
        m_view.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        m_view.pause(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        m_view.stop();
    }
}
