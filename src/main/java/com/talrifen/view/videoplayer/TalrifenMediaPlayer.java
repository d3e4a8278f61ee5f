package com.talrifen.view.videoplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Video surface of TalrifenVideoView: a SurfaceView playing one URI with a MediaPlayer. States
 * are numbered as in android.widget.VideoView. The player is opened once both the URI and the
 * surface exist, and starts by itself when prepared if the target state is playing. Volume, mute,
 * loop and a seek asked for before preparing are applied when it is prepared.
 */
public class TalrifenMediaPlayer extends SurfaceView implements SurfaceHolder.Callback,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	private static final String LOG_TAG = "TalrifenMediaPlayer";

	private static final int STATE_ERROR = -1;
	private static final int STATE_IDLE = 0;
	private static final int STATE_PREPARING = 1;
	private static final int STATE_PREPARED = 2;
	private static final int STATE_PLAYING = 3;
	private static final int STATE_PAUSED = 4;
	private static final int STATE_PLAYBACK_COMPLETED = 5;

	/** The video view that owns this player. */
	public TalrifenVideoView mTalrifenVideoView;

	private long mHandle;

	private int mCurrentState = STATE_IDLE;
	private int mTargetState = STATE_IDLE;

	private Uri mUri;
	private MediaPlayer mMediaPlayer;
	private SurfaceHolder mSurfaceHolder;

	private float mVolume = 1.0f;
	private boolean mMute = false;
	private boolean mLoop = false;
	/** Position in milliseconds to seek to once prepared; 0 for none. */
	private int mSeekWhenPrepared = 0;

	public TalrifenMediaPlayer(Context context) {
		super(context);

		// The video is drawn above the main view's surface.
		setZOrderMediaOverlay(true);
		getHolder().addCallback(this);
	}

	public void setHandle(long handle) {
		mHandle = handle;
	}

	public int getCurrentState() {
		return mCurrentState;
	}

	public void setTargetState(int state) {
		mTargetState = state;
	}

	/**
	 * Releases any current player and prepares the new URI; the target state is kept.
	 */
	public void setVideoURI(Uri uri) {
		mUri = uri;
		mSeekWhenPrepared = 0;
		openVideo();
	}

	public void start() {
		if (isInPlaybackState()) {
			mMediaPlayer.start();
			mCurrentState = STATE_PLAYING;
		}
		mTargetState = STATE_PLAYING;
	}

	public void pause() {
		if (isInPlaybackState() && mMediaPlayer.isPlaying()) {
			mMediaPlayer.pause();
			mCurrentState = STATE_PAUSED;
		}
		mTargetState = STATE_PAUSED;
	}

	/**
	 * Stops and releases the player; the state becomes idle and the URI is kept.
	 */
	public void stopPlayback() {
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		mCurrentState = STATE_IDLE;
		mTargetState = STATE_IDLE;
	}

	/**
	 * Volume from 0.0 to 1.0, used for both channels while not muted.
	 */
	public void setVolume(float volume) {
		mVolume = volume;
		if (isInPlaybackState()) {
			applyVolume();
		}
	}

	public void setMute(boolean mute) {
		mMute = mute;
		if (isInPlaybackState()) {
			applyVolume();
		}
	}

	public void setLoop(boolean loop) {
		mLoop = loop;
		if (isInPlaybackState()) {
			mMediaPlayer.setLooping(loop);
		}
	}

	/**
	 * Seeks to a position in seconds, or remembers it until the player is prepared.
	 */
	public void setCurrentTime(float seconds) {
		int msec = (int) (seconds * 1000);
		if (isInPlaybackState()) {
			mMediaPlayer.seekTo(msec);
			mSeekWhenPrepared = 0;
		} else {
			mSeekWhenPrepared = msec;
		}
	}

	private boolean isInPlaybackState() {
		return mMediaPlayer != null && mCurrentState != STATE_ERROR && mCurrentState != STATE_IDLE
				&& mCurrentState != STATE_PREPARING;
	}

	private void applyVolume() {
		float volume = mMute ? 0.0f : mVolume;
		mMediaPlayer.setVolume(volume, volume);
	}

	private void openVideo() {
		if (mUri == null || mSurfaceHolder == null) {
			// Opened again from surfaceCreated.
			return;
		}

		releasePlayer(false);

		try {
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setOnPreparedListener(this);
			mMediaPlayer.setOnCompletionListener(this);
			mMediaPlayer.setOnErrorListener(this);
			mMediaPlayer.setDataSource(getContext(), mUri);
			mMediaPlayer.setDisplay(mSurfaceHolder);
			mMediaPlayer.setScreenOnWhilePlaying(true);
			mMediaPlayer.prepareAsync();
			mCurrentState = STATE_PREPARING;
		} catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
			Log.e(LOG_TAG, "Unable to open " + mUri, e);
			mCurrentState = STATE_ERROR;
			mTargetState = STATE_ERROR;
		}
	}

	private void releasePlayer(boolean clearTargetState) {
		if (mMediaPlayer != null) {
			mMediaPlayer.reset();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		mCurrentState = STATE_IDLE;
		if (clearTargetState) {
			mTargetState = STATE_IDLE;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mCurrentState = STATE_PREPARED;

		applyVolume();
		mMediaPlayer.setLooping(mLoop);
		if (mSeekWhenPrepared != 0) {
			mMediaPlayer.seekTo(mSeekWhenPrepared);
			mSeekWhenPrepared = 0;
		}

		if (mTargetState == STATE_PLAYING) {
			start();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		mCurrentState = STATE_PLAYBACK_COMPLETED;
		mTargetState = STATE_PLAYBACK_COMPLETED;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e(LOG_TAG, "Error: " + what + "," + extra);
		mCurrentState = STATE_ERROR;
		mTargetState = STATE_ERROR;
		return true;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mSurfaceHolder = holder;
		openVideo();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	/**
	 * The player needs the surface, so it is released with it; the state becomes idle.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mSurfaceHolder = null;
		releasePlayer(true);
	}
}
