/*
 * Wraps the Android BLE calls an Activity needs for one device: feature and adapter checks, a
 * legacy LE scan, one GATT connection and characteristic writes. Every asynchronous result from
 * the scan or the GATT link is passed on to the BleWrapperUiCallbacks given to the constructor,
 * and services reach it only after a successful discovery. initialize must succeed before scanning
 * or connecting, because those calls use the adapter it stores. A link reported as up sets
 * mConnected and starts service discovery; close releases the GATT and resets both fields.
 */
package com.velrator.g1duart;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * 
 * BLE API呼び出し用 ラッパー
 * Results of scanning and of the GATT link are handed to BleWrapperUiCallbacks on the thread
 * that reports them.
 *
 */
public class BleWrapper {
	/* 親のActivity情報 */
	private Activity mParent = null;
	/* 結果通知用コールバック */
	private BleWrapperUiCallbacks mUiCallback = null;
	/**
	 * Set only by initialize, so it stays null until initialize returns true.
	 */
	private BluetoothAdapter mBluetoothAdapter = null;
	/**
	 * The one open link: connect replaces it and close clears it.
	 */
	private BluetoothGatt mBluetoothGatt = null;
	/* 接続中は true */
	private boolean mConnected = false;

	public BleWrapper(Activity parent, BleWrapperUiCallbacks callback) {
		mParent = parent;
		mUiCallback = callback;
	}

	/** 端末がBLEに対応している場合は true */
	public boolean checkBleHardwareAvailable() {
		return mParent.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE);
	}

	/** 端末側のBluetoothが有効な場合は true */
	public boolean isBtEnabled() {
		// Looks the adapter up again on every call, so this works before initialize has run.
		final BluetoothAdapter adapter = getAdapter();
		return adapter != null && adapter.isEnabled();
	}

	/** BluetoothManagerとアダプタを取得、無い場合は false */
	public boolean initialize() {
		mBluetoothAdapter = getAdapter();
		return mBluetoothAdapter != null;
	}

	public void startScanning() {
		// Needs initialize to have returned true first; otherwise mBluetoothAdapter is null and
		// this throws NullPointerException.
		mBluetoothAdapter.startLeScan(mDeviceFoundCallback);
	}

	public void stopScanning() {
		// Stopping needs the same callback object that startScanning registered, which the final
		// field guarantees.
		mBluetoothAdapter.stopLeScan(mDeviceFoundCallback);
	}

	/** 指定アドレスの機器とGATT接続を開始、開始できない場合は false */
	public boolean connect(final String address) {
		if (mBluetoothAdapter == null) {
			return false;
		}
		// The platform throws IllegalArgumentException for a malformed address.
		final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		// With autoConnect false, the phone tries a direct link now, and the outcome arrives later
		// in mBleCallback.onConnectionStateChange.
		mBluetoothGatt = device.connectGatt(mParent, false, mBleCallback);
		return mBluetoothGatt != null;
	}

	public void disconnect() {
		if (mBluetoothGatt != null) {
			// Keeps the GATT object, and mConnected turns false only when the callback reports
			// STATE_DISCONNECTED.
			mBluetoothGatt.disconnect();
		}
	}

	/** GATTを解放 */
	public void close() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
		}
		mBluetoothGatt = null;
		mConnected = false;
	}

	public boolean isConnected() {
		return mConnected;
	}

	/** 書込みが受け付けられた場合は true、結果はuiSuccessfulWrite / uiFailedWriteで通知 */
	public boolean writeDataToCharacteristic(final BluetoothGattCharacteristic ch,
			final byte[] dataToWrite) {
		if (mBluetoothGatt == null) {
			return false;
		}
		ch.setValue(dataToWrite);
		// Returns false when the stack does not take the write; otherwise the outcome comes later
		// through onCharacteristicWrite.
		return mBluetoothGatt.writeCharacteristic(ch);
	}

	private BluetoothAdapter getAdapter() {
		final BluetoothManager manager = (BluetoothManager) mParent
				.getSystemService(Context.BLUETOOTH_SERVICE);
		return (manager == null) ? null : manager.getAdapter();
	}

	/* デバイス検出時のコールバック */
	private final BluetoothAdapter.LeScanCallback mDeviceFoundCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi,
				final byte[] scanRecord) {
			mUiCallback.uiDeviceFound(device, rssi, scanRecord);
		}
	};

	/* GATT接続のコールバック */
	private final BluetoothGattCallback mBleCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			// Connecting and disconnecting states change nothing here.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				mConnected = true;
				mUiCallback.uiDeviceConnected(gatt.getDevice());
				// Services are known only once this discovery finishes in onServicesDiscovered.
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				mConnected = false;
				mUiCallback.uiDeviceDisconnected(gatt.getDevice());
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// Any status other than GATT_SUCCESS produces no UI callback at all.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				mUiCallback.uiAvailableServices(gatt, gatt.getServices());
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			// Decoded as UartCom.writeMessage encodes, with the platform default charset.
			mUiCallback.uiNewValueForCharacteristic(characteristic,
					new String(characteristic.getValue()));
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				mUiCallback.uiSuccessfulWrite(characteristic, status);
			} else {
				mUiCallback.uiFailedWrite(characteristic, status);
			}
		}
	};
}
