/*
 * Repeating timer task. Each run asks the platform thread to kick the native timer for its id and
 * window handle, then reposts itself after delay milliseconds on the Handler built in startTimer.
 * stopTimer sets delay to -1 and removes pending callbacks. The timer with id -10008 kicks once
 * and is not reposted.
 */
package com.talrifen.timer;

import android.os.Handler;

import com.talrifen.Native;
import com.talrifen.util.ThreadUtils;

public class MakeTimer implements Runnable {
	private static final String LOG_TAG = new String("MakeTimer");

	private final TimerKey tk;
	private boolean ready;
	/**
	 * Interval in milliseconds, where -1 marks a stopped timer.
	 */
	private long delay;
	private final long hwnd;

	private Handler handler;

	public MakeTimer(TimerKey tk, long delayInterval, long hwnd) {
		ready = false;
		this.tk = tk;
		this.delay = delayInterval;
		this.hwnd = hwnd;
		ready = true;
	}

	@Override
	public void run() {
		// A callback that runs after stopTimer sees -1 and returns without kicking or reposting.
		if (delay == -1)
			return;
		
		// Kick timer on platform thread
		ThreadUtils.runOnPlatformThread(new Runnable()
		{
			@Override
			public void run()
			{
				// for C++.
				Native.IntervalKickTimer(Integer.parseInt(tk.getTimer_id()), hwnd);
			}
		});
		
		// The splash timer (-10008) fires only once and is not repeated.
		if (tk.getTimer_id().equalsIgnoreCase(Integer.toString(-10008)))
			return;
		// Reposting here makes the timer repeat until stopTimer. This needs startTimer to have run
		// first, since handler is null before that.
		handler.postDelayed(this, delay);
	}

	public synchronized void startTimer() {
		// new Handler() binds to the calling thread's Looper, so every repost runs on whichever
		// thread called startTimer.
		handler = new Handler();
		handler.postDelayed(this, delay);
	}

	public synchronized void stopTimer() {
		delay = -1;
		if (handler != null)
			handler.removeCallbacks(this);
	}

	public boolean isReady() {
		return ready;
	}

	public void SetReady(boolean param) {
		ready = param;
	}
}
