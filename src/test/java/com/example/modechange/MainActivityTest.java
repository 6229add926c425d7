/*
 * Robolectric tests for MainActivity: each test sets a system property, named by joining three
 * string resources, to a mode value and builds the activity through setup, then checks the mode
 * text, the button, dialogs and broadcasts. Tests that need the mode service bind a ModeService to
 * the socket file named by SocketClient's SERVER_NAME. They do this before clicking, because
 * ShadowLocalSocket maps that name to the same file. stopService closes the server after each
 * test.
 */
package com.example.modechange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemProperties;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

import stubs.ModeService;
import stubs.ShadowLocalSocket;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Null unless the test bound a service; closing its server channel ends the run loop on the
	 * background thread.
	 */
	private ModeService service;

	@After
	public void stopService() throws Exception {
		if (service != null)
			service.close();
	}

	/**
	 * The property is set before buildActivity so the mode value is already in place when setup
	 * runs the activity's lifecycle.
	 */
	private MainActivity start(String modeType) {
		Context context = RuntimeEnvironment.getApplication();
		SystemProperties.set(context.getString(R.string.prop_1) + context.getString(R.string.prop_2)
				+ context.getString(R.string.prop_3), modeType);
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private void bindService() throws Exception {
		// SERVER_NAME is read by reflection so the socket file the test binds is the one the
		// client connects to.
		Field name = SocketClient.class.getDeclaredField("SERVER_NAME");
		name.setAccessible(true);
		// The constructor removes any leftover file before binding. Binding alone lets connections
		// queue without ever being answered.
		service = new ModeService(ShadowLocalSocket.socketFile((String) name.get(null)));
	}

	private void startService() throws Exception {
		bindService();
		// run blocks in accept, so it needs its own thread or the test would never reach the
		// click.
		new Thread(service).start();
	}

	private static void assertScreen(MainActivity activity, int mode, int label) {
		Button button = activity.findViewById(R.id.button_change);
		assertEquals(activity.getString(mode), activity.<TextView>findViewById(R.id.current_mode).getText().toString());
		assertEquals(activity.getString(label), button.getText().toString());
		assertTrue(button.isEnabled());
	}

	private static void assertErrorInRed(MainActivity activity, int error) {
		TextView mode = activity.findViewById(R.id.current_mode);
		assertEquals(activity.getString(error), mode.getText().toString());
		assertEquals(Color.RED, mode.getCurrentTextColor());
	}

	@Test
	public void threeModeOffersThreeToFive() {
		assertScreen(start("3"), R.string.three_mode, R.string.three_to_five);
	}

	@Test
	public void fiveModeOffersFiveToThree() {
		assertScreen(start("6"), R.string.five_mode, R.string.five_to_three);
	}

	@Test
	public void unreadableModeShowsErrorInRedAndDisablesTheButton() {
		MainActivity activity = start("");
		assertErrorInRed(activity, R.string.mode_error);
		assertFalse(activity.findViewById(R.id.button_change).isEnabled());
	}

	@Test
	public void threeToFiveReachesRebootDialogWhosePositiveButtonBroadcastsReboot() throws Exception {
		startService();
		start("1").findViewById(R.id.button_change).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work queued by the click before the broadcasts are read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent reboot = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_REBOOT, reboot.getAction());
		// Each extra is read with a default of -1, so a missing extra fails the test instead of
		// passing as 0.
		assertEquals(1, reboot.getIntExtra("nowait", -1));
		assertEquals(1, reboot.getIntExtra("interval", -1));
		assertEquals(0, reboot.getIntExtra("window", -1));
	}

	@Test
	public void fiveToThreeReachesRebootDialogWhoseNegativeButtonClosesIt() throws Exception {
		startService();
		start("2").findViewById(R.id.button_change).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
	}

	@Test
	public void noServiceShowsChangeErrorAndEnablesTheButtonAgain() {
		MainActivity activity = start("5");
		activity.findViewById(R.id.button_change).performClick();
		assertErrorInRed(activity, R.string.change_error);
		assertTrue(activity.findViewById(R.id.button_change).isEnabled());
		// A failed change must not leave a dialog behind.
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test(timeout = 10000)
	public void silentServiceShowsChangeErrorWithinFiveSeconds() throws Exception {
		// The service is bound but not started, so a connection is accepted by the socket yet no
		// reply ever comes.
		bindService();
		MainActivity activity = start("3");
		long start = System.nanoTime();
		activity.findViewById(R.id.button_change).performClick();
		// 5000000000 ns is 5 s, so the failed exchange must give up well before the 10000 ms test
		// timeout.
		assertTrue(System.nanoTime() - start < 5000000000L);
		assertErrorInRed(activity, R.string.change_error);
		assertTrue(activity.findViewById(R.id.button_change).isEnabled());
	}
}
