/*
 * Runs timers on one dedicated looper thread named "nx-timer". execute starts that worker when it
 * is not alive, then sends the MakeTimer as a message to the worker's handler. The handler calls
 * startTimer on a ready timer and stopTimer otherwise, so timers started this way repost on the
 * worker's looper. createInstance must run before getInstance returns anything but null.
 */
package com.talrifen.timer;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class TimerManager {
	private static final int TIMER_MESSAGE = 1;

	private static TimerManager INSTANCE;

	/**
	 * Volatile so that the wait loop in startWorker sees the value the worker thread writes.
	 */
	private volatile Handler handler;

	private TimerWorker worker;

	private TimerManager() {
		startWorker();
	}

	public synchronized static TimerManager createInstance() {
		if (INSTANCE == null)
			INSTANCE = new TimerManager();
		return INSTANCE;
	}

	public synchronized static TimerManager getInstance() {
		return INSTANCE;
	}

	@SuppressLint("HandlerLeak")
	private static class TimerHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			// isReady decides the action. A MakeTimer marked not ready via SetReady(false) is
			// stopped by the same message path.
			if (msg.what == TIMER_MESSAGE) {
				MakeTimer mt = (MakeTimer) msg.obj;
				if (mt.isReady())
					mt.startTimer();
				else
					mt.stopTimer();
			}
		}
	}

	class TimerWorker extends Thread {
		public TimerWorker() {
			this.setName("nx-timer");
		}

		@Override
		public void run() {
			Looper.prepare();
			try {
				// Created after Looper.prepare so it binds to this worker's looper. Assigning it
				// ends the wait in startWorker.
				handler = new TimerHandler();

				Looper.loop();

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				Looper looper = Looper.myLooper();

				if (looper != null) {
					looper.quit();
				}
			}
		}
	}

	private synchronized void startWorker() {
		// A live worker is reused, while a dead or missing one is replaced with a new thread and
		// handler.
		if (worker != null && worker.isAlive()) {
			// already started.
			return;
		}

		// Cleared first so the wait loop below holds out for the new worker's handler instead of
		// returning on a stale one.
		handler = null;
		worker = new TimerWorker();
		worker.start();
		// execute sends to the handler right after this, so wait until the new thread has set it.
		while (handler == null)
			Thread.yield();
	}

	/**
	 * Any exception is wrapped in TimerException.
	 */
	public void execute(MakeTimer mt) throws TimerException {
		try {
			startWorker();

			// obtain takes a pooled Message aimed at the worker's handler, and sendToTarget queues
			// it for handleMessage on that thread.
			Message msg = Message.obtain(handler);
			msg.what = TIMER_MESSAGE;
			msg.obj = mt;
			msg.sendToTarget();
		} catch (Exception e) {
			throw new TimerException(e);
		}
	}
}
