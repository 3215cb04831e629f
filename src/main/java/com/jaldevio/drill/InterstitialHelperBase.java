package com.jaldevio.drill;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {

    boolean enabled = true;

    static Context appContext;
    static boolean playing;
    static AudioItem currentItem;
    static boolean awaitingItem;
    private static AudioServiceReceiver stateReceiver;
    private Runnable pendingAction;

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || !"com.jaldevio.drill.broadcast.STATE_CHANGED".equals(intent.getAction())) return;
            AudioService.PlaybackState state;
            try {
                state = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.jaldevio.drill.extra.STATE"));
            } catch (IllegalArgumentException | NullPointerException ex) {
                // The state extra is missing or names no PlaybackState constant.
                return;
            }
            switch (state) {
                case Paused:
                    // Only the first Paused broadcast after awaitingItem is set stores the item;
                    // later ones leave currentItem unchanged.
                    if (awaitingItem) {
                        currentItem = intent.getParcelableExtra("com.jaldevio.drill.extra.CURRENT_ITEM");
                        awaitingItem = false;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    static void registerStateReceiver(Context context) {
        // Registers at most once; repeat calls do nothing until unregisterStateReceiver clears the
        // field.
        if (stateReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jaldevio.drill.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            context.registerReceiver(stateReceiver, filter);
        }
    }

    static void unregisterStateReceiver(Context context) {
        if (stateReceiver != null) {
            try {
                // Throws IllegalArgumentException when the receiver is not registered with this
                // context.
                context.unregisterReceiver(stateReceiver);
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            }
            // Cleared even when unregistering failed, so the next register call registers a new
            // receiver.
            stateReceiver = null;
        }
    }

    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            // Cleared only after a normal run, so each stored action runs at most once across
            // show, onDismissed and onFinished.
            pendingAction = null;
        }
    }

    /** One of the DisplayState constants; decides when the pending action runs. */
    protected abstract int getState();

    protected abstract boolean canShowOn(Activity activity);

    protected abstract boolean isAvailable();

    /** Attempts to show the ad; on false the pending action runs right away. */
    protected abstract boolean tryDisplay(Activity activity);

    /** Hook for subclasses; no-op by default. */
    protected void onActivityReady(Activity activity) {}

    /**
     * Stores the action and tries to show the ad. The action runs before showing when the state
     * is NOT_LOADED, and right after showing when the ad was not shown or the state is AFTER_SHOW.
     */
    public final boolean show(Activity activity, Runnable action) {
        this.pendingAction = action;
        // Here the action runs before the display attempt, which makes the later run in this
        // method a no-op.
        if (getState() == DisplayState.NOT_LOADED) {
            runPendingAction();
            AdGate.release();
        }

        boolean shown = tryDisplay(activity);
        if (!shown || getState() == DisplayState.AFTER_SHOW) {
            runPendingAction();
            AdGate.release();
        }
        return shown;
    }

    /** Runs the pending action when the state is FULL_SCREEN_CONTENT_CALLBACK or DISPLAYING, then releases the gate. */
    protected final void onDismissed() {
        if (getState() == DisplayState.FULL_SCREEN_CONTENT_CALLBACK
                || getState() == DisplayState.DISPLAYING) {
            runPendingAction();
        }
        // The gate is released on every dismissal, even when the state skips the action.
        AdGate.release();
    }

    /** Runs the pending action only when the state is DISPLAYING, then releases the gate. */
    protected final void onFinished() {
        if (getState() == DisplayState.DISPLAYING) {
            runPendingAction();
        }
        AdGate.release();
    }
}
