/*
 * Turns buttons, swipes and menu choices into JSON command strings sent through the inherited
 * sendMessage, while setState switches which of the connecting, game, join, touch and swipe views
 * is visible. Joins, moves, shots and menu toggles each raise a local counter, and flushStats adds
 * those counters to Firebase nodes under alieninvaders when a game ends and on pause. The stored
 * launch count in AppPreferences gates the banner ad, the interstitial ad and the rating prompt.
 * Name, sound, swipe and haptic choices are read in onCreate and onCreateOptionsMenu and written
 * back in onPause; sendJoin, sendSoundToggle and setState(8) use the menu items, so the options
 * menu must exist before they run.
 */
package city.trapps.cc.invaders.android;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.mediarouter.app.MediaRouteButton;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.MutableData;
import com.firebase.client.Transaction;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONException;
import org.json.JSONObject;

import analytics.AnalyticsTracker;
import analytics.EventBuilder;
import logging.Logger;
import playservices.PlayServicesChecker;
import settings.AppPreferences;

public class MainActivity extends CastActivity implements View.OnClickListener, View.OnTouchListener, CastActivity.UiStateListener {

    private static final String TAG = "MainActivity";
    /**
     * Holds the player name; sendJoin replaces blank text with the device model, and onPause saves
     * whatever text is here.
     */
    private EditText playerNameField;

    // Persistent values
    private AppPreferences prefs;
    /**
     * Ends onCreate holding the GLOBAL_TRACKER, which is the tracker onOptionsItemSelected sends
     * its option events to.
     */
    private AnalyticsTracker tracker;
    private InputMethodManager inputMethodManager;
    private Button joinButton;

    /**
     * Set by onGameOver and cleared by a join click; while set, setState(4) shows the plain join
     * screen instead of the keep-bullet variant.
     */
    private boolean gameOver;

    /**
     * True only when the system vibrator service exists and reports hardware; it enables or
     * disables the vibrate menu item.
     */
    private boolean hasVibrator;
    /**
     * Loaded from preferences with a default of false, flipped by the vibrate menu item and saved
     * in onPause; it gates both key-tap feedback and the game-over vibration.
     */
    private boolean hapticEnabled;
    private Vibrator vibrator;

    /**
     * Action counts since the last committed flush. Each one is added to its own node under
     * gameDatabase, and what a flush sent is taken off only when that transaction commits, so a
     * failed write is retried on the next flush.
     */
    private int joinCount;
    private int shotCount;
    private int leftCount;
    private int rightCount;
    private int soundOnCount;
    private int soundOffCount;
    private int hapticOnCount;
    private int hapticOffCount;
    private int swipeOnCount;
    private int swipeOffCount;

    // statistics
    private Firebase gameDatabase;
    private MediaRouteButton mediaRouteButton;
    /**
     * Turns touches on adContainer into handleFling calls; it only receives events in swipe mode,
     * when setState(8) attaches this activity as the touch listener.
     */
    private GestureDetector gestureDetector;

    /**
     * Result of checkAdEligibility in onCreate; it decides both whether an interstitial is built
     * and whether showInterstitialAd schedules anything.
     */
    private boolean showInterstitial;
    /**
     * True when a fresh interstitial load is wanted: set when the ad is built and again after each
     * show, and cleared by loadInterstitialAd or after ten show checks.
     */
    private boolean interstitialPending;
    private InterstitialAd interstitialAd;
    private InterstitialAd.InterstitialLoadAdConfig interstitialLoadAdConfig;
    /**
     * Counts every delayed show check, whether or not an ad was ready; once it reaches 10, no more
     * interstitials are shown for this activity.
     */
    private int interstitialAttempts;
    /**
     * Fixed in onCreate from shouldShowAds; it gates the ad network setup, the banner and any
     * interstitial load.
     */
    private boolean adsEnabled;
    private AdView bannerAd;
    /**
     * The banner_container view, which holds the banner, receives taps and flings in swipe mode,
     * and is the fallback view for haptic feedback.
     */
    private FrameLayout adContainer;
    /**
     * Stays null until onCreateOptionsMenu assigns it; its checked state is the sound setting sent
     * with a join and saved on pause.
     */
    private MenuItem soundMenuItem;
    /**
     * Checked state picks swipe or touch controls in setState(8) and is saved in onPause.
     */
    private MenuItem swipeMenuItem;

    /**
     * Shoot order.
     */
    private void shoot() {
        // The shot is sent before it is counted; shotCount also feeds the more-than-10 threshold
        // in showRateView.
        sendShoot();
        performHaptic(null);
        shotCount++;
    }

    /**
     * Only reads the count: a stored launch count of 2 or more enables ads.
     */
    private boolean shouldShowAds() {
        return prefs.getLaunchCount() > 1;
    }

    /**
     * Raises the stored count only while it is below 2, so the count stops at 2. With a stored
     * count of 1, this raises it to 2 and returns false, then shouldShowAds reads 2 and returns
     * true, so that launch gets a banner but no interstitial; from the next launch both apply.
     */
    private boolean checkAdEligibility() {
        if (prefs.getLaunchCount() < 2) {
            prefs.incrementLaunchCount();
            return false;
        }
        return true;
    }

    /**
     * Builds a 90-pixel-high banner, places it at the top of adContainer and requests an ad; the
     * listener only logs, except on error.
     */
    private void showBannerAd() {
        Log.d(TAG, "showAds()");
        // Instantiate an AdView view
        bannerAd = new AdView(this, getString(R.string.banner_ad_placement_id), AdSize.BANNER_HEIGHT_90);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);

        adContainer.addView(bannerAd, params);
        // Set the listeners
        AdView.AdViewLoadConfig loadAdConfig = bannerAd.buildLoadAdConfig().withAdListener(new AdListener() {

            @Override
            public void onAdClicked(Ad ad) {
                Logger.debug("ad:%s", ad);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                Logger.debug("ad:%s", ad);
            }

            @Override
            public void onError(Ad ad, AdError error) {
                Logger.error("ad:%s, adError:%d - %s", ad, error.getErrorCode(), error.getErrorMessage());
                // A banner that fails to load is taken out of the container so it takes no space.
                adContainer.removeView(bannerAd);
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                Logger.debug("ad:%s", ad);
            }
        }).build();
        // Request an ad
        bannerAd.loadAd(loadAdConfig);
    }

    /**
     * Each call schedules a single check one second later; nothing is scheduled when
     * showInterstitial is false.
     */
    private void showInterstitialAd() {
        if (showInterstitial) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    try {
                        // The attempt counter rises on every check, including checks where no ad
                        // is ready, so ten game overs without a loaded ad also end the showing.
                        if (interstitialAttempts < 10) {
                            interstitialAttempts++;
                            Logger.debug("interstitialAd: %s", interstitialAd);
                            // Shows the ad only when it has finished loading and the ad network
                            // has not invalidated it; otherwise this check passes without a retry.
                            if (interstitialAd != null && interstitialAd.isAdLoaded() && !interstitialAd.isAdInvalidated()) {
                                Log.d(TAG, "Interstitial ad ok.");
                                interstitialAd.show();
                                // Marks a new load as wanted, so the next join click reloads the
                                // interstitial for a later game over.
                                interstitialPending = true;
                            }
                        } else {
                            // With the limit reached, clearing this flag stops loadInterstitialAd
                            // from requesting more ads.
                            interstitialPending = false;
                        }
                    } catch (Exception ex) {
                        Logger.exception(ex);
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    }
                }
            }, 1000);
        }
    }

    /**
     * Starts up to ten independent transactions, one for each nonzero counter, and returns without
     * waiting, so each node commits or fails on its own. The count is captured in flushed at this
     * moment: with shotCount at 12, 12 is added on the server, and if 3 more shots happen before
     * the commit, shotCount is 3 afterwards. The stored value is cast to Long, so each node is
     * expected to hold a whole number.
     */
    private void flushStats() {
        if (joinCount > 0) {
            final int flushed = joinCount;
            gameDatabase.child("joins").runTransaction(new Transaction.Handler() {
                @Override
                public Transaction.Result doTransaction(MutableData currentData) {
                    // doTransaction may run several times with fresh server data, so it adds to
                    // the value passed in rather than a cached one. A node with no value starts at
                    // the count.
                    if (currentData.getValue() != null) {
                        currentData.setValue((Long) currentData.getValue() + flushed);
                    } else {
                        currentData.setValue((long) flushed);
                    }
                    return Transaction.success(currentData); //we can also abort by calling Transaction.abort()
                }

                @Override
                public void onComplete(FirebaseError firebaseError, boolean committed, DataSnapshot currentData) {
                    // Only a committed write takes what it sent off the local count, so actions
                    // made meanwhile stay; on error or abort, the count is kept for the next flush.
                    if (committed) {
                        joinCount -= flushed;
                    }
                    //This method will be called once with the results of the transaction.
                }
            });
        }
        // Each remaining block repeats the joins pattern for its own counter and node name.
        if (shotCount > 0) {
            final int flushed = shotCount;
            gameDatabase.child("shots").runTransaction(new Transaction.Handler() {
                @Override
                public Transaction.Result doTransaction(MutableData currentData) {
                    if (currentData.getValue() != null) {
                        currentData.setValue((Long) currentData.getValue() + flushed);
                    } else {
                        currentData.setValue((long) flushed);
                    }
                    return Transaction.success(currentData); //we can also abort by calling Transaction.abort()
                }

                @Override
                public void onComplete(FirebaseError firebaseError, boolean committed, DataSnapshot currentData) {
                    if (committed) {
                        shotCount -= flushed;
                    }
                    //This method will be called once with the results of the transaction.
                }
            });
        }
        if (leftCount > 0) {
            final int flushed = leftCount;
            gameDatabase.child("lefts").runTransaction(new Transaction.Handler() {
                @Override
                public Transaction.Result doTransaction(MutableData currentData) {
                    if (currentData.getValue() != null) {
                        currentData.setValue((Long) currentData.getValue() + flushed);
                    } else {
                        currentData.setValue((long) flushed);
                    }
                    return Transaction.success(currentData); //we can also abort by calling Transaction.abort()
                }

                @Override
                public void onComplete(FirebaseError firebaseError, boolean committed, DataSnapshot currentData) {
                    if (committed) {
                        leftCount -= flushed;
                    }
                    //This method will be called once with the results of the transaction.
                }
            });
        }
        if (rightCount > 0) {
            final int flushed = rightCount;
            gameDatabase.child("rights").runTransaction(new Transaction.Handler() {
                @Override
                public Transaction.Result doTransaction(MutableData currentData) {
                    if (currentData.getValue() != null) {
                        currentData.setValue((Long) currentData.getValue() + flushed);
                    } else {
                        currentData.setValue((long) flushed);
                    }
                    return Transaction.success(currentData); //we can also abort by calling Transaction.abort()
                }

                @Override
                public void onComplete(FirebaseError firebaseError, boolean committed, DataSnapshot currentData) {
                    if (committed) {
                        rightCount -= flushed;
                    }
                    //This method will be called once with the results of the transaction.
                }
            });
        }
        if (soundOnCount > 0) {
            final int flushed = soundOnCount;
            gameDatabase.child("soundOns").runTransaction(new Transaction.Handler() {
                @Override
                public Transaction.Result doTransaction(MutableData currentData) {
                    if (currentData.getValue() != null) {
                        currentData.setValue((Long) currentData.getValue() + flushed);
                    } else {
                        currentData.setValue((long) flushed);
                    }
                    return Transaction.success(currentData); //we can also abort by calling Transaction.abort()
                }

                @Override
                public void onComplete(FirebaseError firebaseError, boolean committed, DataSnapshot currentData) {
                    if (committed) {
                        soundOnCount -= flushed;
                    }
                    //This method will be called once with the results of the transaction.
                }
            });
        }
        if (soundOffCount > 0) {
            final int flushed = soundOffCount;
            gameDatabase.child("soundOffs").runTransaction(new Transaction.Handler() {
                @Override
                public Transaction.Result doTransaction(MutableData currentData) {
                    if (currentData.getValue() != null) {
                        currentData.setValue((Long) currentData.getValue() + flushed);
                    } else {
                        currentData.setValue((long) flushed);
                    }
                    return Transaction.success(currentData); //we can also abort by calling Transaction.abort()
                }

                @Override
                public void onComplete(FirebaseError firebaseError, boolean committed, DataSnapshot currentData) {
                    if (committed) {
                        soundOffCount -= flushed;
                    }
                    //This method will be called once with the results of the transaction.
                }
            });
        }
        if (hapticOnCount > 0) {
            final int flushed = hapticOnCount;
            gameDatabase.child("hapticOns").runTransaction(new Transaction.Handler() {
                @Override
                public Transaction.Result doTransaction(MutableData currentData) {
                    if (currentData.getValue() != null) {
                        currentData.setValue((Long) currentData.getValue() + flushed);
                    } else {
                        currentData.setValue((long) flushed);
                    }
                    return Transaction.success(currentData); //we can also abort by calling Transaction.abort()
                }

                @Override
                public void onComplete(FirebaseError firebaseError, boolean committed, DataSnapshot currentData) {
                    if (committed) {
                        hapticOnCount -= flushed;
                    }
                    //This method will be called once with the results of the transaction.
                }
            });
        }
        if (hapticOffCount > 0) {
            final int flushed = hapticOffCount;
            gameDatabase.child("hapticOffs").runTransaction(new Transaction.Handler() {
                @Override
                public Transaction.Result doTransaction(MutableData currentData) {
                    if (currentData.getValue() != null) {
                        currentData.setValue((Long) currentData.getValue() + flushed);
                    } else {
                        currentData.setValue((long) flushed);
                    }
                    return Transaction.success(currentData); //we can also abort by calling Transaction.abort()
                }

                @Override
                public void onComplete(FirebaseError firebaseError, boolean committed, DataSnapshot currentData) {
                    if (committed) {
                        hapticOffCount -= flushed;
                    }
                    //This method will be called once with the results of the transaction.
                }
            });
        }
        if (swipeOnCount > 0) {
            final int flushed = swipeOnCount;
            gameDatabase.child("swipeOns").runTransaction(new Transaction.Handler() {
                @Override
                public Transaction.Result doTransaction(MutableData currentData) {
                    if (currentData.getValue() != null) {
                        currentData.setValue((Long) currentData.getValue() + flushed);
                    } else {
                        currentData.setValue((long) flushed);
                    }
                    return Transaction.success(currentData); //we can also abort by calling Transaction.abort()
                }

                @Override
                public void onComplete(FirebaseError firebaseError, boolean committed, DataSnapshot currentData) {
                    if (committed) {
                        swipeOnCount -= flushed;
                    }
                    //This method will be called once with the results of the transaction.
                }
            });
        }
        if (swipeOffCount > 0) {
            final int flushed = swipeOffCount;
            gameDatabase.child("swipeOffs").runTransaction(new Transaction.Handler() {
                @Override
                public Transaction.Result doTransaction(MutableData currentData) {
                    if (currentData.getValue() != null) {
                        currentData.setValue((Long) currentData.getValue() + flushed);
                    } else {
                        currentData.setValue((long) flushed);
                    }
                    return Transaction.success(currentData); //we can also abort by calling Transaction.abort()
                }

                @Override
                public void onComplete(FirebaseError firebaseError, boolean committed, DataSnapshot currentData) {
                    if (committed) {
                        swipeOffCount -= flushed;
                    }
                    //This method will be called once with the results of the transaction.
                }
            });
        }
    }

    /**
     * Move left order.
     */
    private void moveLeft() {
        // As with shoot, the command goes out first and the count is used only for statistics.
        sendLeft();
        performHaptic(null);
        leftCount++;
    }

    /**
     * Move right order.
     */
    private void moveRight() {
        sendRight();
        performHaptic(null);
        rightCount++;
    }

    /**
     * Clears the pending flag before loading, so repeated join clicks request only one load until
     * the next show sets it again. interstitialAd is never null here, because the flag is only set
     * where the ad was just built or had been checked.
     */
    private void loadInterstitialAd() {
        if (adsEnabled && interstitialPending) {
            interstitialPending = false;
            Log.d(TAG, "Loading interstitial ad.");
            interstitialAd.loadAd(interstitialLoadAdConfig);
        }
    }

    /**
     * Sends {"command":"JOIN","extra":{"playerId":name,"enableSounds":checked}}. A name that is
     * blank after trimming becomes the device model, and writing it back to the field lets onPause
     * save it as the player name.
     */
    private void sendJoin() {
        connectingDialog.setContent(R.string.label_joining);
        JSONObject message = new JSONObject();
        JSONObject data = new JSONObject();
        String playerName = playerNameField.getText().toString().trim();
        if ("".equals(playerName)) {
            playerName = Build.MODEL;
            playerNameField.setText(playerName);
        }
        try {
            data.put("playerId", playerName);
            data.put("enableSounds", soundMenuItem.isChecked());
            message.put("command", "JOIN");
            message.put("extra", data);
            sendMessage(message.toString());
        } catch (JSONException e) {
            // Only the put calls can throw, so on failure no join message is sent and the player
            // sees only the joining text set above.
            Log.e(TAG, "Got JSONException while trying to send message. User will not be notified.", e);
        }
    }

    /**
     * The left, right and shoot commands are fixed JSON strings with no extra data.
     */
    private void sendLeft() {
        String message = "{\"command\":\"LEFT\"}";
        sendMessage(message);
    }

    private void sendRight() {
        String message = "{\"command\":\"RIGHT\"}";
        sendMessage(message);
    }

    private void sendShoot() {
        String message = "{\"command\":\"SHOOT\"}";
        sendMessage(message);
    }

    /**
     * Called after onOptionsItemSelected flips the check, so it sends the setting just chosen.
     */
    private void sendSoundToggle() {
        String message;
        if (soundMenuItem.isChecked()) {
            message = "{\"command\":\"SOUNDON\"}";
        } else {
            message = "{\"command\":\"SOUNDOFF\"}";
        }
        sendMessage(message);
    }

    /**
     * Does nothing unless haptics are on; a null view falls back to adContainer.
     * FLAG_IGNORE_GLOBAL_SETTING makes the tap happen even when the system-wide haptic setting is
     * off.
     */
    private void performHaptic(View view) {
        if (hapticEnabled) {
            if (view == null) {
                view = adContainer;
            }
            view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
        }
    }

    /**
     * If no installed app can open the link, a short toast is shown instead of letting the
     * exception end the activity.
     */
    protected void openResourceUrl() {
        Intent openResourceUrl = new Intent(Intent.ACTION_VIEW,
                Uri.parse(getString(R.string.resource_link)));
        try {
            startActivity(openResourceUrl);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(),
                    R.string.no_application_found_to_open_resource_url,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same as openResourceUrl but for the second link, using the same failure toast.
     */
    protected void openSecondResourceUrl() {
        Intent openResourceUrl = new Intent(Intent.ACTION_VIEW,
                Uri.parse(getString(R.string.second_resource_link)));
        try {
            startActivity(openResourceUrl);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(),
                    R.string.no_application_found_to_open_resource_url,
                    Toast.LENGTH_SHORT).show();
        }
    }

    protected void showRateView() {
        // Requires: not yet rated, a launch count of at least 2 (where checkAdEligibility stops
        // raising it), and more than 10 shots counted since the last committed shot flush.
        if (!prefs.isRated() && prefs.getLaunchCount() >= 2 && shotCount > 10) {
            findViewById(R.id.rate_view).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Horizontal travel is checked first. A fling with dx = +150 and dy = -200 moves right,
     * although it is also an upward swipe. Only upward vertical flings shoot, since screen Y grows
     * downward. Travel of 100 pixels or less on both axes returns false, marking the fling as
     * unhandled.
     */
    protected boolean handleFling(float startX, float endX, float startY, float endY) {
        float diffAbsX = Math.abs(endX - startX);
        float diffAbsY = Math.abs(endY - startY);
        if (diffAbsX > 100.0f) {
            if (endX - startX > 0.0f) {
                moveRight();
                return true;
            }
            moveLeft();
            return true;
        } else if (diffAbsY > 100.0f && endY - startY < 0.0f) {
            shoot();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Each case shows exactly one of the five views and hides the other four. Only case 8 with
     * swipe checked attaches listeners to adContainer; every other case removes them, so taps and
     * flings on the banner area act only in swipe mode. The value passed in is stored as state
     * after the switch, including values that no case matches, which change no views.
     */
    @Override
    public void setState(int state) {
        switch (state) {
            case 1: {
                findViewById(R.id.connecting_view).setVisibility(View.VISIBLE);
                findViewById(R.id.game_view).setVisibility(View.GONE);
                findViewById(R.id.join_view).setVisibility(View.GONE);
                findViewById(R.id.touch_view).setVisibility(View.GONE);
                findViewById(R.id.swipe_view).setVisibility(View.GONE);
                adContainer.setOnTouchListener(null);
                adContainer.setOnClickListener(null);
                break;
            }
            case 2: {
                findViewById(R.id.connecting_view).setVisibility(View.GONE);
                findViewById(R.id.game_view).setVisibility(View.VISIBLE);
                findViewById(R.id.join_view).setVisibility(View.GONE);
                findViewById(R.id.touch_view).setVisibility(View.GONE);
                findViewById(R.id.swipe_view).setVisibility(View.GONE);
                adContainer.setOnTouchListener(null);
                adContainer.setOnClickListener(null);
                break;
            }
            case 16: {
                findViewById(R.id.connecting_view).setVisibility(View.GONE);
                findViewById(R.id.game_view).setVisibility(View.GONE);
                findViewById(R.id.join_view).setVisibility(View.VISIBLE);
                findViewById(R.id.touch_view).setVisibility(View.GONE);
                findViewById(R.id.swipe_view).setVisibility(View.GONE);
                // Brings back the name field that the join click hid, and resets the button label
                // to join.
                playerNameField.setVisibility(View.VISIBLE);
                joinButton.setText(R.string.btn_join);
                adContainer.setOnTouchListener(null);
                adContainer.setOnClickListener(null);
                break;
            }
            case 8: {
                findViewById(R.id.connecting_view).setVisibility(View.GONE);
                // In swipe mode this activity becomes adContainer's touch and click listener, so
                // flings go through gestureDetector and taps reach the banner_container case in
                // onClick, which shoots.
                if (swipeMenuItem.isChecked()) {
                    findViewById(R.id.game_view).setVisibility(View.GONE);
                    findViewById(R.id.join_view).setVisibility(View.GONE);
                    findViewById(R.id.touch_view).setVisibility(View.GONE);
                    findViewById(R.id.swipe_view).setVisibility(View.VISIBLE);
                    adContainer.setOnTouchListener(this);
                    adContainer.setOnClickListener(this);
                } else {
                    findViewById(R.id.game_view).setVisibility(View.GONE);
                    findViewById(R.id.join_view).setVisibility(View.GONE);
                    findViewById(R.id.touch_view).setVisibility(View.VISIBLE);
                    findViewById(R.id.swipe_view).setVisibility(View.GONE);
                    adContainer.setOnTouchListener(null);
                    adContainer.setOnClickListener(null);
                }
                break;
            }
            // Shows the join view with the keep-bullet label and leaves the name field as it is,
            // unless the game has already ended.
            case 4: {
                if (gameOver) {
                    // Game already over, so show the join screen
                    setState(16);
                    break;
                }
                findViewById(R.id.connecting_view).setVisibility(View.GONE);
                findViewById(R.id.game_view).setVisibility(View.GONE);
                findViewById(R.id.join_view).setVisibility(View.VISIBLE);
                findViewById(R.id.touch_view).setVisibility(View.GONE);
                findViewById(R.id.swipe_view).setVisibility(View.GONE);
                joinButton.setText(R.string.btn_keep_bullet);
                adContainer.setOnTouchListener(null);
                adContainer.setOnClickListener(null);
                break;
            }
        }
        this.state = state;
    }

    /**
     * Runs in this order: a 750 ms vibration if haptics are on, an interstitial check one second
     * later, the rate prompt, the statistics flush, then the join screen. showRateView reads
     * shotCount before flushStats starts the transactions that may later lower it.
     */
    @Override
    public void onGameOver() {
        gameOver = true;
        if (hapticEnabled) {
            vibrator.vibrate(750);
        }
        showInterstitialAd();
        showRateView();
        flushStats();
        setState(16);
    }

    /**
     * Only updates the menu check: no command is sent and no toggle is counted.
     */
    @Override
    public void setSoundEnabled(boolean soundEnabled) {
        soundMenuItem.setChecked(soundEnabled);
    }

    /**
     * A resolvable result shows the library's error dialog with request code 1; an unresolvable
     * one is only logged.
     */
    protected void checkPlayServices() {
        PlayServicesChecker apiAvailability = PlayServicesChecker.getInstance();
        int resultCode = apiAvailability.checkAvailability(this);
        if (resultCode != PlayServicesChecker.SUCCESS) {
            if (apiAvailability.isResolvable(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, 1).show();
            } else {
                Log.e(TAG, "This device is not supported by Google Play Services.");
            }
        }
    }

    /**
     * INVISIBLE rather than GONE, so the rate view keeps its space in the layout.
     */
    protected void hideRateView() {
        findViewById(R.id.rate_view).setVisibility(View.INVISIBLE);
    }

    /**
     * Tries the store app link first, then the web store page, and shows a toast only when neither
     * can be opened.
     */
    protected void openAppInMarket() {
        String appPackageName = getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe1) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id="
                                + appPackageName)));
            } catch (ActivityNotFoundException anfe2) {
                Toast.makeText(getApplicationContext(),
                        R.string.no_application_found_to_open_market,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * A join hides the name field, sends the join, which reads the name and the sound check, then
     * switches to the controls, hides the keyboard, may load an interstitial, counts the join and
     * clears gameOver. banner_container shares the shoot cases because setState(8) routes
     * swipe-mode taps here.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_join:
                playerNameField.setVisibility(View.INVISIBLE);
                sendJoin();
                setState(8);
                inputMethodManager.hideSoftInputFromWindow(playerNameField.getWindowToken(), 0);
                loadInterstitialAd();
                joinCount++;
                gameOver = false;
                break;
            case R.id.btn_cast:
                mediaRouteButton.performClick();
                return;
            case R.id.btn_source_code:
            case R.id.btn_icon_source_code:
                openResourceUrl();
                return;
            case R.id.rate_view:
                prefs.setRated(true);
                openAppInMarket();
                hideRateView();
                break;
            case R.id.banner_container:
            case R.id.btn_shoot:
            case R.id.btn_shoot_up:
            case R.id.btn_shoot_down:
                shoot();
                break;
            case R.id.btn_left:
                moveLeft();
                break;
            case R.id.btn_right:
                moveRight();
                break;
        }
    }

    /**
     * The order matters: prefs must exist before the name field is filled, Firebase needs its
     * Android context before the reference is built, and adContainer must be found before
     * showBannerAd adds to it. The cast and media route views may be missing from the layout,
     * hence the null checks. Both trackers have collection turned off, and tracker is left holding
     * the global one.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // App preferences
        prefs = AppPreferences.getInstance(getApplicationContext());
        // Statistics
        Firebase.setAndroidContext(this);
        gameDatabase = new Firebase(getString(R.string.firebase_url)).child("alieninvaders");
        // Editors
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Ad container
        adContainer = findViewById(R.id.banner_container);
        // Player
        playerNameField = findViewById(R.id.player_name_field);
        playerNameField.setText(prefs.getPlayerName(""));
        final View castContainer = findViewById(R.id.btn_cast);
        if (castContainer != null) {
            castContainer.setOnClickListener(this);
        }
        joinButton = findViewById(R.id.btn_join);
        joinButton.setOnClickListener(this);
        findViewById(R.id.btn_source_code).setOnClickListener(this);
        findViewById(R.id.btn_icon_source_code).setOnClickListener(this);
        findViewById(R.id.rate_view).setOnClickListener(this);
        findViewById(R.id.btn_shoot).setOnClickListener(this);
        findViewById(R.id.btn_shoot_down).setOnClickListener(this);
        findViewById(R.id.btn_shoot_up).setOnClickListener(this);
        findViewById(R.id.btn_left).setOnClickListener(this);
        findViewById(R.id.btn_right).setOnClickListener(this);
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return handleFling(e1.getX(), e2.getX(), e1.getY(), e2.getY());
            }
        });
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            hasVibrator = true;
        }
        // Statistics
        joinCount = 0;
        shotCount = 0;
        leftCount = 0;
        rightCount = 0;
        soundOnCount = 0;
        soundOffCount = 0;
        hapticOnCount = 0;
        hapticOffCount = 0;
        swipeOnCount = 0;
        swipeOffCount = 0;
        tracker = ((InvadersApplication) getApplication()).getTracker(InvadersApplication.TrackerType.APP_TRACKER);
        tracker.setCollectionEnabled(false);
        tracker = ((InvadersApplication) getApplication()).getTracker(InvadersApplication.TrackerType.GLOBAL_TRACKER);
        tracker.setCollectionEnabled(false);
        // Ads
        showInterstitial = checkAdEligibility();
        adsEnabled = shouldShowAds();
        if (adsEnabled) {
            AudienceNetworkAds.initialize(this);
            showBannerAd();
            if (showInterstitial) {
                // Starts pending, so the first join click loads the interstitial that a later game
                // over may show.
                interstitialPending = true;
                interstitialAd = new InterstitialAd(this, getString(R.string.interstitial_ad_placement_id));
                interstitialLoadAdConfig = interstitialAd.buildLoadAdConfig().withAdListener(new InterstitialAdListener() {
                    @Override
                    public void onInterstitialDisplayed(Ad ad) {
                        Logger.debug("%s", ad);
                    }

                    @Override
                    public void onInterstitialDismissed(Ad ad) {
                        Logger.debug("%s", ad);
                    }

                    @Override
                    public void onError(Ad ad, AdError adError) {
                        Logger.error("%s %s %s", ad, adError, adError.getErrorMessage());
                    }

                    @Override
                    public void onAdLoaded(Ad ad) {
                        Logger.debug("%s", ad);
                    }

                    @Override
                    public void onAdClicked(Ad ad) {
                        Logger.debug(" ");
                    }

                    @Override
                    public void onLoggingImpression(Ad ad) {
                        Logger.debug(" ");
                    }
                }).build();
            }
        }
        hapticEnabled = prefs.isHapticEnabled(false);
        // Media route button
        mediaRouteButton = findViewById(R.id.media_route_button);
        if(mediaRouteButton != null) {
            // mediaRouteSelector is inherited and is only applied when the layout contains the
            // button.
            mediaRouteButton.setRouteSelector(mediaRouteSelector);
        }
        checkPlayServices();
    }

    /**
     * Sound defaults to on and swipe to off when nothing is stored. Without vibrator hardware, the
     * vibrate item is disabled and retitled, but it still shows the stored haptic setting as its
     * check.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_main, menu);
        soundMenuItem = menu.findItem(R.id.menu_sound);
        soundMenuItem.setChecked(prefs.isSoundEnabled(true));
        swipeMenuItem = menu.findItem(R.id.menu_swipe);
        swipeMenuItem.setChecked(prefs.isSwipeEnabled(false));
        menu.findItem(R.id.menu_vibrate).setChecked(hapticEnabled).setEnabled(hasVibrator).setTitle(hasVibrator ? R.string.menu_vibrate : R.string.vibrate_disabled);
        return true;
    }

    /**
     * Releases any ad that was built; both are null when ads were not enabled.
     */
    @Override
    public void onDestroy() {
        if (bannerAd != null) {
            bannerAd.destroy();
        }
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        super.onDestroy();
    }

    /**
     * The hardware menu key opens the options menu and is consumed; other keys go to the base
     * class.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            openOptionsMenu();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * For menu_sound, menuItem is the same object as soundMenuItem, so setChecked with the negated
     * check flips it, and the counters record the new state. A swipe toggle while state is 8
     * re-runs setState(8) to swap the touch and swipe controls at once. After the switch, every
     * selection, including ids with no case, sends an Options event with the item's title and
     * checked state.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        Log.d(TAG, "onOptionsItemSelected(item:" + menuItem.getItemId() + ")");
        switch (menuItem.getItemId()) {
            case R.id.menu_sound:
                menuItem.setChecked(!soundMenuItem.isChecked());
                if (soundMenuItem.isChecked()) {
                    soundOnCount++;
                } else {
                    soundOffCount++;
                }
                sendSoundToggle();
                break;
            case R.id.menu_vibrate:
                hapticEnabled = !hapticEnabled;
                menuItem.setChecked(hapticEnabled);
                if (hapticEnabled) {
                    hapticOnCount++;
                } else {
                    hapticOffCount++;
                }
                break;
            case R.id.menu_source_code:
                openResourceUrl();
                break;
            case R.id.menu_swipe:
                menuItem.setChecked(!swipeMenuItem.isChecked());
                if(state == 8) {
                    setState(8);
                }
                if (swipeMenuItem.isChecked()) {
                    swipeOnCount++;
                } else {
                    swipeOffCount++;
                }
                break;
            case R.id.menu_rate:
                openSecondResourceUrl();
                break;
        }
        tracker.send(new EventBuilder()
                .setCategory("Options")
                .setAction(menuItem.getTitle().toString())
                .setLabel(String.valueOf(menuItem.isChecked()))
                .build());
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Missing menu items save sound and swipe as enabled, and a missing name field saves the
     * device model. The flush here pushes pending counts whenever the activity leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        prefs.setPlayerName(playerNameField == null ? Build.MODEL : playerNameField.getText().toString());
        prefs.setSoundEnabled(soundMenuItem == null || soundMenuItem.isChecked());
        prefs.setSwipeEnabled(swipeMenuItem == null || swipeMenuItem.isChecked());
        prefs.setHapticEnabled(hapticEnabled);
        flushStats();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Returns whether gestureDetector consumed the event, which happens only when handleFling acts
     * on a fling.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        return this.gestureDetector.onTouchEvent(motionEvent);
    }
}
