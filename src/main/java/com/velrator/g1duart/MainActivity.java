/*
 * Runs a chat-style UART terminal over BLE. The user picks a device from the menu through
 * DeviceSelectDialog, UartCom connects to it, and typed text is sent with the Enter key or the
 * send button. UartCom reports connection changes, service checks, received text and completed
 * writes through the listener methods at the bottom. These only package the data into Message
 * objects for mUIHandler, whose callback updates the status subtitle, the send button and the
 * colored log list. The options menu switches between its connect and disconnect entries based on
 * UartCom.isConnected and is refreshed after each connection change.
 */
package com.velrator.g1duart;

import android.app.ActionBar;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

public class MainActivity extends Activity implements DeviceSelectDialog.OnDeviceSelectListener,
		UartCom.OnUartComListener {

	/*** 表示更新情報用定義 ***/
	// UIハンドラ通知用ID
	public static final int DEVICE_CHANGE = 1;
	/**
	 * arg1 is 1 when the connected device offers the service and both characteristics UartCom
	 * looks for, and 0 otherwise.
	 */
	public static final int SERVICE_CHANGE = 2;
	/**
	 * obj carries the log text and arg1 the text color: red for received text, blue for sent text.
	 */
	public static final int MESSAGE_CHANGE = 3;

	/*** 部品設定用 ***/
	private Handler mUIHandler;
	private ListView mConversationView;
	private EditText mOutEditText;
	private Button mSendButton;

	/*** データ管理用 ***/
	// Bluetooth接続中の周辺機器情報
	private String mConnectedDeviceName = null;
	// Listビュー表示用リストデータ
	private ColorArrayAdapter<ColorAdapterItem> mConversationArrayAdapter;
	// 送信データ用文字列
	private StringBuffer mOutStringBuffer;
	// BLE通信設定
	private UartCom mUartCom = null;

	// EditText（テキストボックス）入力時のリスナー
	private TextView.OnEditorActionListener mWriteListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView view, int actionId,
				KeyEvent event) {
			// テキストボックスで送信キーが押下された場合に通信を実行
			if (actionId == EditorInfo.IME_NULL
					&& event.getAction() == KeyEvent.ACTION_UP) {
				// Reached only on key-up of an IME_NULL action, so one Enter press sends once;
				// actionId is tested first so that event, which is null for other IME actions, is
				// read only when a key event exists.
				String message = view.getText().toString();
				sendMessage(message);
			}
			return true;
		}
	};

	/** Activityインスタンス生成時の処理 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		mUartCom = new UartCom(this);

		// Listビュー初期化
		mConversationArrayAdapter = new ColorArrayAdapter<ColorAdapterItem>(
				this, R.layout.message);
		mConversationView = findViewById(R.id.in);
		mConversationView.setAdapter(mConversationArrayAdapter);

		// テキスト入力設定（送信内容の変更、イベントの定義）
		mOutEditText = findViewById(R.id.edit_text_out);
		mOutEditText.setOnEditorActionListener(mWriteListener);

		// 送信ボタン処理を設定（メッセージ送信、テキスト消去）
		mSendButton = findViewById(R.id.button_send);
		// The send button stays disabled until a SERVICE_CHANGE message with arg1 set to 1
		// arrives.
		mSendButton.setEnabled(false);
		mSendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// ボタンが押下された場合に通信を実行
				TextView view = findViewById(R.id.edit_text_out);
				String message = view.getText().toString();
				sendMessage(message);
			}
		});

		// メッセージ送信 初期設定
		setStatus(R.string.title_not_connected);
		mOutStringBuffer = new StringBuffer("");

		// UI描画用ハンドラの生成
		// 他のクラス（UartCom）から渡された情報で
		// 画面描画を更新するために各フラグID毎に
		// 表示を更新するようにイベントを定義
		mUIHandler = new Handler(new Handler.Callback() {
			// ハンドラからのメッセージでUI更新を実際に実行するところ
			@Override
			public boolean handleMessage(Message msg) {
				// デバイス接続状態での表示更新
				if (msg.what == DEVICE_CHANGE) {
					// デバイスの接続状態によるデータ表示
					BluetoothDevice device = (BluetoothDevice) msg.obj;
					// A null device means disconnection, because deviceDisconnected posts
					// DEVICE_CHANGE with a null obj while deviceConnected drops null devices.
					if (device != null) {
						// デバイスが接続された場合、接続デバイスを画面上部に表示
						mConnectedDeviceName = device.getName();
						setStatus(R.string.title_connected_to);

						// ログにも追加
						ColorAdapterItem listItem = new ColorAdapterItem();
						listItem.mStr = getString(
								R.string.log_connected,
								mConnectedDeviceName);
						listItem.mTextColor = Color.BLACK;
						mConversationArrayAdapter.add(listItem);
					} else {
						// デバイスが切断された場合
						mConnectedDeviceName = "";
						setStatus(R.string.title_not_connected);

						// ログにも追加
						ColorAdapterItem listItem = new ColorAdapterItem();
						listItem.mStr = getString(R.string.log_disconnected);
						listItem.mTextColor = Color.BLACK;
						mConversationArrayAdapter.add(listItem);
					}
					// デバイスの接続状態が変更された場合は
					// オプションメニューの表示を変更
					invalidateOptionsMenu();
				} else if (msg.what == SERVICE_CHANGE) {
					// 接続中の機器が特定のサービスに対応している場合のみ
					// メッセージ送信を許可（送信ボタン）
					if (msg.arg1 == 1) {
						mSendButton.setEnabled(true);
					} else {
						mSendButton.setEnabled(false);
					}
				} else if (msg.what == MESSAGE_CHANGE) {
					// メッセージの送受信状態による表示変更
					String strMessage = (String) msg.obj;
					// ログにも追加
					ColorAdapterItem listItem = new ColorAdapterItem();
					listItem.mStr = strMessage;
					listItem.mTextColor = msg.arg1;// 受信時と送信時で表示色を変更 arg1に設定してある色コードを設定
					mConversationArrayAdapter.add(listItem);
				}
				return true;

			}
		});

		// initialize comes last so that mUIHandler and the views exist before UartCom can call
		// back; if BLE initialization fails, UartCom keeps no listener and none of the callbacks
		// below reach this activity.
		mUartCom.initialize(this);
	}

	/** オプションメニュー（接続情報）の表示イベント */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Positions 0 and 1 of the menu are toggled as a pair so that exactly one is visible: the
		// first while disconnected, the second while connected.
		MenuItem itemDevice = menu.getItem(0);
		MenuItem itemDisconnect = menu.getItem(1);

		boolean isConnected = ((mUartCom != null) ? mUartCom.isConnected()
				: false);

		if (isConnected) {
			itemDevice.setVisible(false);
			itemDisconnect.setVisible(true);
		} else {
			itemDevice.setVisible(true);
			itemDisconnect.setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/** オプションメニュー生成イベント */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);

		return true;
	}

	/** オプションメニュー（接続情報）選択イベント */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// DeviceSelectDialogクラスを使用して接続機器を選択する
		// デバイスが選択された場合、UartComで接続先のアドレスを設定
		boolean isFunc = true;
		switch (item.getItemId()) {
		case R.id.menu_item_device: {
			// A new dialog, with its own BleWrapper, is built on every selection; this activity is
			// both its parent and its listener.
			final DeviceSelectDialog dlg = new DeviceSelectDialog(this, this);
			dlg.show();
			break;
		}
		case R.id.menu_item_disconnect:
			mUartCom.disconnect();
			break;
		case R.id.menu_item_clear:
			mConversationArrayAdapter.clear();
			break;
		default:
			isFunc = false;
		}

		// Returning false for ids not listed tells the framework the item was not handled here.
		return isFunc;
	}

	/** Activityインスタンス破棄前の処理 */
	@Override
	protected void onPause() {
		super.onPause();
	}

	/** Activityインスタンス破棄時の処理 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mUartCom.disconnect();
	}

	@Override
	public void onDeviceSelect(BluetoothDevice device) {
		// The returned flag is not used; the log and the menu change only when deviceConnected is
		// called back.
		mUartCom.connect(device.getAddress());
	}

	/** 画面アクションバーのステータス（テキスト）を変更する */
	private final void setStatus(int resId) {
		final ActionBar actionBar = getActionBar();
		actionBar.setSubtitle(resId);
	}

	/** メッセージ送信 */
	private void sendMessage(String message) {
		// 送信メッセージが存在しない場合は何もしない
		if (message.length() > 0) {
			// 送信内容を渡してUartComクラスのwriteを呼出し
			mUartCom.write(message);

			// テキストボックスの内容を消去
			mOutStringBuffer.setLength(0);
			// The box is cleared after any non-empty message, even when UartCom.write did nothing
			// because no device was connected.
			mOutEditText.setText(mOutStringBuffer);
		}
	}

	// UartComから通知される各種の状態取得（ライブラリのコールバック的なイベント定義）
	@Override
	public void deviceConnected(BluetoothDevice device) {
		if (device != null) {
			// The listener methods only post messages, so every view change happens in
			// mUIHandler's callback, on the thread that created the handler in onCreate.
			Message msg = Message.obtain();
			msg.what = DEVICE_CHANGE;
			msg.obj = device;
			mUIHandler.sendMessage(msg);
		}
	}

	@Override
	public void deviceDisconnected() {
		Message msg = Message.obtain();
		msg.what = DEVICE_CHANGE;
		msg.obj = null;// 接続デバイスが無い場合はnull解除
		mUIHandler.sendMessage(msg);
	}

	@Override
	public void AvailableServices(boolean serviceOK) {
		Message msg = Message.obtain();
		msg.what = SERVICE_CHANGE;
		if (serviceOK) {
			msg.arg1 = 1;
		} else {
			msg.arg1 = 0;
		}
		mUIHandler.sendMessage(msg);
	}

	@Override
	public void NewValueForCharacteristic(String strValue) {
		// With mConnectedDeviceName set to Dev and strValue set to abc, the log line reads Dev:
		// abc in red.
		String message = mConnectedDeviceName + ": " + strValue;

		Message msg = Message.obtain();
		msg.what = MESSAGE_CHANGE;
		msg.arg1 = Color.RED;
		msg.obj = message;
		mUIHandler.sendMessage(msg);
	}

	@Override
	public void SuccessfulWrite(String strValue) {
		// strValue is the saved send string, also after a write that succeeds on a retry.
		String message = "From: " + strValue;

		// Sent text is logged in blue; for example, hello appears as From: hello.
		Message msg = Message.obtain();
		msg.what = MESSAGE_CHANGE;
		msg.arg1 = Color.BLUE;
		msg.obj = message;
		mUIHandler.sendMessage(msg);
	}

}
