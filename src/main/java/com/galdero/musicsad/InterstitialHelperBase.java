package com.galdero.musicsad;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {

  static Context appContext;
  private static InterstitialHelperBase.AudioServiceReceiver stateReceiver;
  static boolean interstitialShown;

  private Runnable pendingAction;
  static boolean awaitingPausedItem;
  static AudioItem pausedAudioItem;
  boolean interstitialEnabled = true;

  /**
   * Registers at most one receiver per process; repeat calls do nothing while one is held.
   */
  static void registerStateReceiver(Context context) {
    if (stateReceiver != null) {
      return;
    }
    IntentFilter filter = new IntentFilter("com.galdero.musicsad.broadcast.STATE_CHANGED");
    filter.addCategory(Intent.CATEGORY_DEFAULT);

    stateReceiver = new InterstitialHelperBase.AudioServiceReceiver();
    context.registerReceiver(stateReceiver, filter);
  }

  static void unregisterStateReceiver(Context context) {
    if (stateReceiver != null) {
      try {
        context.unregisterReceiver(stateReceiver);
      } catch (IllegalArgumentException e) {
        // It may have been unregistered by something else.
        e.printStackTrace();
      }
      // Cleared even when unregistering throws, so a later register call can register again.
      stateReceiver = null;
    }
  }

  public static class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

      if (intent != null && "com.galdero.musicsad.broadcast.STATE_CHANGED".equals(intent.getAction())) {
        String stateString = intent.getStringExtra("com.galdero.musicsad.extra.STATE");
        // valueOf throws if the state extra is missing or names no PlaybackState constant.
        switch (AudioService.PlaybackState.valueOf(stateString)) {
          case Paused:
            // Only the first pause after the flag is set stores its item; clearing the flag stops
            // later pauses overwriting it.
            if (awaitingPausedItem) {
              pausedAudioItem = intent.getParcelableExtra("com.galdero.musicsad.extra.CURRENT_ITEM");
              awaitingPausedItem = false;
            }
            break;
        }
      }
    }
  }

  protected abstract boolean isLoaded();

  private void runPendingAction() {
    if (pendingAction != null) {
      pendingAction.run();
      // Cleared after running, so each action runs at most once across show, onResume and onStop.
      pendingAction = null;
    }
  }

  public final boolean show(Activity activity, Runnable action) {
    // Replaces any earlier action that has not run yet.
    pendingAction = action;

    // In this mode the action runs before the ad is displayed.
    if (getState() == ActionTiming.BEFORE_DISPLAY) {
      runPendingAction();
      AdManager.onInterstitialDone();
    }

    boolean shown = displayAd(activity);

    // If nothing was shown, or the action should run right after displaying, run it now.
    // Otherwise onResume or onStop will run it.
    if (!shown || getState() == ActionTiming.AFTER_DISPLAY) {
      runPendingAction();
      AdManager.onInterstitialDone();
    }
    return shown;
  }

  protected abstract boolean canShow(Activity activity);

  /**
   * @return true if it's probable that an ad was shown
   */
  protected abstract boolean displayAd(Activity activity);

  protected void onShowStarted(Activity activity) {
  }

  /**
   * Runs the pending action if it is meant to run when the app resumes.
   */
  protected final void onResume() {
    if (getState() == ActionTiming.ON_RESUME || getState() == ActionTiming.ON_RESUME_OR_STOP) {
      runPendingAction();
    }
    // Reported in every timing mode, even when no action ran here.
    AdManager.onInterstitialDone();
  }

  /**
   * Runs the pending action if it is meant to run when the ad is stopped.
   */
  protected final void onStop() {
    if (getState() == ActionTiming.ON_RESUME_OR_STOP) {
      runPendingAction();
    }
    AdManager.onInterstitialDone();
  }

  protected abstract int getState();
}
