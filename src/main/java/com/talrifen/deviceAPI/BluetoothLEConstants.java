package com.talrifen.deviceAPI;

/**
 * "reason" codes of the BLE device events sent from the GATT results. They differ from the codes
 * BluetoothLE sends itself (10, 11, 12, 20, 50, 60, 70).
 */
public class BluetoothLEConstants {
	public static final int REASON_CONNECTED = 30;
	public static final int REASON_DISCONNECTED = 40;
	public static final int REASON_DISCOVER_SERVICE_FOUND = 51;
	public static final int REASON_SUBSCRIBE_VALUE_ARRAIVAL = 61;
	public static final int REASON_READ_CHARACTERISTIC_VALUE = 80;
	public static final int REASON_WRITE_CHARACTERISTIC_VALUE = 90;
}
