/*
 * Holds scan results for a list view as two parallel lists: devices, and the RSSI first seen for
 * each. addDevice is the only writer, so index i in both lists always describes the same device.
 * getView inflates a device_item row and fills in its name, address and RSSI.
 */
package com.velrator.g1duart;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * 
 * BLDデバイス検索結果 リスト表示用アダプタ（device_item 1行に1台）
 *
 */
public class DeviceListAdapter extends BaseAdapter {
	private final Activity mParent;
	private final ArrayList<BluetoothDevice> mDevices = new ArrayList<BluetoothDevice>();
	private final ArrayList<Integer> mRssis = new ArrayList<Integer>();

	public DeviceListAdapter(Activity parent) {
		mParent = parent;
	}

	/** 検出したデバイスを追加、再検出されたデバイスは追加しない */
	public void addDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
		// contains relies on BluetoothDevice.equals, which compares addresses, so a device seen at
		// -40 and then at -41 keeps -40. scanRecord is ignored.
		if (!mDevices.contains(device)) {
			mDevices.add(device);
			mRssis.add(rssi);
		}
	}

	public BluetoothDevice getDevice(int position) {
		return mDevices.get(position);
	}

	@Override
	public int getCount() {
		return mDevices.size();
	}

	@Override
	public Object getItem(int position) {
		return getDevice(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions double as ids, since entries are only ever appended.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is filled in again rather than inflated afresh.
		if (convertView == null) {
			convertView = mParent.getLayoutInflater().inflate(
					R.layout.device_item, parent, false);
		}
		final BluetoothDevice device = mDevices.get(position);
		((TextView) convertView.findViewById(R.id.deviceName)).setText(device.getName());
		((TextView) convertView.findViewById(R.id.deviceAddress)).setText(device.getAddress());
		((TextView) convertView.findViewById(R.id.deviceRssi)).setText(mRssis.get(position) + " dBm");
		return convertView;
	}
}
