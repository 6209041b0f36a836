/*
 * Stand-in, not a real device: a BLE module running the UART service, played through
 * Robolectric's Bluetooth shadows so that the app's own code can scan for it, connect to it,
 * write text to it and receive its notifications. Used by the tests only.
 */
package com.velrator.g1duart;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class StubUartDevice {
	static final UUID UART_SERVICE = UUID.fromString("01000000-0000-0000-0000-000000000080");
	static final UUID NOTIFY = UUID.fromString("02000000-0000-0000-0000-000000000080");
	static final UUID WRITE = UUID.fromString("03000000-0000-0000-0000-000000000080");
	static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	/** Battery Service: what a device without the UART service offers instead. */
	static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");

	private final BluetoothAdapter mAdapter;
	private final BluetoothDevice mDevice;
	private final BluetoothGattService mService;
	private BluetoothGatt mGatt;

	/** Gives the phone Bluetooth LE and switches its Bluetooth on; Robolectric starts with both off. */
	public static void turnOnPhoneBluetooth(Context context) {
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(adapter(context)).setEnabled(true);
	}

	/** A device with that name and address; with uart false it offers only a battery service. */
	public StubUartDevice(Context context, String name, final String address, boolean uart) {
		mAdapter = adapter(context);
		mDevice = mAdapter.getRemoteDevice(address);
		shadowOf(mDevice).setName(name);
		mService = new BluetoothGattService(uart ? UART_SERVICE : BATTERY_SERVICE,
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		if (uart) {
			BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
					BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
			notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
					BluetoothGattDescriptor.PERMISSION_WRITE));
			mService.addCharacteristic(notify);
			mService.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
					BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		}
		shadowOf(mDevice).setGattConnectionInterceptor(gatt -> {
			mGatt = gatt;
			shadowOf(gatt).addDiscoverableService(mService);
			// A real link comes up after connectGatt has returned.
			new Handler(Looper.getMainLooper()).post(() -> shadowOf(gatt).notifyConnection(address));
		});
	}

	/** Takes the notify characteristic out of the UART service, before the app connects. */
	public void removeNotifyCharacteristic() {
		mService.getCharacteristics().remove(mService.getCharacteristic(NOTIFY));
	}

	/** Answers the app's next count characteristic writes with GATT_FAILURE, once connected. */
	public void failWrites(final int count) {
		final BluetoothGattCallback app = shadowOf(mGatt).getGattCallback();
		shadowOf(mGatt).setGattCallback(new BluetoothGattCallback() {
			private int mFailed;

			@Override
			public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
				app.onCharacteristicWrite(gatt, ch, (mFailed++ < count) ? BluetoothGatt.GATT_FAILURE : status);
			}
		});
	}

	/** Hands this device, with the RSSI and a scan record, to each LE scan running on the phone. */
	public void advertise(int rssi) {
		byte[] scanRecord = { 2, 0x01, 0x06 };
		for (BluetoothAdapter.LeScanCallback callback : shadowOf(mAdapter).getLeScanCallbacks()) {
			// Calls each scan callback synchronously on the test thread, with the same fixed
			// record for every device.
			callback.onLeScan(mDevice, rssi, scanRecord);
		}
	}

	/** The GATT the app opened to this device, or null. */
	public BluetoothGatt gatt() {
		return mGatt;
	}

	/** The bytes the app wrote last to this device, characteristic or descriptor. */
	public byte[] lastWritten() {
		return shadowOf(mGatt).getLatestWrittenBytes();
	}

	/** Sends text to the app as a notification of the notify characteristic. */
	public void notifyText(String text) {
		BluetoothGattCharacteristic notify = mService.getCharacteristic(NOTIFY);
		notify.setValue(text.getBytes());
		// Delivered synchronously on the calling thread, unlike Android, where GATT callbacks
		// arrive on a binder thread.
		shadowOf(mGatt).getGattCallback().onCharacteristicChanged(mGatt, notify);
	}

	static BluetoothAdapter adapter(Context context) {
		return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
	}
}
