/*
 * Holds at most one MediaPlayer. play releases the current player before creating the next, and
 * the completion listener releases a player once it has finished. Both paths lock on the
 * BeepPlayer, so they never release the same player twice.
 */
package me.qrcode.barcode.scanner.reader.lib;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * Plays short raw sounds, one at a time.
 */
public class BeepPlayer {
    private final Context context;
    private MediaPlayer player;

    public BeepPlayer(Context context) {
        this.context = context;
    }

    /**
     * Stops the previous sound. Nothing plays if MediaPlayer cannot open the resource.
     */
    public synchronized void play(int rawResId) {
        release();
        player = MediaPlayer.create(context, rawResId);
        if (player == null) return;
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                synchronized (BeepPlayer.this) {
                    // A finished player that play has already replaced was released at that point.
                    // This check keeps its late callback from releasing the newer player.
                    if (mp == player) release();
                }
            }
        });
        player.start();
    }

    public synchronized void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
