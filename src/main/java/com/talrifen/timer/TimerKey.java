/*
 * Immutable key for a timer made of a string id and a window handle. Equality and hashing both use
 * the two values, so keys work in hash-based collections.
 */
package com.talrifen.timer;

public class TimerKey {
	private final String timer_id;
	private final long hwnd;

	public TimerKey(String timer_id, long hwnd) {
		this.timer_id = timer_id;
		this.hwnd = hwnd;
	}

	public String getTimer_id() {
		return timer_id;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only the low 32 bits of hwnd enter the hash. Handles that differ only above those bits
		// share a hash, but equals still tells them apart.
		result = prime * result + (int) hwnd;
		result = prime * result + ((timer_id == null) ? 0 : timer_id.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;

		// A null timer_id on either side makes equals return false, even when an object is
		// compared with itself.
		if (this.timer_id == null)
			return false;

		TimerKey other = (TimerKey) obj;

		if (other.timer_id == null)
			return false;

		if (hwnd == other.hwnd && this.timer_id.equals(other.timer_id))
			return true;

		return false;
	}
}
