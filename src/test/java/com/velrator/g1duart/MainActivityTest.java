/*
 * Drives MainActivity under Robolectric against a StubUartDevice. setUp switches phone Bluetooth
 * on, creates one UART device, and then launches the activity. Tests open the device dialog
 * through the menu, have the stub advertise, click a row, and idle the main looper so that the
 * posted connection, service discovery and write callbacks run. Assertions read the action bar
 * subtitle, the send button, the log ListView R.id.in and the visibility of menu items.
 */
package com.velrator.g1duart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Set;

/** One test for each feature of the app, each driving MainActivity as a user does. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private MainActivity activity;
	private StubUartDevice uart;

	@Before
	public void setUp() {
		// Bluetooth is on before the activity is built; tests that need it off or missing change
		// it afterwards, and the change is then seen at the menu click.
		StubUartDevice.turnOnPhoneBluetooth(context());
		uart = new StubUartDevice(context(), "UART-1", "00:11:22:33:44:55", true);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void startShowsEmptyLogAndNoConnection() {
		assertEquals("not connected", activity.getActionBar().getSubtitle());
		assertFalse(sendButton().isEnabled());
		assertEquals(0, log().getCount());
		assertMenuOffersConnect(true);
	}

	@Test
	public void findDevicesListsEachAdvertisingDeviceOnceAndStopsAfterFiveSeconds() {
		StubUartDevice other = new StubUartDevice(context(), "UART-2", "66:77:88:99:AA:BB", true);
		ListView list = openDeviceDialog();
		uart.advertise(-40);
		other.advertise(-70);
		// A repeat advertisement from UART-1 must not add a row, so there are two rows, and row 1
		// is UART-2 at -70.
		uart.advertise(-41);

		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("UART-2", text(row, R.id.deviceName));
		assertEquals("66:77:88:99:AA:BB", text(row, R.id.deviceAddress));
		assertTrue(text(row, R.id.deviceRssi).contains("-70"));

		assertFalse(scanCallbacks().isEmpty());
		// Advancing five seconds of looper time runs the delayed stop, and the empty callback set
		// then shows the scan has ended.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(scanCallbacks().isEmpty());
	}

	@Test
	public void findDevicesWithoutBleHardwareShowsToastAndNoDialog() {
		shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		shadowOf(activity).clickMenuItem(R.id.menu_item_device);
		assertEquals("BLE Hardware is required but not available!", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void findDevicesWithBluetoothOffRequestsToEnableIt() {
		shadowOf(adapter()).setEnabled(false);
		shadowOf(activity).clickMenuItem(R.id.menu_item_device);
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
				shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void connectToPickedDeviceEnablesSendAndNotifications() {
		connect();
		// Picking a device stops the scan at once, without waiting the five seconds.
		assertTrue(scanCallbacks().isEmpty());
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("connected", activity.getActionBar().getSubtitle());
		assertEquals("Connected to UART-1", logLine(0).getText().toString());
		assertTrue(sendButton().isEnabled());
		// The last bytes written are the notification-enable value, so after discovery the app
		// wrote the client config descriptor.
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, uart.lastWritten());
		assertMenuOffersConnect(false);
	}

	@Test
	public void connectToDeviceWithoutUartServiceLeavesSendDisabled() {
		// Replaced before connect, so the listed device offers only the battery service.
		uart = new StubUartDevice(context(), "OTHER", "00:11:22:33:44:55", false);
		connect();
		assertEquals("Connected to OTHER", logLine(0).getText().toString());
		assertFalse(sendButton().isEnabled());
	}

	@Test
	public void connectToUartServiceWithoutNotifyCharacteristicLeavesSendDisabled() {
		uart.removeNotifyCharacteristic();
		connect();
		assertEquals("connected", activity.getActionBar().getSubtitle());
		assertFalse(sendButton().isEnabled());
	}

	@Test
	public void sendWritesTextToDeviceAndLogsItInBlue() {
		connect();
		EditText box = activity.findViewById(R.id.edit_text_out);
		box.setText("hello");
		sendButton().performClick();
		idle();
		assertEquals("hello", new String(uart.lastWritten()));
		assertEquals("From: hello", logLine(1).getText().toString());
		assertEquals(Color.BLUE, logLine(1).getCurrentTextColor());
		assertEquals("", box.getText().toString());

		box.setText("enter");
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		idle();
		assertEquals("enter", new String(uart.lastWritten()));
		assertEquals("From: enter", logLine(2).getText().toString());

		// The box was cleared by the previous send, so clicking now writes nothing new and adds no
		// log line.
		sendButton().performClick();
		idle();
		assertEquals("enter", new String(uart.lastWritten()));
		assertEquals(3, log().getCount());
	}

	@Test
	public void sendGivesUpAfterThreeFailedWrites() {
		connect();
		// All three writes fail, so the text reaches the GATT but no "From:" line is logged, and
		// the log keeps only the connect line.
		uart.failWrites(3);
		((EditText) activity.findViewById(R.id.edit_text_out)).setText("hello");
		sendButton().performClick();
		idle();
		assertEquals("hello", new String(uart.lastWritten()));
		assertEquals(1, log().getCount());
	}

	@Test
	public void receivedNotificationIsLoggedInRedWithDeviceName() {
		connect();
		uart.notifyText("ping");
		idle();
		// Incoming text is prefixed with the device name and shown in red, while sent text is
		// shown in blue.
		assertEquals("UART-1: ping", logLine(1).getText().toString());
		assertEquals(Color.RED, logLine(1).getCurrentTextColor());
	}

	@Test
	public void disconnectClosesLinkAndResetsScreen() {
		connect();
		shadowOf(activity).clickMenuItem(R.id.menu_item_disconnect);
		idle();
		// The shadow confirms that the GATT was closed, not just disconnected.
		assertTrue(shadowOf(uart.gatt()).isClosed());
		assertEquals("Disconnected", logLine(1).getText().toString());
		assertEquals("not connected", activity.getActionBar().getSubtitle());
		assertFalse(sendButton().isEnabled());
		assertMenuOffersConnect(true);
	}

	@Test
	public void clearEmptiesTheLog() {
		connect();
		assertEquals(1, log().getCount());
		shadowOf(activity).clickMenuItem(R.id.menu_item_clear);
		assertEquals(0, log().getCount());
	}

	/**
	 * Advertises once and clicks row 0, then idles so that the posted connection and the callbacks
	 * after it run.
	 */
	private void connect() {
		ListView list = openDeviceDialog();
		uart.advertise(-40);
		shadowOf(list).performItemClick(0);
		idle();
	}

	private ListView openDeviceDialog() {
		shadowOf(activity).clickMenuItem(R.id.menu_item_device);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		return (ListView) shadowOf(dialog).getView();
	}

	private void assertMenuOffersConnect(boolean offersConnect) {
		// Builds a fresh menu through the activity's own callbacks, so it shows which items are
		// visible right now.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		assertEquals(offersConnect, menu.findItem(R.id.menu_item_device).isVisible());
		assertEquals(!offersConnect, menu.findItem(R.id.menu_item_disconnect).isVisible());
	}

	private TextView logLine(int position) {
		ListView log = activity.findViewById(R.id.in);
		return (TextView) log.getAdapter().getView(position, null, log);
	}

	private ListAdapter log() {
		return ((ListView) activity.findViewById(R.id.in)).getAdapter();
	}

	private Button sendButton() {
		return activity.findViewById(R.id.button_send);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private Set<BluetoothAdapter.LeScanCallback> scanCallbacks() {
		// An empty set means no LE scan is running.
		return shadowOf(adapter()).getLeScanCallbacks();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static BluetoothAdapter adapter() {
		return StubUartDevice.adapter(context());
	}

	private static Context context() {
		return RuntimeEnvironment.getApplication();
	}
}
