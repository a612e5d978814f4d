/*
 * Base for interstitial helpers: subclasses load, show and report a state, and show runs the
 * caller's runnable at the moment that state picks. BEFORE_SHOW runs it before showing;
 * AFTER_SHOW, or a failed show, runs it once showIfLoaded returns; WHEN_STOPPED and WHEN_PAUSED
 * wait for the onStopped or onPaused hooks. Each of these paths calls
 * AdManager.onInterstitialFinished. A static receiver watches audio state broadcasts and, on
 * Paused while resumePending is set, keeps the current item in pendingItem.
 */
package com.E.L.I.lab.dev3939.andapps074;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {

    protected abstract void load();

    protected abstract boolean canShow(Activity activity);
    protected abstract boolean showIfLoaded(Activity activity);
    protected abstract boolean isLoaded();
    protected abstract int getState();

    private static AudioServiceReceiver receiver;
    /**
     * Runs at most once; runPendingAction clears it after running.
     */
    private Runnable pendingAction;

    boolean enabled = true;
    static boolean paused;
    static boolean resumePending;
    /**
     * Static state shared by all helpers; the receiver writes pendingItem and clears
     * resumePending.
     */
    static AudioItem pendingItem;

    static Context appContext;

    /**
     * The receiver is static, so repeat calls do nothing until unregisterReceiver clears it.
     */
    static void registerReceiver(Context ctx) {
        if (receiver == null) {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps074.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            receiver = new AudioServiceReceiver();
            ctx.registerReceiver(receiver, filter);
        }
    }

    /**
     * Unregistering a receiver not registered with ctx throws IllegalArgumentException; the field
     * is cleared anyway so registerReceiver can register again.
     */
    static void unregisterReceiver(Context ctx) {
        if (receiver != null) {
            try {
                ctx.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            receiver = null;
        }
    }

    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    /**
     * With BEFORE_SHOW, the action runs before showIfLoaded; if the show then fails, the second
     * runPendingAction finds null and does nothing, though onInterstitialFinished is called again.
     */
    public final boolean show(Activity activity, Runnable runnable) {
        pendingAction = runnable;
        if (getState() == InterstitialState.BEFORE_SHOW) {
            runPendingAction();
            AdManager.onInterstitialFinished();
        }
        boolean isShowing = showIfLoaded(activity);
        if (!isShowing || getState() == InterstitialState.AFTER_SHOW) {
            runPendingAction();
            AdManager.onInterstitialFinished();
        }
        return isShowing;
    }

    protected void onDismissed() {
    }

    /**
     * Also runs on WHEN_PAUSED, so an action that onPaused has not yet run runs here; one it
     * already ran is null by now.
     */
    protected final void onStopped() {
        if (getState() == InterstitialState.WHEN_STOPPED || getState() == InterstitialState.WHEN_PAUSED) {
            runPendingAction();
        }
        AdManager.onInterstitialFinished();
    }

    protected final void onPaused() {
        if (getState() == InterstitialState.WHEN_PAUSED) {
            runPendingAction();
        }
        AdManager.onInterstitialFinished();
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent i) {
            if (i != null) {
                String action = i.getAction();
                if ("com.E.L.I.lab.dev3939.andapps074.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = i.getStringExtra("com.E.L.I.lab.dev3939.andapps074.extra.STATE");
                    // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    // Only Paused acts; every other state is ignored.
                    switch (state) {
                        case Paused:
                            if (InterstitialHelperBase.resumePending) {
                                // Clearing resumePending means only the first Paused broadcast
                                // after it is set stores an item.
                                InterstitialHelperBase.pendingItem = i.getParcelableExtra("com.E.L.I.lab.dev3939.andapps074.extra.CURRENT_ITEM");
                                InterstitialHelperBase.resumePending = false;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
