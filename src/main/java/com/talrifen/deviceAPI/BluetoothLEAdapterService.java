package com.talrifen.deviceAPI;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.talrifen.util.Log;

import java.util.List;
import java.util.UUID;

/**
 * Bound service holding the GATT connection to one BLE device. GATT results are sent to the
 * activity's handler as messages: 1 connected, 2 disconnected, 3 services discovered, 4 value read
 * ("VALUE"), 5 value written ("VALUE"), 7 failure text ("TEXT"), 8 notified value ("VALUE"); every
 * bundle carries the plugin's "OBJECTID".
 */
public class BluetoothLEAdapterService extends Service {

	private static final String LOG_TAG = "BluetoothLEAdapterService";

	private static final int MSG_CONNECTED = 1;
	private static final int MSG_DISCONNECTED = 2;
	private static final int MSG_SERVICES_DISCOVERED = 3;
	private static final int MSG_READ = 4;
	private static final int MSG_WRITTEN = 5;
	private static final int MSG_TEXT = 7;
	private static final int MSG_NOTIFICATION = 8;

	/** Client Characteristic Configuration descriptor, which turns notifications on and off. */
	private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private final IBinder binder = new LocalBinder();
	private Handler activity_handler;
	private BluetoothGatt bluetooth_gatt;
	private String objectIdBLE;
	private boolean connected = false;
	private boolean tx_notification_enabled = false;

	public class LocalBinder extends Binder {
		public BluetoothLEAdapterService getService() {
			return BluetoothLEAdapterService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		if (bluetooth_gatt != null) {
			bluetooth_gatt.close();
			bluetooth_gatt = null;
		}
		return super.onUnbind(intent);
	}

	public void setActivityHandler(Handler handler) {
		this.activity_handler = handler;
	}

	public boolean isEnabledTXNotification() {
		return tx_notification_enabled;
	}

	/**
	 * objectId is the plugin object that receives the events of this connection.
	 */
	public boolean connect(String address, String objectId) {
		BluetoothAdapter adapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		BluetoothDevice device = adapter.getRemoteDevice(address);

		// A previous connection is closed so its GATT client is not left registered.
		if (bluetooth_gatt != null) {
			bluetooth_gatt.close();
		}
		this.objectIdBLE = objectId;
		bluetooth_gatt = device.connectGatt(this, false, gatt_callback);
		Log.d(LOG_TAG, "connect: " + address);
		return bluetooth_gatt != null;
	}

	public boolean isConnected() {
		return connected;
	}

	public void disconnect() {
		bluetooth_gatt.disconnect();
	}

	public void discoverServices(String objectId) {
		this.objectIdBLE = objectId;
		bluetooth_gatt.discoverServices();
	}

	public void writeCharacteristic(String service_uuid, String characteristic_uuid, byte[] value) {
		BluetoothGattCharacteristic characteristic = getCharacteristic(service_uuid, characteristic_uuid);
		characteristic.setValue(value);
		bluetooth_gatt.writeCharacteristic(characteristic);
	}

	public void readCharacteristic(String service_uuid, String characteristic_uuid) {
		bluetooth_gatt.readCharacteristic(getCharacteristic(service_uuid, characteristic_uuid));
	}

	public void enableTXNotification(String service_uuid) {
		setTXNotification(service_uuid, true);
	}

	public void disableTXNotification(String service_uuid) {
		setTXNotification(service_uuid, false);
	}

	/**
	 * Never null after connect: empty until services have been discovered.
	 */
	public List<BluetoothGattService> getSupportedGattServices() {
		return bluetooth_gatt.getServices();
	}

	private BluetoothGattCharacteristic getCharacteristic(String service_uuid, String characteristic_uuid) {
		return bluetooth_gatt.getService(UUID.fromString(service_uuid)).getCharacteristic(UUID.fromString(characteristic_uuid));
	}

	/**
	 * Uses the first characteristic of the service that can notify, and writes its client
	 * configuration descriptor.
	 */
	private void setTXNotification(String service_uuid, boolean enable) {
		BluetoothGattCharacteristic tx_characteristic = null;
		for (BluetoothGattCharacteristic characteristic : bluetooth_gatt.getService(UUID.fromString(service_uuid)).getCharacteristics()) {
			if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
				tx_characteristic = characteristic;
				break;
			}
		}

		bluetooth_gatt.setCharacteristicNotification(tx_characteristic, enable);
		BluetoothGattDescriptor descriptor = tx_characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
		descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
		bluetooth_gatt.writeDescriptor(descriptor);
		tx_notification_enabled = enable;
		Log.d(LOG_TAG, "setTXNotification: " + tx_characteristic.getUuid() + " enable=" + enable);
	}

	private void sendMessage(int what, byte[] value, String text) {
		Message msg = activity_handler.obtainMessage(what);
		Bundle bundle = new Bundle();
		bundle.putString("OBJECTID", objectIdBLE);
		if (value != null) {
			bundle.putByteArray("VALUE", value);
		}
		if (text != null) {
			bundle.putString("TEXT", text);
		}
		msg.setData(bundle);
		activity_handler.sendMessage(msg);
	}

	private final BluetoothGattCallback gatt_callback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			Log.d(LOG_TAG, "onConnectionStateChange: status=" + status + " newState=" + newState);
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				connected = true;
				sendMessage(MSG_CONNECTED, null, null);
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				connected = false;
				tx_notification_enabled = false;
				sendMessage(MSG_DISCONNECTED, null, null);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				sendMessage(MSG_SERVICES_DISCOVERED, null, null);
			} else {
				sendMessage(MSG_TEXT, null, "onServicesDiscovered failed: status=" + status);
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				sendMessage(MSG_READ, characteristic.getValue(), null);
			} else {
				sendMessage(MSG_TEXT, null, "onCharacteristicRead failed: status=" + status);
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				sendMessage(MSG_WRITTEN, characteristic.getValue(), null);
			} else {
				sendMessage(MSG_TEXT, null, "onCharacteristicWrite failed: status=" + status);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			sendMessage(MSG_NOTIFICATION, characteristic.getValue(), null);
		}
	};
}
