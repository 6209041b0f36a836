/*
 * Lets the user pick a BLE device. show checks that BLE hardware exists, that Bluetooth is on and
 * that the wrapper initializes, then opens a dialog whose list fills as scan results arrive. The
 * dialog owns a separate BleWrapper whose only live callback is uiDeviceFound, which hands each
 * result to the list on the UI thread. Scanning stops after SCANNING_TIMEOUT or as soon as a row
 * is tapped, and the tapped device goes to the listener. show must run before any item click,
 * because it creates the list adapter.
 */
package com.velrator.g1duart;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

/**
 *
 * BLDデバイス検索用 ダイアログ
 * 
 */
public class DeviceSelectDialog implements AdapterView.OnItemClickListener {
    /** BLDデバイス検索 処理用 定数リスト */
    /* BLEデバイス検索自動終了までの時間を設定(ms) */
    private static final long SCANNING_TIMEOUT = 5 * 1000;
    /* BLE有効化要求用リクエストID */
    private final static int ENABLE_BT_REQUEST_ID = 1;

    /**
     * 
     * BLDデバイス選択時の選択デバイス通知用リスナー
     * 
     */
    public interface OnDeviceSelectListener {
        /**
         * Called after a tap on a row with a non-null device, once scanning has stopped and the
         * dialog has been closed.
         */
        public void onDeviceSelect(BluetoothDevice device);
    }

    /** BLDデバイス検索 処理用 メンバ変数リスト */
    /* デバイス検索中は true */
    private boolean mScanning = false;
    /* デバイス検索自動終了用ハンドラ */
    private Handler mHandler = new Handler();
    /* BLDデバイス検索リスト表示用アダプタ */
    private DeviceListAdapter mDevicesListAdapter = null;
    /* BLEデバイス検索/接続処理用のラッパークラス */
    private BleWrapper mBleWrapper = null;
    /* デバイス選択時の選択デバイス通知用リスナー */
    private OnDeviceSelectListener mListener;
    /* 親画面設定 */
    private Activity mParent = null;
    /* ダイアログ 設定 */
    private AlertDialog mDlg;

    /**
     * BLDデバイス選択時の選択デバイス通知用リスナーを親画面から生成
     * 
     * @param activity
     * @param listener
     */
    public DeviceSelectDialog(Activity activity, OnDeviceSelectListener listener) {
        mListener = listener;
        mParent = activity;

        // BleWrapperからコールバックを受けるようにする（BLD検査結果の通知受信設定）
        mBleWrapper = new BleWrapper(mParent, new BleWrapperUiCallbacks.Null() {
            @Override
            public void uiDeviceFound(final BluetoothDevice device,
                    final int rssi, final byte[] scanRecord) {
                handleFoundDevice(device, rssi, scanRecord);
            }
        });

    }

    /**
     * BLEデバイス選択画面表示
     */
    public void show() {
        // BLEデバイス検索 結果表示用リスト生成
        mDevicesListAdapter = new DeviceListAdapter(mParent);

        // BLEハードウェアがあるか確認
        if (!mBleWrapper.checkBleHardwareAvailable()) {
            bleMissing();
            return;
        } else {
            // 端末側設定のBT接続の有効化を確認
            if (!mBleWrapper.isBtEnabled()) {
                // BT接続が設定オフの場合はBT設定の変更を要求
                final Intent enableBtIntent;

                // BT接続の設定画面表示
                enableBtIntent = new Intent(
                        BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // The request result is not read here, so show returns without scanning; once
                // Bluetooth is on, show has to be called again to open the list.
                mParent.startActivityForResult(enableBtIntent, ENABLE_BT_REQUEST_ID);
                return;
            } else {
                // BT接続が設定済みの場合はBLEデバイスの接続準備
                if (!mBleWrapper.initialize()) {
                    // When the wrapper cannot initialize, show returns without opening a dialog or
                    // showing a message.
                    return;
                }

                // BLEデバイス選択画面（ダイアログ）生成
                // ListViewにサンプルデータ表示用のアダプターを設定
                final ListView listview = new ListView(mParent);
                listview.setScrollingCacheEnabled(false);
                listview.setOnItemClickListener(this);
                listview.setAdapter(mDevicesListAdapter);

                // ダイアログの生成
                AlertDialog.Builder builder = new AlertDialog.Builder(mParent);
                builder.setTitle(mParent.getString(R.string.select_device));
                builder.setPositiveButton("Cancel", null);
                builder.setView(listview);
                mDlg = builder.show();

                // 5秒間だけBLDデバイスを検索する（スキャン終了を自動実行）
                mScanning = true;
                // The timeout is posted before scanning starts; with SCANNING_TIMEOUT at 5 * 1000,
                // stopScanning runs 5000 ms after this point whether or not a row was tapped in
                // the meantime.
                addScanningTimeout();
                mBleWrapper.startScanning();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id) {
        // ダイアログ表示で選択されたデバイスを接続対象として設定
        // デバイスが存在しない場合は、何もしない
        BluetoothDevice device = mDevicesListAdapter.getDevice(position);
        if (device == null) {
            return;
        }

        // BLDデバイス検索中の場合は、別のデバイスが同時判定されるのを防ぐ為、
        // スキャン停止を要求
        if (mScanning) {
            // The scan is stopped here only while the flag says one is running, so a tap after the
            // timeout has fired skips the stop call.
            mScanning = false;
            mBleWrapper.stopScanning();
        }
        // デバイス選択ダイアログがまだ開いている場合は閉じる
        if (mDlg != null) {
            mDlg.dismiss();
            mDlg = null;
        }

        // デバイス選択を通知（親側で選択したデバイスを接続）
        mListener.onDeviceSelect(device);
    }

    /**
     * デバイス検索の自動終了設定
     */
    private void addScanningTimeout() {
        // 定数（SCANNING_TIMEOUT）で指定した時間後にデバイス検索を自動的に終了
        final Runnable timeout = new Runnable() {
            @Override
            public void run() {
                if (mBleWrapper == null)
                    return;

                mScanning = false;
                mBleWrapper.stopScanning();
            }
        };
        // mHandler was built with the no-argument constructor, so the runnable runs on the looper
        // of the thread that constructed this dialog.
        mHandler.postDelayed(timeout, SCANNING_TIMEOUT);
    }

    /**
     * 検索されたデバイスのリスト追加処理
     * 
     * @param device
     * @param rssi
     * @param scanRecord
     */
    private void handleFoundDevice(final BluetoothDevice device,
            final int rssi, final byte[] scanRecord) {
        // runOnUiThread runs the block at once when already on the UI thread and posts it
        // otherwise, so this path changes the adapter and sends its change notice only on the UI
        // thread, whichever thread delivered the scan result.
        mParent.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // デバイス情報をリストに追加
                mDevicesListAdapter.addDevice(device, rssi, scanRecord);
                mDevicesListAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * BLEハードウェアが無い場合のエラーポップアップ表示
     */
    private void bleMissing() {
        Toast.makeText(mParent, "BLE Hardware is required but not available!", Toast.LENGTH_LONG).show();
    }

}
