/*
 * Keeps a static reference to the running Application and its FirebaseAnalytics, both set in
 * onCreate. Before onCreate runs, getInstance returns null.
 */
package me.qrcode.barcode.scanner.reader.utility;

import android.app.Application;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * The app's Application; it keeps the one analytics instance that every HomeActivity logs to.
 */
public class UIApplication extends Application {

    private static UIApplication instance;

    private FirebaseAnalytics firebaseAnalytics;

    public static UIApplication getInstance() {
        return instance;
    }

    public FirebaseAnalytics getFirebaseAnalytics() {
        return firebaseAnalytics;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }
}
