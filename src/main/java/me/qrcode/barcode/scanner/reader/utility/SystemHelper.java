package me.qrcode.barcode.scanner.reader.utility;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.text.ClipboardManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import me.qrcode.barcode.scanner.reader.R;

public class SystemHelper {

    public Context context;

    public SystemHelper(Context context) {
        this.context = context;
    }

    /**
     * True only when an active network exists and reports connected.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo() != null
            && connectivityManager.getActiveNetworkInfo().isConnected();
    }

    /**
     * Returns false on any exception, and no toast is shown then.
     */
    public boolean copyToClipboard(String totalMessage) {
        try {
            // Below API 11 the older text-only ClipboardManager is used; both branches show the
            // same toast.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE))
                    .setText(totalMessage);
                Toast.makeText(context, context.getResources().getString(R.string.copied_lable), Toast.LENGTH_SHORT)
                    .show();
            } else {
                ClipData clip = ClipData.newPlainText("message", totalMessage);
                ((android.content.ClipboardManager) context
                    .getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(clip);
                Toast.makeText(context, context.getResources().getString(R.string.copied_lable), Toast.LENGTH_SHORT)
                    .show();
            }

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The context must be an Activity with a focused view. Otherwise the ClassCastException or
     * NullPointerException is caught and logged.
     */
    public void hideKeyboard() {
        if (context == null) {
            return;
        }
        try {
            ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(((Activity) this.context).getCurrentFocus()
                        .getWindowToken(),
                    0);
        } catch (StackOverflowError error) {
            error.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
