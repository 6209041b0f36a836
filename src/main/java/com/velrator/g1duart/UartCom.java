/*
 * Turns a BLE connection into a text link. initialize builds a BleWrapper with this object as its
 * callback target, and connect opens a device. uiAvailableServices then looks for one custom
 * service holding a notify and a write characteristic, enables notifications on the first and
 * keeps the second. write stores the string and blocks in writeMessage until uiSuccessfulWrite or
 * uiFailedWrite changes the shared mWriteCheckState, resending up to RETRY_COUNT attempts.
 * Received text, completed writes, connection changes and service checks are passed on to the
 * OnUartComListener. uiDeviceDisconnected clears the cached characteristics, so nothing can be
 * sent until services are reported again.
 */
package com.velrator.g1duart;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.List;
import java.util.UUID;

/**
 * 
 * UART通信の本体
 *
 */
public class UartCom implements BleWrapperUiCallbacks {

    /**
     * Carries only plain data, so a UI can react without touching BLE objects; MainActivity
     * forwards each call to its UI handler.
     */
    public interface OnUartComListener {
        /**
         * デバイス接続時のコールバック
         */
        public void deviceConnected(BluetoothDevice device);

        /**
         * デバイス切断時のコールバック
         */
        public void deviceDisconnected();
        
        /**
         * サービス情報の有効確認が取得済みの場合のコールバック
         * @param isOK = 有効なら true
         */
        public void AvailableServices(boolean isOK);

        /**
         * データ受信時のコールバック
         * 
         * @param strValue = 取得した受信データ
         */
        public void NewValueForCharacteristic(String strValue);

        /**
         * データ送信完了時のコールバック
         * 
         */
        public void SuccessfulWrite(String strValue);
    }

    /**
     * Bluetooth（UART）通信管理用 定数リスト
     * 
     */
    private static final int RETRY_COUNT = 3;      // 送信失敗時のリトライ回数
    /**
     * This is the only uiFailedWrite status that ends writeMessage at once; writeMessage also
     * returns it when no write characteristic is known or the retries run out.
     */
    private static final int RBLE_ERR = 0x80;      // 送信エラー
    private static final int RBLE_RETRY = 0xF1;    // 再送要求
    /**
     * The initial mWriteCheckState, so a fresh instance starts in the waiting state.
     */
    private static final int RBLE_WAIT = 0xff;     // 送信完了待ち
    /**
     * Set by uiSuccessfulWrite; writeMessage returns it after a confirmed write.
     */
    private static final int RBLE_OK = 0x00;       // No Error 

    /**
     * サンプルデータBLE App用
     */
    private static final UUID  SERVICE_SAMPLE_CUSTOM  = UUID.fromString("01000000-0000-0000-0000-000000000080");
    /**
     * Both characteristics are looked up only inside the SERVICE_SAMPLE_CUSTOM service.
     */
    private static final UUID  NOTIFY_SAMPLE_CUSTOM   = UUID.fromString("02000000-0000-0000-0000-000000000080");
    private static final UUID  WRITE_SAMPLE_CUSTOM    = UUID.fromString("03000000-0000-0000-0000-000000000080");

    /**
     * Bluetooth（UART）通信メンバー変数
     */
    /* 画面側とのデータや状態のやり取りを行うリスナー */
    private OnUartComListener mListener;

    /* 親のActivity情報 */
    private Activity mParent = null;
    
    /* 接続先のBLEアドレス */
    private String mBleAddress = null;
    
    /* 送信文字列の退避 */
    private String mWriteString = null;
    
    /* サービス情報 */
    private List<BluetoothGattService> mServices = null;
    
    /* 通知情報設定用キャラクタリスティック */
    private BluetoothGattCharacteristic mCharNotify = null;
    
    /* 送信文字列設定用キャラクタリスティック */
    private volatile BluetoothGattCharacteristic mCharWrite = null;
    
    /* メッセージ送信結果状態を通知 */
    private volatile int mWriteCheckState = RBLE_WAIT;

    /* BLE通信のライブラリインスタンス */
    private BleWrapper mBleWrapper = null;

    /*
    * UART通信のメインインスタンス生成
    */
    public UartCom(Activity parent) {
        mParent = parent;
    }

    /**
     * UART通信の初期時設定
     * 画面側でBLE通信機能が有効の場合にアダプタ情報を作成する
     * @param listener = 画面側の通知リスナー
     * @return boolean true:BLE通信設定が初期化済み
     */
    public boolean initialize(OnUartComListener listener) {
        /* モジュール側のBT接続が有効な場合、BLE用のラッパーを生成 */
        if (mBleWrapper == null) {
            // The wrapper is created once and reused, so later initialize calls only re-run its
            // initialize and replace the listener.
            mBleWrapper = new BleWrapper(mParent, this);
        }

        /* BLE機能が有効な場合は初期化完了を通知 */
        if (mBleWrapper.initialize() == false) {
            // On failure the listener is not stored, so every callback below skips notifying the
            // UI.
            return false;
        }

        /* 接続不要でUI側とのやり取りでのみ必要な情報を設定 */
        mListener = listener;

        return true;
    }

    /** 
     * 指定アドレス宛でBLE接続を開始
     * @param address = 接続先のBLEアドレス
     */
    public boolean connect(String address) {
        if (address != null) {
            // The address is stored even when no wrapper exists yet; in that case false is
            // returned without connecting.
            mBleAddress = address;

            if (mBleWrapper != null) {
                return mBleWrapper.connect(mBleAddress);
            }
        }

        return false;
    }

    /**
     * BLE接続を切断
     */
    public void disconnect() {
        if (mBleWrapper != null) {
            if (mBleWrapper.isConnected()) {
                mBleWrapper.disconnect();
            }
        }
    }

    /**
     * BLE接続中の場合は true を返す
     * @return boolean true:BLE接続中
     */
    public boolean isConnected() {
        if (mBleWrapper != null) {
            return mBleWrapper.isConnected();
        }

        return false;
    }

    /**
     * データ送信
     * @param strWrite = 送信文字列
     */
    public void write(String strWrite) {
        if (mBleWrapper != null) {
            if (mBleWrapper.isConnected()) {
                // mWriteString is kept so that uiSuccessfulWrite can report it back; when no
                // device is connected, the text is dropped without any callback.
                mWriteString = strWrite;
                writeMessage(strWrite);
            }
        }
    }

    /*********************************************************************
     * BLE通信のライブラリ用コールバック
     ********************************************************************/
    /** デバイス検出時のコールバック */
    @Override
    public void uiDeviceFound(final BluetoothDevice device, final int rssi,
            final byte[] scanRecord) {
        // 未使用
    }

    /** Androidの端末とデバイスの接続が完了した場合にコールバック */
    /* BLDデバイスとBLE Appの接続が完了するとコールされる関数 */
    @Override
    public void uiDeviceConnected(final BluetoothDevice device) {
        if (mListener != null) {
            mListener.deviceConnected(device);
        }
    }

    /** 切断は親側にも通知 */
    @Override
    public void uiDeviceDisconnected(final BluetoothDevice device) {
        // Clearing mCharWrite also ends a writeMessage wait loop, which checks it on each pass,
        // and makes later writes return RBLE_ERR until services are found again.
        mBleWrapper.close();
        mServices = null;
        mCharNotify = null;
        mCharWrite = null;

        if (mListener != null) {
            mListener.deviceDisconnected();
        }

        /* 切断された場合は、情報取得エラーとする */
        if (mListener != null) {
            // The UI receives AvailableServices false right after the disconnect notice, which
            // disables its send button.
            mListener.AvailableServices(false);
        }
    }

    /** Notifyの有効設定とサービス一覧の取得 */
    /* サービス情報からUART通信用のキャラクタリスティック情報を取得 */
    @Override
    public void uiAvailableServices(final BluetoothGatt gatt,
            final List<BluetoothGattService> uiGattServices) {
        mServices = uiGattServices;

        // Services are compared by UUID string, ignoring case; if the custom service appeared
        // twice, the last match would set the characteristics.
        for (final BluetoothGattService service : mServices) {
            final String uuid = service.getUuid().toString();

            if (uuid.equalsIgnoreCase(SERVICE_SAMPLE_CUSTOM.toString())) {
                mCharNotify = service.getCharacteristic(NOTIFY_SAMPLE_CUSTOM);
                mCharWrite = service.getCharacteristic(WRITE_SAMPLE_CUSTOM);

                // A missing notify characteristic is treated as having no properties, so the
                // notify setup is skipped instead of reading from null.
                final int charaProp = (mCharNotify == null) ? 0 : mCharNotify.getProperties();
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {

                    /* Notifyを有効化 */
                    gatt.setCharacteristicNotification(mCharNotify, true);
                    // Enabling notification locally is paired with writing
                    // ENABLE_NOTIFICATION_VALUE to this descriptor on the device; if the
                    // descriptor is absent, only the local setting is made.
                    BluetoothGattDescriptor descriptor = mCharNotify
                            .getDescriptor(UUID
                                    .fromString("00002902-0000-1000-8000-00805f9b34fb"));

                    if (descriptor != null) {
                        descriptor
                                .setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        gatt.writeDescriptor(descriptor);
                    }
                }

            }

        }

        /* サービス情報は取得完了済み */
        boolean isOK = false;
        // isOK requires both characteristics; a device without the custom service or either
        // characteristic reports false, and the UI keeps sending disabled.
        if ((mServices != null) && (mCharNotify != null)
                && (mCharWrite != null)) {
            isOK = true;
        }
        if (mListener != null) {
            mListener.AvailableServices(isOK);
        }
    }

    /** 受信データに対する応答処理 */
    @Override
    public void uiNewValueForCharacteristic(
            final BluetoothGattCharacteristic ch, final String strValue) {
        if (mListener != null) {
            mListener.NewValueForCharacteristic(strValue);
        }
    }

    @Override
    public void uiGotNotification(
            final BluetoothGattCharacteristic characteristic) {
        // 未使用
    }

    /** 送信終了コールバック */
    @Override
    public void uiSuccessfulWrite(
            final BluetoothGattCharacteristic characteristic, final int status) {
        // The status argument is not checked here; any success callback ends the send loop with
        // RBLE_OK.
        mWriteCheckState = RBLE_OK;
        if (mListener != null) {
            mListener.SuccessfulWrite(mWriteString);
        }
    }

    /** 送信異常コールバック */
    @Override
    public void uiFailedWrite(
            final BluetoothGattCharacteristic characteristic, final int status) {
        // Any status except RBLE_ERR becomes RBLE_RETRY, making writeMessage resend the same
        // bytes up to RETRY_COUNT attempts; status 0x80 ends the loop as an error at once.
        mWriteCheckState = status;
        if (mWriteCheckState != RBLE_ERR) {
            mWriteCheckState = RBLE_RETRY;
        }
    }

    /** メッセージ送信 */
    /* 送信文字列をバイト列に変換してBluetoothで送信し、送信結果を待つ */
    private int writeMessage(String strWrite) {
        int nRetryCnt;
        boolean isSend;

        // Before services are found, or after a disconnect, nothing is sent and RBLE_ERR is
        // returned.
        if (mCharWrite == null) {
            return RBLE_ERR;
        }

        /* 文字列送信のエラーリトライ回数設定 */
        nRetryCnt = 0;
        final byte[] value = strWrite.getBytes();

        /* 送信待機中状態に設定 */
        mWriteCheckState = RBLE_RETRY;
        // Rejected submissions and retries requested by uiFailedWrite both count toward RETRY_COUNT.
        while (mWriteCheckState == RBLE_RETRY) {
            // The state is set to RBLE_WAIT before each submission, so a callback that arrives
            // during writeDataToCharacteristic is not overwritten afterwards.
            mWriteCheckState = RBLE_WAIT;
            isSend = mBleWrapper.writeDataToCharacteristic(mCharWrite, value);
            if (isSend == true) {
                /* 送信完了通知待ち */
                while (mWriteCheckState == RBLE_WAIT) {
                    // The inner loop spins on the calling thread; mWriteCheckState and mCharWrite
                    // are volatile, so changes made by another thread become visible to it.
                    if (mCharWrite == null) {
                        mWriteCheckState = RBLE_ERR; // stop
                        break;
                    }
                }
            } else {
                mWriteCheckState = RBLE_RETRY;
            }
            /* 途中エラーは一定回数までリトライ */
            if (mWriteCheckState == RBLE_RETRY) {
                nRetryCnt++;
                // With RETRY_COUNT 3, the third failed attempt ends the loop with RBLE_ERR.
                if (nRetryCnt >= RETRY_COUNT)
                    mWriteCheckState = RBLE_ERR;
            }
        }

        // Example: the first submission is rejected (count 1), the second is answered by
        // uiFailedWrite with status 5 (count 2), and the third is confirmed by uiSuccessfulWrite,
        // so RBLE_OK is returned; three failures in a row return RBLE_ERR instead.
        return mWriteCheckState;
    }
    /*********************************************************************
     * BLE通信のライブラリ用コールバック END
     ********************************************************************/
}
