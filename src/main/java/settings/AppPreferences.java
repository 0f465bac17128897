/*
 * Reads and writes the app's launch count, rated flag, player name and its sound, swipe and haptic
 * switches in one private SharedPreferences file. One shared instance, tied to the application
 * context, serves every caller. Each setter writes with apply, which updates the in-memory values
 * at once and saves to disk later, so a getter called right after a setter already returns the new
 * value.
 */
package settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's persistent settings and counters, kept in its SharedPreferences. A getter returns its
 * default until its value is first set.
 */
public class AppPreferences {
    private static final String FILE_NAME = "app_preferences";
    private static final String LAUNCH_COUNT = "launch_count";
    private static final String RATED = "rated";
    private static final String PLAYER_NAME = "player_name";
    private static final String SOUND_ENABLED = "sound_enabled";
    private static final String SWIPE_ENABLED = "swipe_enabled";
    private static final String HAPTIC_ENABLED = "haptic_enabled";

    /**
     * Shared by all callers; replaced only when getInstance is handed a different application
     * context.
     */
    private static AppPreferences instance;

    /**
     * Always the application context, never an activity, so the instance cannot hold on to a
     * destroyed activity and can be compared by identity.
     */
    private final Context context;
    private final SharedPreferences preferences;

    private AppPreferences(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * One instance for the application: a new one only when the application itself is new.
     */
    public static synchronized AppPreferences getInstance(Context context) {
        Context applicationContext = context.getApplicationContext();
        // The identity check means a new Application, as each Robolectric test creates, gets a
        // fresh instance instead of one bound to the old context.
        if (instance == null || instance.context != applicationContext) {
            instance = new AppPreferences(applicationContext);
        }
        return instance;
    }

    public int getLaunchCount() {
        return preferences.getInt(LAUNCH_COUNT, 0);
    }

    /**
     * Adds one to the stored count, starting from 0 when nothing is stored, so the first call
     * stores 1.
     */
    public void incrementLaunchCount() {
        preferences.edit().putInt(LAUNCH_COUNT, getLaunchCount() + 1).apply();
    }

    public boolean isRated() {
        return preferences.getBoolean(RATED, false);
    }

    public void setRated(boolean rated) {
        preferences.edit().putBoolean(RATED, rated).apply();
    }

    /**
     * The caller's default comes back only while no name has been stored.
     */
    public String getPlayerName(String defaultValue) {
        return preferences.getString(PLAYER_NAME, defaultValue);
    }

    public void setPlayerName(String playerName) {
        preferences.edit().putString(PLAYER_NAME, playerName).apply();
    }

    public boolean isSoundEnabled(boolean defaultValue) {
        return preferences.getBoolean(SOUND_ENABLED, defaultValue);
    }

    public void setSoundEnabled(boolean enabled) {
        preferences.edit().putBoolean(SOUND_ENABLED, enabled).apply();
    }

    public boolean isSwipeEnabled(boolean defaultValue) {
        return preferences.getBoolean(SWIPE_ENABLED, defaultValue);
    }

    public void setSwipeEnabled(boolean enabled) {
        preferences.edit().putBoolean(SWIPE_ENABLED, enabled).apply();
    }

    public boolean isHapticEnabled(boolean defaultValue) {
        return preferences.getBoolean(HAPTIC_ENABLED, defaultValue);
    }

    public void setHapticEnabled(boolean enabled) {
        preferences.edit().putBoolean(HAPTIC_ENABLED, enabled).apply();
    }
}
