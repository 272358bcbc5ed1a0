package me.qrcode.barcode.scanner.reader.utility;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;

import me.qrcode.barcode.scanner.reader.R;

/**
 * Raw AsyncTask: the background step only picks the first Bitmap; posting the notification and
 * playing the sound run afterwards on the UI thread.
 */
public class NotificationTask extends AsyncTask {
    String contentText;
    Context context;
    String filePath;

    /**
     * A failure building or posting the notification is logged, and the sound still plays.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    protected void notifyAndPlay(Bitmap bitmap) {
        super.onPostExecute(bitmap);
        try {
            NotificationManager notificationManager =
                (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // Tapping opens the image by its MediaStore URI. If the lookup returns null, the view
            // intent carries no data.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                context, 0,
                new Intent(Intent.ACTION_VIEW,
                    queryOrInsertImage(context, new File(filePath))), 0);
            Notification notification = new Notification.Builder(context)
                .setContentTitle(context.getResources().getString(R.string.app_name))
                .setContentText(contentText).setContentIntent(pendingIntent)
                .setSmallIcon(R.mipmap.ic_launcher).setLargeIcon(bitmap).build();
            // Auto-cancel removes the notification once tapped.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            // The fixed id 1 means each new notification replaces the previous one.
            notificationManager.notify(1, notification);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        Uri notificationSound = RingtoneManager
            .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The player is released in the completion listener, after the sound finishes, or at once
        // when it cannot play.
        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setDataSource(context, notificationSound);
            mp.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
            mp.prepare();
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    mediaPlayer.release();
                }
            });

            mp.start();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            mp.release();
        } catch (SecurityException e) {
            e.printStackTrace();
            mp.release();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            mp.release();
        } catch (IOException e) {
            e.printStackTrace();
            mp.release();
        }
    }

    public NotificationTask(Context context, String contentText, String filePath) {
        this.contentText = contentText;
        this.context = context;
        this.filePath = filePath;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // Only the first element is used; an empty params array throws
        // ArrayIndexOutOfBoundsException.
        return firstBitmap((Bitmap) params[0]);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    protected void onPostExecute(Object result) {
        notifyAndPlay((Bitmap) result);
    }

    /**
     * Matches on the _data path. An existing row gives e.g. id 42 → ".../images/media/42".
     * Otherwise a new row is inserted if the file exists, else null is returned.
     */
    public static Uri queryOrInsertImage(Context targetContext, File imageFile) {
        String filePath = imageFile.getAbsolutePath();
        Cursor cursor = targetContext.getContentResolver().query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { BaseColumns._ID },
            "_data=? ", new String[] { filePath }, null);

        if ((cursor != null) && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
            Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);
            cursor.close();
            return uri;
        }
        if (cursor != null) {
            cursor.close();
        }

        if (imageFile.exists()) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, filePath);
            return targetContext.getContentResolver().insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        return null;
    }

    protected Bitmap firstBitmap(Bitmap... bitmaps) {
        return bitmaps[0];
    }
}
