/*
 * Exposes Bluetooth LE scanning, connection and GATT operations to the script side and reports
 * results as device events addressed to the plugin's object id. execute puts every command behind
 * TalrifenPermissionManager. Once permission exists, either at once or later through
 * onPermissionGranted, executeBluetoothLE fetches the activity's adapter service and dispatches on
 * the "method" field of the JSON. Scanning goes through BluetoothLEScanner, which calls back into
 * this class as a BluetoothLEScanResultConsumer to report a scan's start and stop and each device
 * found. Connection, service discovery, reads, writes and notifications are passed on to the
 * adapter service. Success events all use "_onsuccess" and differ by a numeric reason.
 */
package com.talrifen.deviceAPI;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.talrifen.TalrifenActivity;
import com.talrifen.permission.TalrifenPermissionManager;
import com.talrifen.plugin.TalrifenPlugin;
import com.talrifen.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

public class BluetoothLE extends TalrifenPlugin implements BluetoothLEScanResultConsumer{

	private static final String LOG_TAG = "BluetoothLE";

	/**
	 * Holds the addresses already reported. Each scanStart command clears it, so a device is
	 * announced once per scan.
	 */
	List<String> arDeviceAddress = new ArrayList<String>();

	/**
	 * Set while the object is built, after the superclass constructor runs, so getManager() must
	 * already return a manager with an activity. executeBluetoothLE casts this context to
	 * TalrifenActivity.
	 */
	private Context mContext = getManager().getActivity();
	private BluetoothLEScanner ble_scanner;
	private BluetoothLEAdapterService bluetooth_le_adapter_service;

	private boolean ble_scanning = false;
	/**
	 * Set only by scanStop. scanningStopped reads it and clears it to choose reason 20 (stopped by
	 * the user) or 11 (scanner finished).
	 */
	private boolean ble_stoppedScannning = false;

	private int device_count;
	/**
	 * Passed to the scanner when the script gives a duration of 0 or none could be parsed.
	 */
	private static final long SCAN_TIMEOUT = 2000; // timeout for stopping scan
	private String objectIdBLE;



	public void scanStart(long duration, String service_uuid) {

		// A scanStart while a scan is running is ignored and sends no event, so the earlier scan's
		// duration and UUID filter stay in effect.
		if (!ble_scanner.isScanning()) {
			this.device_count = 0;
			startScanning(duration, service_uuid);
		}
	}

	public void scanStop() {

		if (ble_scanner.isScanning()) {
			// Set before stopScanning, so the flag is already in place whenever scanningStopped
			// runs.
			this.ble_stoppedScannning = true;
			ble_scanner.stopScanning();
			Log.d(LOG_TAG, "scanStop - stopped scanning by user");
		}
	}

	public void connect(String device_address){
		if (bluetooth_le_adapter_service != null){
			// The object id goes to the service along with the address. This method only logs the
			// boolean result and sends no event.
			if(bluetooth_le_adapter_service.connect(device_address,objectIdBLE))
				Log.v(LOG_TAG, "connectBLE: REQ connect ");
			else {
				Log.e(LOG_TAG, "connectBLE: failed to connect");
			}
		}else{
			Log.e(LOG_TAG, "connectBLE: bluetooth_le_adapter=null");
		}

	}

	public void disconnect(){
		// Disconnects only when the service reports a connection; an exception from disconnect is
		// printed and otherwise ignored.
		if(bluetooth_le_adapter_service.isConnected()) {

			try {
				bluetooth_le_adapter_service.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void writeCharacteristic(JSONObject paramObject){
		String device_address = "";
		String value = "";
		String valuetype = "";
		String service_uuid = "";
		String characteristic_uuid = "";

		// The null check only logs. A null service then makes the write call throw inside the try,
		// and the generic catch logs it.
		if(bluetooth_le_adapter_service == null)
			android.util.Log.e("talrifen " + LOG_TAG, "++ =" + bluetooth_le_adapter_service + " / resetting service_init()");

		try
		{
			JSONObject params   = paramObject.getJSONObject("params");
			service_uuid = params.getString("service_uuid");
			characteristic_uuid = params.getString("characteristic_uuid");
			value = params.getString("value");
			valuetype = params.getString("valuetype");

			byte[] valueByteArray = new byte[0];
			// Any valuetype other than "string" or "integer" keeps the empty array, so a
			// zero-length write is sent.
			if(valuetype.equals("string")){
				valueByteArray = value.getBytes("UTF-8");

			} else if (valuetype.equals("integer")) {
				// format: "count:v1,v2,..."
				StringTokenizer stValues = new StringTokenizer(value, ":,");
				// Example: "3:1,2,255" splits on ':' and ',' into "3", "1", "2", "255" and gives
				// the 3-byte array {1, 2, -1}. The cast keeps only the low 8 bits, so 256 becomes
				// 0. Fewer values than the count make nextToken throw, and the generic catch logs
				// it without writing.
				int numOfValues = Integer.parseInt(stValues.nextToken());

				valueByteArray = new byte[numOfValues];
				for (int i = 0; i < numOfValues; i++) {
					int value00 = Integer.parseInt(stValues.nextToken());
					valueByteArray[i] = (byte) value00;
				}
			}

			bluetooth_le_adapter_service.writeCharacteristic(service_uuid,characteristic_uuid,valueByteArray);

		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			android.util.Log.e("talrifen " + LOG_TAG, "Error : " + e);
		}
	}


	private void readCharacteristic(JSONObject paramObject){
		String device_address = "";
		String service_uuid = "";
		String characteristic_uuid = "";

		if(bluetooth_le_adapter_service == null)
			android.util.Log.e("talrifen " + LOG_TAG, "++ =" + bluetooth_le_adapter_service + " / resetting service_init()");

		try
		{
			JSONObject params   = paramObject.getJSONObject("params");
			service_uuid = params.getString("service_uuid");
			characteristic_uuid = params.getString("characteristic_uuid");

			// Only issues the read request; this method does nothing with any value read back.
			bluetooth_le_adapter_service.readCharacteristic(service_uuid,characteristic_uuid);

		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			android.util.Log.e("talrifen " + LOG_TAG, "Error : " + e);
		}
	}

	private void subscribe(JSONObject paramObject){
		String service_uuid = "";

		if(bluetooth_le_adapter_service == null)
			android.util.Log.e("talrifen " + LOG_TAG, "++ =" + bluetooth_le_adapter_service + " / resetting service_init()");
		try
		{
			JSONObject params   = paramObject.getJSONObject("params");
			service_uuid = params.getString("service_uuid");
			// Reason 60 is sent once enableTXNotification returns without throwing. A missing
			// service_uuid skips both the call and the event.
			bluetooth_le_adapter_service.enableTXNotification(service_uuid);

			JSONObject paramsObj = new JSONObject();
			paramsObj.put("eventid", "onsuccess");
			paramsObj.put("reason", 60);

			getApplication().sendDeviceEvent(objectIdBLE, "_onsuccess", paramsObj.toString());		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			android.util.Log.e("talrifen " + LOG_TAG, "Error : " + e);
		}
	}

	private void unsubscribe(JSONObject paramObject){
		String service_uuid = "";

		if(bluetooth_le_adapter_service == null)
			android.util.Log.e("talrifen " + LOG_TAG, "++ =" + bluetooth_le_adapter_service + " / resetting service_init()");
		try
		{
			JSONObject params   = paramObject.getJSONObject("params");
			service_uuid = params.getString("service_uuid");
			// Mirrors subscribe and reports reason 70 once disableTXNotification returns.
			bluetooth_le_adapter_service.disableTXNotification(service_uuid);

			JSONObject paramsObj = new JSONObject();
			paramsObj.put("eventid", "onsuccess");
			paramsObj.put("reason", 70);

			getApplication().sendDeviceEvent(objectIdBLE, "_onsuccess", paramsObj.toString());		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			android.util.Log.e("talrifen " + LOG_TAG, "Error : " + e);
		}
	}

	public BluetoothLE(String objectId) {
		super(objectId);
		this.objectIdBLE = objectId;
	}

	@Override
	public void init(JSONObject paramObject) {
		this.ble_scanner = new BluetoothLEScanner(mContext);
	}

	@Override
	public void release(JSONObject paramObject) {

	}

	@Override
	public void execute(String method, JSONObject paramObject) {
		TalrifenPermissionManager npm = TalrifenPermissionManager.getInstance();
		npm.setClazz(this.getClass());

		// When permission is missing, the command does not run here; onPermissionGranted later
		// passes the JSON it receives to executeBluetoothLE.
		if(!npm.hasPermissions()){
			npm.permissionrunUiThread();
		}else{
			// The method argument is not used. executeBluetoothLE reads the command name from the
			// "method" key of paramObject instead.
			executeBluetoothLE (paramObject);
		}
	}

	@Override
	public void candidateBleDevice(final BluetoothDevice device, byte[] scan_record , int rssi) {

		String devicename = device.getName();
		String deviceaddress = device.getAddress();

		// Devices with no name are skipped. The address is added before the event is built, so a
		// device is not reported again in this scan even if building its event fails.
		if(devicename != null && deviceaddress != null && !arDeviceAddress.contains(deviceaddress)) // report each device only once
		{
			arDeviceAddress.add(deviceaddress);
		try
		{
			JSONObject paramsObj = new JSONObject();
			paramsObj.put("eventid", "onscanresult");
			// Found devices use their own event name, "_onscanresult", with reason 12, rather than
			// "_onsuccess".
			paramsObj.put("reason",12);
			paramsObj.put("devicename",devicename);
			paramsObj.put("deviceaddress",deviceaddress);

			getApplication().sendDeviceEvent(objectIdBLE, "_onscanresult", paramsObj.toString());

		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		}
	}

	@Override
	public void scanningStarted() {

		try
		{
			JSONObject paramsObj = new JSONObject();
			paramsObj.put("eventid", "onsuccess");
			paramsObj.put("reason", 10);
			String paramobj = paramsObj.toString();

			getApplication().sendDeviceEvent(objectIdBLE, "_onsuccess", paramobj);
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}

		// Updates the local flag after the event is sent; scanStart and scanStop ask the scanner's
		// isScanning instead of reading this flag.
		setScanState(true);
	}

	@Override
	public void scanningStopped() {
		try
		{
			JSONObject paramsObj = new JSONObject();
			paramsObj.put("eventid", "onsuccess");

			if (this.ble_stoppedScannning) {
				paramsObj.put("reason", 20);
				this.ble_stoppedScannning = false;
				Log.d(LOG_TAG, "ble_stoppedScannning == true) // true : stopped scanning by user");
			} else {
				paramsObj.put("reason", 11);
				Log.d(LOG_TAG, "ble_stoppedScannning == true) // false : finished scanning by blescanner");
			}


			getApplication().sendDeviceEvent(objectIdBLE, "_onsuccess", paramsObj.toString());

		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}

		setScanState(false);

	}

	private void setScanState(boolean value) {
		this.ble_scanning = value;
	}

	private void startScanning(long duration, String service_uuid) {

		this.ble_scanner.startScanning(this, duration, service_uuid);

	}

	private void executeBluetoothLE(JSONObject paramObject){
		Log.d(LOG_TAG, "execute paramObject:"+paramObject.toString());
		// The service binds asynchronously, so it is fetched from the activity on every call.
		bluetooth_le_adapter_service = ((TalrifenActivity)mContext).getBluetoothLEadapterService();

		try {
		String method = paramObject.getString("method");

			if(method.equals("scanStart"))
			{
				String sDuration = "";
				String sService_uuid = "";
				long duration = 0;

				// Cleared on every scanStart command, before scanStart checks whether a scan is
				// already running.
				arDeviceAddress.clear();

				try
				{
					JSONObject params   = paramObject.getJSONObject("params");
					sService_uuid = params.getString("service_uuid");
					sDuration = params.getString("duration");
					// Parsed as an int and widened to long. If "params" or either key is missing,
					// the catch leaves duration at 0 and SCAN_TIMEOUT applies.
					duration = Integer.parseInt(sDuration);

				}
				catch(JSONException e)
				{
					e.printStackTrace();
				}

				if(duration == 0)
					duration = SCAN_TIMEOUT;

				scanStart(duration, sService_uuid);
			}
			else if(method.equals("scanStop"))
			{
				scanStop();
			}
			else if(method.equals("connect"))
			{
				String device_address = "";

				try
				{
					JSONObject params   = paramObject.getJSONObject("params");
					device_address = params.getString("device_address");
				}
				catch(JSONException e)
				{
					e.printStackTrace();
				}
				connect(device_address);
			}
			else if(method.equals("disconnect"))
			{
				disconnect();
			}else if(method.equals("discoverServices")) {

				// Reason 50 is sent as soon as discoverServices returns.
				bluetooth_le_adapter_service.discoverServices(objectIdBLE);

				try
				{
					JSONObject paramsObj = new JSONObject();
					paramsObj.put("eventid", "onsuccess");
					paramsObj.put("reason", 50);

					getApplication().sendDeviceEvent(objectIdBLE, "_onsuccess", paramsObj.toString());
				}
				catch(JSONException e)
				{
					e.printStackTrace();
				}
			}else if(method.equals("writeCharacteristic")) {
				writeCharacteristic(paramObject);
			}else if(method.equals("readCharacteristic")) {
				readCharacteristic(paramObject);
			}else if(method.equals("subscribe")) {
				subscribe(paramObject);
			}else if(method.equals("unsubscribe")) {
				unsubscribe(paramObject);
			}



		}
		catch (JSONException e){
			e.printStackTrace();
		}
	}

	@Override
	public void onPermissionGranted(JSONObject paramObject) {
		// Runs the deferred command once the permission flow grants access; the permission check
		// in execute is not repeated.
		executeBluetoothLE(paramObject);
	}

	private void play(String turn, String delay) {

	}
}
