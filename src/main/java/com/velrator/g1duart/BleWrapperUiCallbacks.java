/*
 * Defines the events a BLE wrapper reports to its user: a device found while scanning, with its
 * signal strength and scan record; connection and disconnection; the GATT services of a connected
 * device; new characteristic values with their text; notifications; and the success or failure of
 * a characteristic write, with its status. UartCom implements every method to drive the UART link.
 * DeviceSelectDialog extends the nested Null class and overrides only uiDeviceFound, so the other
 * events reach empty bodies.
 */
package com.velrator.g1duart;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.List;

/**
 * 
 * BLE API呼び出し用 コールバックリスト
 *
 */
public interface BleWrapperUiCallbacks {

	/**
	 * BLDデバイス検出
	 * 
	 * @param device
	 * @param rssi
	 * @param scanRecord
	 */
	public abstract void uiDeviceFound(BluetoothDevice device, int rssi,
			byte[] scanRecord);

	/**
	 * デバイスに接続
	 * 
	 * @param device
	 */
	public abstract void uiDeviceConnected(BluetoothDevice device);

	/**
	 * デバイスから切断
	 * 
	 * @param device
	 */
	public abstract void uiDeviceDisconnected(BluetoothDevice device);

	/**
	 * GATTサービス一覧の取得通知
	 * 
	 * @param gatt
	 * @param uiGattServices
	 */
	public abstract void uiAvailableServices(BluetoothGatt gatt,
			List<BluetoothGattService> uiGattServices);

	/**
	 * キャラクタリスティックの値更新があった場合（Read / Notify）
	 * 
	 * @param uiCharacteristic
	 */
	public abstract void uiNewValueForCharacteristic(
			BluetoothGattCharacteristic uiCharacteristic, String strValue);

	/**
	 * Reports a notification without a decoded string; UartCom leaves this empty and takes
	 * received text from uiNewValueForCharacteristic instead.
	 */
	public abstract void uiGotNotification(
			BluetoothGattCharacteristic characteristic);

	/**
	 * キャラクタリスティック情報をWriteした場合
	 * 
	 * @param characteristic
	 * @param status
	 */
	public abstract void uiSuccessfulWrite(
			BluetoothGattCharacteristic characteristic, int status);

	/**
	 * キャラクタリスティック情報をWriteに失敗した場合
	 * 
	 * @param characteristic
	 * @param status
	 */
	public abstract void uiFailedWrite(
			BluetoothGattCharacteristic characteristic, int status);

	/**
	 * 
	 * BLE用 ヌルコールバック関数リスト
	 * 
	 */
	public class Null implements BleWrapperUiCallbacks {

		/**
		 * Every method in Null has an empty body, so an anonymous subclass can override one event
		 * and silently drop the rest.
		 */
		@Override
		public void uiDeviceFound(BluetoothDevice device, int rssi,
				byte[] scanRecord) {
		}

		@Override
		public void uiDeviceConnected(BluetoothDevice device) {
		}

		@Override
		public void uiDeviceDisconnected(BluetoothDevice device) {
		}

		@Override
		public void uiAvailableServices(BluetoothGatt gatt,
				List<BluetoothGattService> uiGattServices) {
		}

		@Override
		public void uiNewValueForCharacteristic(
				BluetoothGattCharacteristic uiCharacteristic, String strValue) {
		}

		@Override
		public void uiGotNotification(
				BluetoothGattCharacteristic characteristic) {
		}

		@Override
		public void uiSuccessfulWrite(
				BluetoothGattCharacteristic characteristic, int status) {
		}

		@Override
		public void uiFailedWrite(BluetoothGattCharacteristic characteristic,
				int status) {
		}

	}
}
