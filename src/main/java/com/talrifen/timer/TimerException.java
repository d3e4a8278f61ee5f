/*
 * Checked exception that wraps a failure raised while TimerManager queues a timer.
 */
package com.talrifen.timer;

public class TimerException extends Exception {
	private static final long serialVersionUID = 7723434833918231288L;

	public TimerException(Throwable e) {
		super(e);
	}
}
