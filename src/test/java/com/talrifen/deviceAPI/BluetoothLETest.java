package com.talrifen.deviceAPI;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;

import com.talrifen.TalrifenActivity;
import com.talrifen.TestSupport;

import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import libtalrifen.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLETest
{
	private static final String SVC = "0000180d-0000-1000-8000-00805f9b34fb";
	private static final String OTHER_SVC = "0000180f-0000-1000-8000-00805f9b34fb";
	private static final String CHR = "00002a37-0000-1000-8000-00805f9b34fb";
	private static final String ADDRESS = "00:11:22:33:44:55";

	private TalrifenActivity activity;
	private BluetoothAdapter adapter;

	@Before
	public void setUp() throws Exception
	{
		TestSupport.reset();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
				Manifest.permission.BLUETOOTH_CONNECT);
		ActivityController<TalrifenActivity> controller = Robolectric.buildActivity(TalrifenActivity.class).create();
		activity = controller.get();
		// built while the adapter service is still binding: the plugin must take it when it is used
		assertNull(activity.getBluetoothLEadapterService());
		exec("{\"id\":\"ble1\",\"div\":\"BluetoothLE\",\"method\":\"constructor\"}");
		controller.start().postCreate(null).resume().visible().topActivityResumed(true);
		TestSupport.awaitCall("nativeLoadApplication");
		adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
	}

	private void exec(String json) throws Exception
	{
		ReflectionHelpers.callInstanceMethod(activity.getTalrifenApplication(), "execDeviceAPI",
				ClassParameter.from(String.class, json));
	}

	private void call(String method, String params) throws Exception
	{
		exec("{\"id\":\"ble1\",\"div\":\"BluetoothLE\",\"method\":\"" + method + "\",\"params\":" + params + "}");
	}

	private BluetoothDevice device(String address, String name)
	{
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		return device;
	}

	/** Plugin methods run on the plugin manager's worker thread: runs the main looper until the condition holds. */
	private static void await(BooleanSupplier condition) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
		{
			TestSupport.idle(10);
		}
		assertTrue(events().toString(), condition.getAsBoolean());
	}

	/** Waits for the engine's count-th device event and returns those from index from on. */
	private static String awaitEvents(int from, int count) throws InterruptedException
	{
		await(() -> events().size() >= count);
		assertEquals(events().toString(), count, events().size());
		return String.join("\n", events().subList(from, count));
	}

	private static List<String> events()
	{
		return Engine.calls("nativeSendDeviceEvent");
	}

	@Test
	public void scanReportsEachNamedDeviceOnceThenEnds() throws Exception
	{
		call("scanStart", "{\"service_uuid\":\"\",\"duration\":\"1000\"}");
		assertEquals("nativeSendDeviceEvent(ble1, _onsuccess, {\"eventid\":\"onsuccess\",\"reason\":10})", awaitEvents(0, 1));
		BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
		ScanCallback callback = shadowOf(scanner).getScanCallbacks().iterator().next();
		ScanRecord record = ScanRecord.parseFromBytes(new byte[] { 2, 1, 6 });
		callback.onScanResult(1, new ScanResult(device("00:11:22:33:44:01", "Heart"), record, -50, 0));
		callback.onScanResult(1, new ScanResult(device("00:11:22:33:44:02", "Scale"), record, -60, 0));
		// the same device again, and one without a name
		callback.onScanResult(1, new ScanResult(device("00:11:22:33:44:01", "Heart"), record, -50, 0));
		callback.onScanResult(1, new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:03"), record, -70, 0));
		TestSupport.idle(1100);

		assertEquals("nativeSendDeviceEvent(ble1, _onscanresult, {\"eventid\":\"onscanresult\",\"reason\":12,\"devicename\":\"Heart\",\"deviceaddress\":\"00:11:22:33:44:01\"})\n"
				+ "nativeSendDeviceEvent(ble1, _onscanresult, {\"eventid\":\"onscanresult\",\"reason\":12,\"devicename\":\"Scale\",\"deviceaddress\":\"00:11:22:33:44:02\"})\n"
				+ "nativeSendDeviceEvent(ble1, _onsuccess, {\"eventid\":\"onsuccess\",\"reason\":11})", awaitEvents(1, 4));
		assertTrue(shadowOf(scanner).getActiveScans().isEmpty());
	}

	@Test
	public void connectDiscoverReadAndSubscribeReachTheEngine() throws Exception
	{
		BluetoothDevice device = device(ADDRESS, "Heart");
		call("connect", "{\"device_address\":\"" + ADDRESS + "\"}");
		await(() -> !shadowOf(device).getBluetoothGatts().isEmpty());
		BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
		shadowOf(gatt).notifyConnection(ADDRESS);
		assertEquals("nativeSendDeviceEvent(ble1, _onsuccess, {\"eventid\":\"onsuccess\",\"reason\":" + BluetoothLEConstants.REASON_CONNECTED + "})",
				awaitEvents(0, 1));

		BluetoothGattService service = new BluetoothGattService(UUID.fromString(SVC), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic chr = new BluetoothGattCharacteristic(UUID.fromString(CHR),
				BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_READ);
		chr.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
				BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(chr);
		shadowOf(gatt).addDiscoverableService(service);
		shadowOf(gatt).addDiscoverableService(new BluetoothGattService(UUID.fromString(OTHER_SVC), BluetoothGattService.SERVICE_TYPE_PRIMARY));
		call("discoverServices", "{}");
		// reason 50 comes from the request, one 51 per service from the GATT callback: their order may vary
		String found = awaitEvents(1, 4);
		assertTrue(found, found.contains("{\"eventid\":\"onsuccess\",\"reason\":50}"));
		for (String uuid : new String[] { SVC, OTHER_SVC })
		{
			assertTrue(found, found.contains("_onsuccess, {\"eventid\":\"onsuccess\",\"reason\":" + BluetoothLEConstants.REASON_DISCOVER_SERVICE_FOUND
					+ ",\"service_uuid\":\"" + uuid.toUpperCase() + "\"}"));
		}

		chr.setValue("72 bpm");
		call("readCharacteristic", "{\"service_uuid\":\"" + SVC + "\",\"characteristic_uuid\":\"" + CHR + "\"}");
		assertEquals("nativeSendDeviceEvent(ble1, _onsuccess, {\"eventid\":\"onsuccess\",\"reason\":" + BluetoothLEConstants.REASON_READ_CHARACTERISTIC_VALUE
				+ ",\"message\":\"72 bpm\"})", awaitEvents(4, 5));
		call("writeCharacteristic", "{\"service_uuid\":\"" + SVC + "\",\"characteristic_uuid\":\"" + CHR
				+ "\",\"value\":\"3:1,2,255\",\"valuetype\":\"integer\"}");
		assertEquals("nativeSendDeviceEvent(ble1, _onsuccess, {\"eventid\":\"onsuccess\",\"reason\":" + BluetoothLEConstants.REASON_WRITE_CHARACTERISTIC_VALUE
				+ "})", awaitEvents(5, 6));
		assertArrayEquals(new byte[] { 1, 2, (byte) 255 }, shadowOf(gatt).getLatestWrittenBytes());
		call("subscribe", "{\"service_uuid\":\"" + SVC + "\"}");
		assertEquals("nativeSendDeviceEvent(ble1, _onsuccess, {\"eventid\":\"onsuccess\",\"reason\":60})", awaitEvents(6, 7));
		assertTrue(activity.isEnabledTXNotification());
		// the device notifies: the platform sets the value, then calls the callback
		chr.setValue("75 bpm");
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, chr, chr.getValue());
		assertEquals("nativeSendDeviceEvent(ble1, _onsubscriberesult, {\"eventid\":\"onsubscriberesult\",\"message\":\"75 bpm\",\"reason\":"
				+ BluetoothLEConstants.REASON_SUBSCRIBE_VALUE_ARRAIVAL + "})", awaitEvents(7, 8));
	}

	@Test
	public void firstUseAsksForThePermissionsThenRunsTheCall() throws Exception
	{
		ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
		application.denyPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
		call("scanStart", "{\"service_uuid\":\"\",\"duration\":\"500\"}");
		await(() -> shadowOf(activity).getLastRequestedPermission() != null);
		PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertArrayEquals(new String[] { Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT }, request.requestedPermissions);
		assertTrue(events().isEmpty());

		application.grantPermissions(request.requestedPermissions);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
		assertEquals("nativeSendDeviceEvent(ble1, _onsuccess, {\"eventid\":\"onsuccess\",\"reason\":10})", awaitEvents(0, 1));
		TestSupport.idle(600);
		assertEquals("nativeSendDeviceEvent(ble1, _onsuccess, {\"eventid\":\"onsuccess\",\"reason\":11})", awaitEvents(1, 2));
	}
}
