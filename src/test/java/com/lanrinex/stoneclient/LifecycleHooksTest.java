/*
 * Checks that MainActivity passes each lifecycle and system event to every handler registered for
 * it, in registration order, and that a throwing handler does not stop the ones after it. A
 * subclass registers create handlers from inside onCreate by way of getPackageManager. The main
 * test registers handlers on a running activity, then drives pause, stop, restart, resume, focus,
 * configuration, state saving, a new intent, an activity result, back and destroy. It compares a
 * single shared list of the recorded events.
 */
package com.lanrinex.stoneclient;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class LifecycleHooksTest extends Harness {

    /**
     * Static because the lambdas and the nested activity all write to it. The test clears it
     * before each phase.
     */
    private static final List<String> calls = new ArrayList<>();

    private static Runnable failing() {
        return () -> {
            throw new RuntimeException("a failing handler");
        };
    }

    private static Runnable record(String event) {
        return () -> calls.add(event);
    }

    /** Registers its handlers from within onCreate, as code that onCreate runs may. */
    public static class CreateHookedActivity extends MainActivity {
        /**
         * Ensures registration happens once, even though getPackageManager is called many times.
         */
        private boolean hooked;

        @Override
        public PackageManager getPackageManager() {
            if (!hooked) {
                try {
                    // Registered first, so the test shows that a throwing handler does not keep
                    // the next one from running.
                    registerActivityCreateHandler(state -> {
                        throw new RuntimeException("a failing handler");
                    });
                    registerActivityCreateHandler(state -> calls.add("create"));
                    hooked = true;
                } catch (NullPointerException beforeTheListIsMade) {
                    // the handler lists are made later in onCreate
                }
            }
            return super.getPackageManager();
        }
    }

    @Test
    public void eachEventReachesEveryHandlerInOrder() {
        calls.clear();
        Robolectric.buildActivity(CreateHookedActivity.class).setup();
        // Only the second create handler leaves a record; the failing one adds nothing and breaks
        // nothing.
        assertEquals(Arrays.asList("create"), calls);
        calls.clear();

        launchRunning();
        activity.registerPauseHandler(failing());
        activity.registerPauseHandler(record("pause"));
        activity.registerStopHandler(failing());
        activity.registerStopHandler(record("stop"));
        activity.registerRestartHandler(failing());
        activity.registerRestartHandler(record("restart"));
        activity.registerStartHandler(failing());
        activity.registerStartHandler(record("start"));
        activity.registerResumeHandler(failing());
        activity.registerResumeHandler(record("resume"));
        activity.registerOnBackPressedHandler(failing());
        activity.registerOnBackPressedHandler(record("back"));
        // A second recording back handler checks that every handler runs, not just the first one
        // that succeeds.
        activity.registerOnBackPressedHandler(record("back2"));
        activity.registerWindowFocusChanged(hasFocus -> calls.add("focus " + hasFocus));
        activity.registerConfigurationChanged(config -> calls.add("config " + config.orientation));
        activity.registerSaveInstanceStateHandler(state -> calls.add("save"));
        activity.registerPreNewIntentHandler(intent -> calls.add("preIntent " + intent.getAction()));
        activity.registerNewIntentHandler(intent -> {
            throw new RuntimeException("a failing handler");
        });
        activity.registerNewIntentHandler(intent -> calls.add("intent " + intent.getAction()));
        activity.registerPreActivityResultHandler((request, result, data) -> calls.add("preResult " + request));
        activity.registerActivityResultHandler((request, result, data) -> {
            throw new RuntimeException("a failing handler");
        });
        activity.registerActivityResultHandler((request, result, data) -> calls.add("result " + result));
        activity.registerDestroyHandler(failing());
        activity.registerDestroyHandler(record("destroy"));

        // restart runs onRestart and then onStart, which is why "start" follows "restart" before
        // "resume" in the expected list.
        controller.pause().stop().restart().resume();
        controller.windowFocusChanged(false);
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // ORIENTATION_LANDSCAPE is 2, so the config handler records "config 2".
        controller.configurationChange(config);
        controller.saveInstanceState(new Bundle());
        controller.newIntent(new Intent("next"));
        activity.onActivityResult(7, 3, null);
        int dialogs = ShadowDialog.getShownDialogs().size();
        activity.onBackPressed();
        // An unchanged count shows that, with back handlers registered, the quit dialog is not
        // shown.
        assertEquals("the back handlers replace the quit dialog", dialogs, ShadowDialog.getShownDialogs().size());
        // Destroy ends the process, and "destroy" still appears in the list, so the destroy
        // handlers ran before the exit.
        expectExit(() -> controller.destroy());

        // Pre handlers come before their main handlers for both intents and results. "back" comes
        // after "result" because onBackPressed is called after onActivityResult.
        assertEquals(Arrays.asList("pause", "stop", "restart", "start", "resume", "focus false",
                "config 2", "save", "preIntent next", "intent next", "preResult 7", "result 3",
                "back", "back2", "destroy"), calls);
    }
}
