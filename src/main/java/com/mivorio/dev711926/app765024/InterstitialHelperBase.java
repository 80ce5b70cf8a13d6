/*
 * Base for interstitial ad helpers in which show() stores a caller's action and runs it at most
 * once: either at once when no ad is displayed, or later from onShowFailed or onShowFinished. Each
 * of those paths ends by calling AdManager.onInterstitialFinished. Subclasses report the ad state
 * and readiness. Separately, static fields shared by all helpers hold the current audio item,
 * which a single broadcast receiver fills in after a Paused state change when awaitingCurrentItem
 * is set.
 */
package com.mivorio.dev711926.app765024;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    static Context appContext;
    boolean isEnabled = true;
    private Runnable pendingAction = null;

    /**
     * Registers at most one shared receiver; calling again while one is registered does nothing.
     */
    static void registerStateReceiver(Context context) {
        if (stateReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev711926.app765024.broadcast.STATE_CHANGED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            context.registerReceiver(stateReceiver, intentFilter);
        }
    }

    /**
     * IllegalArgumentException, raised when the receiver is not registered with this context, is
     * only logged, and the field is cleared either way so a later register call can install a new
     * receiver.
     */
    static void unregisterStateReceiver(Context context) {
        if (stateReceiver != null) {
            try {
                context.unregisterReceiver(stateReceiver);
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            }
            stateReceiver = null;
        }
    }

    static boolean awaitingCurrentItem;
    static AudioItem currentItem;
    static boolean stateInitialized;
    private static AudioServiceReceiver stateReceiver;

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            String action = intent.getAction();
            if ("com.mivorio.dev711926.app765024.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev711926.app765024.extra.STATE");
                // The state extra must name a PlayerState constant. Only Paused is acted on, and
                // only once per request, because clearing awaitingCurrentItem stops later pauses
                // from replacing currentItem.
                switch (AudioService.PlayerState.valueOf(state)) {
                    case Paused:
                        if (awaitingCurrentItem) {
                            currentItem = intent.getParcelableExtra("com.mivorio.dev711926.app765024.extra.CURRENT_ITEM");
                            awaitingCurrentItem = false;
                        }
                        break;
                }
            }
        }
    }

    /**
     * Clearing the action after it runs keeps a later callback from running it a second time.
     */
    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    /**
     * When the state is IDLE, the action runs at once and false is returned. Otherwise isReadyFor
     * decides: if it returns false, or the state is LOADING, the action runs now. A LOADING state
     * therefore runs the action even when true is returned. In the remaining case the action waits
     * for onShowFailed or onShowFinished.
     */
    public final boolean show(Activity context, Runnable pendingAction) {
        this.pendingAction = pendingAction;
        if (getState() == AdState.IDLE) {
            runPendingAction();
            AdManager.onInterstitialFinished();
            return false;
        }
        boolean shown = isReadyFor(context);
        if (!shown || getState() == AdState.LOADING) {
            // Run the pending action now if the ad was not shown.
            runPendingAction();
            AdManager.onInterstitialFinished();
        }
        return shown;
    }

    /**
     * The action runs only if the state is still SHOWING, but AdManager is notified every time.
     */
    protected final void onShowFailed() {
        if (getState() == AdState.SHOWING) {
            runPendingAction();
        }
        AdManager.onInterstitialFinished();
    }

    protected final void onShowFinished() {
        if (getState() == AdState.LOADED || getState() == AdState.SHOWING) {
            runPendingAction();
        }
        AdManager.onInterstitialFinished();
    }

    protected void onDismissed() {
    }

    protected abstract void load();

    protected abstract int getState();

    protected abstract boolean isAvailable(Activity context);

    protected abstract boolean isLoaded();

    protected abstract boolean isReadyFor(Activity context);
}
