package com.talrifen.deviceAPI;

import android.bluetooth.BluetoothDevice;

/**
 * Receives the results of a {@link BluetoothLEScanner} scan: every device found, and the start and
 * the end of the scan.
 */
public interface BluetoothLEScanResultConsumer {
	public abstract void candidateBleDevice(BluetoothDevice device, byte[] scanRecord, int rssi);

	public abstract void scanningStarted();

	public abstract void scanningStopped();
}
