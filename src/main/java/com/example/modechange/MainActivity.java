/*
 * Shows which of two phone modes is active, read from a system property, and switches between them
 * by sending a command over a local socket and then offering a reboot. onCreate maps the property
 * to a mode and labels the button, and the button label is the only state the click handler uses
 * to pick the command. A reply of "ok" opens the reboot dialog, and any other reply shows an error
 * and re-enables the button.
 */
package com.example.modechange;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.StrictMode;
import android.os.SystemProperties;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.IOException;

public class MainActivity extends Activity {

	private final String TAG = "MainActivity";

	private Button button_change;
	private TextView mode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		button_change = findViewById(R.id.button_change);
		mode = findViewById(R.id.current_mode);
		button_change.setOnClickListener(change_mode);

		// Installed on the calling main thread, so disk or network use in later handlers here is
		// only logged, not blocked.
		installStrictModePolicies();

		// The property key is built from three string resources. An unset property gives an empty
		// string, which matches neither branch and disables the button.
		String modeType = SystemProperties.get(getString(R.string.prop_1) + getString(R.string.prop_2)
				+ getString(R.string.prop_3));
		Log.d(TAG, "get modeType:" + modeType + "\r\n");
		// Odd values mean three mode and even values mean five mode, so "4" gives the five-mode
		// text and the five-to-three label.
		if (modeType.equals("1") || modeType.equals("3") || modeType.equals("5")) {
			mode.setText(R.string.three_mode);
			button_change.setText(R.string.three_to_five);
		} else if (modeType.equals("2") || modeType.equals("4") || modeType.equals("6")) {
			mode.setText(R.string.five_mode);
			button_change.setText(R.string.five_to_three);
		} else {
			mode.setText(R.string.mode_error);
			mode.setTextColor(Color.RED);
			button_change.setEnabled(false);
		}
	}

	private View.OnClickListener change_mode = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String rsp;
			// The button text is compared against the resources set in onCreate. The three-to-five
			// label sends "change_mode 12", and the other label sends "change_mode 11".
			if (button_change.getText().equals(getString(R.string.three_to_five))) {
				// Disabled so repeat taps can't send a second command. It is re-enabled only on
				// failure.
				button_change.setEnabled(false);
				String msg = "change_mode 12";
				rsp = "";
				SocketClient client = new SocketClient();
				Log.d(TAG, "===== SendMsg:" + msg);
				try {
					rsp = client.sendMessage(msg);
				} catch (IOException e) {
					e.printStackTrace();
					Log.d(TAG, "==== Send Message fail");
				}
				Log.d(TAG, "rsp: " + rsp);
				// A null reply from readLine, the preset empty string after an IOException, or
				// "error" all fail this test and take the error path.
				if ("ok".equals(rsp)) {
					showRebootDialog();
				} else {
					mode.setText(R.string.change_error);
					mode.setTextColor(Color.RED);
					button_change.setEnabled(true);
				}
			} else if (button_change.getText().equals(getString(R.string.five_to_three))) {
				button_change.setEnabled(false);
				String msg = "change_mode 11";
				rsp = "";
				SocketClient client = new SocketClient();
				Log.d(TAG, "=====SendMsg:" + msg);
				try {
					rsp = client.sendMessage(msg);
				} catch (IOException e) {
					e.printStackTrace();
					Log.d(TAG, "====Send Message fail");
				}
				Log.d(TAG, "rsp: " + rsp);
				if ("ok".equals(rsp)) {
					showRebootDialog();
				} else {
					mode.setText(R.string.change_error);
					mode.setTextColor(Color.RED);
					button_change.setEnabled(true);
				}
			}
		}
	};

	private void showRebootDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage("切换成功，需重启手机才能生效");
		builder.setPositiveButton("立即重启", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				reboot();
			}
		});
		// A null listener makes this button just dismiss the dialog.
		builder.setNegativeButton("稍后重启", null);
		builder.create().show();
	}

	public void reboot() {
		// The broadcast is sent and this method returns at once. The extras are only read by
		// whatever handles the reboot action.
		Intent intent = new Intent(Intent.ACTION_REBOOT);
		intent.putExtra("nowait", 1);
		intent.putExtra("interval", 1);
		intent.putExtra("window", 0);
		sendBroadcast(intent);
	}

	/**
	 * Leaked closeable objects kill the process, while disk and network use on this thread is only
	 * logged.
	 */
	public static void installStrictModePolicies() {
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites()
				.detectNetwork()
				.penaltyLog().build());
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects().detectLeakedClosableObjects()
				.penaltyLog().penaltyDeath().build());
	}
}
