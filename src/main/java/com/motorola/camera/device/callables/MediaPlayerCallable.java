/*
 * Plays a short raw sound resource through a MediaPlayer kept in the shared camera data and
 * forwards its completion, error and info events to a MediaStatusListener. call() reuses or
 * creates the shared player, loads and prepares the resource, attaches a status wrapper, then
 * starts playback. If prepare fails, the player is released and one more attempt is made on a new
 * player. resetPlayer is package-visible; it clears or releases the shared player and also runs
 * when the player reports an error.
 */
package com.motorola.camera.device.callables;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Util;
import com.motorola.camera.device.CameraHandlerThread;
import com.motorola.camera.ui.SettingSoundPlayer;

import java.io.IOException;

public class MediaPlayerCallable extends CameraCallable<Void> {
    private static final String TAG = MediaPlayerCallable.class.getSimpleName();

    private MediaStatusListener mStatusListener;
    private int mSoundId;

    public MediaPlayerCallable(MediaStatusListener statusListener, CameraListener listener,
            Handler handler, int soundId) {
        super(null, listener, handler);
        mSoundId = soundId;
        mStatusListener = statusListener;
    }

    @NonNull
    @Override
    public CallableReturn<Void> call() {
        if (Util.DEBUG) {
            Log.d(TAG, "playing tone started");
        }

        MediaPlayer player = getMediaPlayer();

        // The shared player may still hold a data source from an earlier tone, which makes
        // setDataSource fail; releasing it and building a new player gives a second attempt from a
        // clean state.
        if (!preparePlayer(player)) {
            resetPlayer(getCameraData(), true);
            player = getMediaPlayer();
            if (!preparePlayer(player)) {
                return new CallableReturn<>(new IllegalStateException("Can't prepare player"));
            }
        }

        // The listeners are set after a successful prepare on every call, so events go to the
        // listener of the latest tone.
        setStatusListener(player);

        try {
            player.start();
        } catch (IllegalStateException exception) {
            if (Util.DEBUG) {
                Log.d(TAG, "playing tone failed: " + exception);
            }
            // Passing false resets the player but keeps it for reuse by the next call; the error
            // text is the same as for a failed prepare.
            resetPlayer(getCameraData(), false);
            return new CallableReturn<>(new IllegalStateException("Can't prepare player"));
        }
        return new CallableReturn<>((Void) null);
    }

    @Override
    public String getTag() {
        return TAG;
    }

    private MediaPlayer getMediaPlayer() {
        CameraHandlerThread.CameraData cameraData = getCameraData();
        // Created lazily and kept across calls; only resetPlayer, with release or after a failed
        // reset, clears the reference.
        if (cameraData.mPlayer == null) {
            cameraData.mPlayer = new MediaPlayer();
        }
        return cameraData.mPlayer;
    }

    private boolean preparePlayer(MediaPlayer player) {
        AssetFileDescriptor cameraSound =
                CameraApp.getInstance().getResources().openRawResourceFd(mSoundId);

        if (cameraSound == null) {
            return false;
        }

        try {
            player.setDataSource(cameraSound);
            player.setAudioAttributes(SettingSoundPlayer.getNotificationSoundAttributes());
            player.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (IllegalStateException exception) {
            if (Util.DEBUG) {
                Log.d(TAG, "prepare failed: " + exception);
            }
            return false;
        } catch (IllegalArgumentException exception) {
            if (Util.DEBUG) {
                Log.d(TAG, "prepare failed: " + exception);
            }
            return false;
        } finally {
            // The descriptor is closed both after a successful prepare and on every failure path.
            Util.closeSilently(cameraSound);
        }
        return true;
    }

    private void setStatusListener(MediaPlayer player) {
        MediaStatusWrapper wrapper = new MediaStatusWrapper(mStatusListener);
        player.setOnInfoListener(wrapper);
        player.setOnErrorListener(wrapper);
        player.setOnCompletionListener(wrapper);
    }

    static void resetPlayer(CameraHandlerThread.CameraData cameraData, boolean doRelease) {
        final MediaPlayer player = cameraData.mPlayer;
        if (player == null) {
            return;
        }
        try {
            player.reset();
            // Only the completion listener is cleared here; the info and error listeners stay
            // attached.
            player.setOnCompletionListener(null);
            if (doRelease) {
                player.release();
                cameraData.mPlayer = null;
            }
        } catch (IllegalStateException exception) {
            // When reset or release throws because the player is in the wrong state, the reference
            // is dropped, and the next getMediaPlayer call builds a new player.
            cameraData.mPlayer = null;
        }
    }

    /**
     * Turns MediaPlayer callbacks into Status values and posts them through runOnUiThread; with no
     * listener, each event is only logged.
     */
    private class MediaStatusWrapper implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
            MediaPlayer.OnInfoListener {
        private final MediaStatusListener mListener;

        public MediaStatusWrapper(MediaStatusListener listener) {
            mListener = listener;
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            if (Util.DEBUG) {
                Log.d(TAG, "playing tone completed");
            }
            if (mListener != null) {
                // Completion carries no codes, so what and extra are set to 0.
                onStatus(new MediaStatusListener.Status(
                        MediaStatusListener.Status.TYPE.COMPLETION, 0, 0));
            }
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (Util.DEBUG) {
                Log.d(TAG, "playing tone error: " + what + ", " + extra);
            }
            // The player is released before the listener hears of the error, so the next tone
            // starts with a new player.
            resetPlayer(getCameraData(), true);
            if (mListener != null) {
                onStatus(new MediaStatusListener.Status(
                        MediaStatusListener.Status.TYPE.ERROR, what, extra));
                // Under MediaPlayer's contract, returning true marks the error as handled;
                // returning false, as happens here with no listener, also makes the player call
                // onCompletion.
                return true;
            }
            return false;
        }

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            if (Util.VERBOSE) {
                Log.v(TAG, "playing tone info: " + what + ", " + extra);
            }
            if (mListener != null) {
                onStatus(new MediaStatusListener.Status(
                        MediaStatusListener.Status.TYPE.INFO, what, extra));
                return true;
            }
            return false;
        }

        private void onStatus(MediaStatusListener.Status status) {
            runOnUiThread(() -> mListener.onStatusCallback(status));
        }
    }
}
