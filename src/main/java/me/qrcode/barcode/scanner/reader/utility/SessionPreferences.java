package me.qrcode.barcode.scanner.reader.utility;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * All flags live in the private "Barcode_Session" file. Renaming the file or a key loses values
 * already stored.
 */
public class SessionPreferences {

    public Context context;
    private final String SESSION_NAME = "Barcode_Session";
    private final String KEY_HISTORY = "history";
    private final String KEY_COPY = "copy";
    private final String KEY_FOCUS = "focus";
    private final String KEY_SOUND = "sound";
    private final String KEY_URL = "url";

    public SessionPreferences(Context context) {
        this.context = context;
    }

    /**
     * Setters use commit, which writes synchronously. They need a non-null context, while getters
     * return false without one.
     */
    public void setSoundEnabled(boolean sound) {
        SharedPreferences.Editor editor =
            context.getSharedPreferences(SESSION_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(KEY_SOUND, sound);
        editor.commit();
    }

    /**
     * Never-set sound, focus, copy and history flags read as true.
     */
    public boolean isSoundEnabled() {
        if (context != null) {
            SharedPreferences preferences =
                context.getSharedPreferences(SESSION_NAME, Context.MODE_PRIVATE);
            return preferences.getBoolean(KEY_SOUND, true);
        } else {
            return false;
        }
    }

    public void setFocusEnabled(boolean focus) {
        SharedPreferences.Editor editor =
            context.getSharedPreferences(SESSION_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(KEY_FOCUS, focus);
        editor.commit();
    }

    public boolean isFocusEnabled() {
        if (context != null) {
            SharedPreferences preferences =
                context.getSharedPreferences(SESSION_NAME, Context.MODE_PRIVATE);
            return preferences.getBoolean(KEY_FOCUS, true);
        } else {
            return false;
        }
    }

    public void setCopyEnabled(boolean copy) {
        SharedPreferences.Editor editor =
            context.getSharedPreferences(SESSION_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(KEY_COPY, copy);
        editor.commit();
    }

    public boolean isCopyEnabled() {
        if (context != null) {
            SharedPreferences preferences =
                context.getSharedPreferences(SESSION_NAME, Context.MODE_PRIVATE);
            return preferences.getBoolean(KEY_COPY, true);
        } else {
            return false;
        }
    }

    public void setHistoryEnabled(boolean history) {
        SharedPreferences.Editor editor =
            context.getSharedPreferences(SESSION_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(KEY_HISTORY, history);
        editor.commit();
    }

    public boolean isHistoryEnabled() {
        if (context != null) {
            SharedPreferences preferences =
                context.getSharedPreferences(SESSION_NAME, Context.MODE_PRIVATE);
            return preferences.getBoolean(KEY_HISTORY, true);
        } else {
            return false;
        }
    }

    public void setUrlEnabled(boolean url) {
        SharedPreferences.Editor editor =
            context.getSharedPreferences(SESSION_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(KEY_URL, url);
        editor.commit();
    }

    /**
     * Unlike the other flags, url reads as false when never set.
     */
    public boolean isUrlEnabled() {
        if (context != null) {
            SharedPreferences preferences =
                context.getSharedPreferences(SESSION_NAME, Context.MODE_PRIVATE);
            return preferences.getBoolean(KEY_URL, false);
        } else {
            return false;
        }
    }
}
