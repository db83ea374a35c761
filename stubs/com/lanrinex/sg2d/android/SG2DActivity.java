/*
 * Stand-in for the SG2D engine's activity (com.lanrinex.sg2d.android), which no registry serves.
 * The engine and its renderer are not rebuilt: this holds only the members StoneClient calls. It
 * shows the engine's view and, once onCreate has returned, runs the start-up chain that
 * setupInitializer builds; when the chain's last step completes, the engine runs (cApplication).
 */
package com.lanrinex.sg2d.android;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class SG2DActivity extends Activity {

    private static final String TAG = "SG2DActivity";

    /** Non-zero once the engine runs. */
    protected long cApplication = 0;

    protected GLESView glView;

    /**
     * The two engine options are taken and not used: this stand-in has no renderer.
     */
    protected void onCreate(Bundle savedInstanceState, int engineOption, boolean engineFlag) {
        super.onCreate(savedInstanceState);
        glView = new GLESView(this);
        setContentView(glView);

        // The subclass finishes its own onCreate before the chain is built and started.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                SG2DAppIniter initer = new SG2DAppIniter(SG2DActivity.this);
                setupInitializer(initer);
                initer.start();
            }
        });
    }

    /**
     * Adds the engine's own steps.
     */
    protected void setupInitializer(SG2DAppIniter initer) {
        initer.addInitializer(new SG2DAppIniter.InitTerm() {
            @Override
            public void run() {
                Log.i(TAG, "engine start-up");
                complete();
            }
        });
    }

    public void reportError(String title, String content) {
        Log.e(TAG, title + ": " + content);
    }
}
