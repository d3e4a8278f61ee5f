package com.talrifen.deviceAPI;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import com.talrifen.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs one BLE scan at a time for a given duration, optionally filtered by a service UUID, and
 * hands the results to a {@link BluetoothLEScanResultConsumer}.
 */
public class BluetoothLEScanner {

	private static final String LOG_TAG = "BluetoothLEScanner";

	private Context mContext;
	private Handler handler = new Handler(Looper.getMainLooper());
	private BluetoothLeScanner le_scanner;
	private BluetoothLEScanResultConsumer scan_result_consumer;
	private boolean scanning = false;

	public BluetoothLEScanner(Context context) {
		this.mContext = context;
	}

	/**
	 * An empty service_uuid scans without a filter. The scan stops by itself after duration
	 * milliseconds.
	 */
	public void startScanning(BluetoothLEScanResultConsumer consumer, long duration, String service_uuid) {
		BluetoothAdapter adapter = ((BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		// The LE scanner is null while Bluetooth is off.
		if (adapter == null || !adapter.isEnabled()) {
			Log.e(LOG_TAG, "startScanning: bluetooth is not enabled");
			return;
		}
		le_scanner = adapter.getBluetoothLeScanner();
		scan_result_consumer = consumer;

		List<ScanFilter> filters = new ArrayList<ScanFilter>();
		if (!service_uuid.equals("")) {
			filters.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(service_uuid)).build());
		}
		ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();

		scanning = true;
		le_scanner.startScan(filters, settings, scan_callback);
		handler.postDelayed(stop_runnable, duration);
		Log.d(LOG_TAG, "startScanning: duration=" + duration + " service_uuid=" + service_uuid);
		scan_result_consumer.scanningStarted();
	}

	/**
	 * Called by the user or by the timer on the main looper; synchronized so only one of them
	 * reports scanningStopped.
	 */
	public synchronized void stopScanning() {
		if (!scanning) {
			return;
		}
		scanning = false;
		handler.removeCallbacks(stop_runnable);
		le_scanner.stopScan(scan_callback);
		Log.d(LOG_TAG, "stopScanning");
		scan_result_consumer.scanningStopped();
	}

	public boolean isScanning() {
		return scanning;
	}

	private Runnable stop_runnable = new Runnable() {
		@Override
		public void run() {
			stopScanning();
		}
	};

	private ScanCallback scan_callback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			scan_result_consumer.candidateBleDevice(result.getDevice(), result.getScanRecord().getBytes(), result.getRssi());
		}

		@Override
		public void onScanFailed(int errorCode) {
			// The scan still ends through the timer, which reports scanningStopped.
			Log.e(LOG_TAG, "onScanFailed: errorCode=" + errorCode);
		}
	};
}
