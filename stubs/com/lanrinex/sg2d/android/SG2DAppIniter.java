/*
 * Stand-in for the SG2D engine's start-up chain (com.lanrinex.sg2d.android), which no registry
 * serves. Terms run in order on the UI thread, each when the one before has called complete(),
 * which may come from any thread; when the last one completes, the engine runs.
 */
package com.lanrinex.sg2d.android;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class SG2DAppIniter {

    public static abstract class InitTerm {

        private SG2DAppIniter mIniter;

        public abstract void run();

        public void complete() {
            mIniter.runNext();
        }

        public void reportError(final String title, final String content) {
            mIniter.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mIniter.mActivity.reportError(title, content);
                }
            });
        }
    }

    private final SG2DActivity mActivity;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final ArrayList<InitTerm> mTerms = new ArrayList<InitTerm>();
    private int mNext = 0;

    SG2DAppIniter(SG2DActivity activity) {
        mActivity = activity;
    }

    public void addInitializer(InitTerm term) {
        term.mIniter = this;
        mTerms.add(term);
    }

    void start() {
        runNext();
    }

    private void runNext() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mNext < mTerms.size()) {
                    mTerms.get(mNext++).run();
                } else {
                    mActivity.cApplication = 1;
                }
            }
        });
    }
}
