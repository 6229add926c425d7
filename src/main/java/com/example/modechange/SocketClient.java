package com.example.modechange;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class SocketClient {
	private static final String TAG = "SocketClient";
	/**
	 * These fields are static, so each new instance replaces the socket shared by all instances.
	 */
	private static LocalSocket client;
	private static LocalSocketAddress localAddr;
	private static final String SERVER_NAME = "vivoEmSvr-service";

	/**
	 * The construct for socket to initialize the variables in client
	 */
	public SocketClient() {
		try {

			client = new LocalSocket();
			localAddr = new LocalSocketAddress(SERVER_NAME, LocalSocketAddress.Namespace.RESERVED);
			client.connect(localAddr);
			// Reads run on the UI thread: fail after 3 s, before an ANR, if the server does not answer.
			client.setSoTimeout(3000);
		} catch (IOException ex) {
			ex.printStackTrace();
			Log.d("luo", " IOException ");
			try {
				if (client != null)
					client.close();
			} catch (IOException ex2) {
				Log.e(TAG, "NullPointerException ex2");
			}
		}
	}

	/**
	 * To send the cmd message to sever
	 *
	 * @param msg
	 *            The string that to be sent to sever
	 * @return The return string that collected from the sever
	 * @throws IOException
	 */
	public String sendMessage(String msg) throws IOException {
		// Returned unchanged when there is no client or the exchange throws. readLine gives null
		// if the server closes without sending a line.
		String reMsg = "error";
		if (client == null) {
			Log.d(TAG, "the client is null");
		} else {
			OutputStream os = null;
			BufferedReader reader = null;
			try {
				os = client.getOutputStream();
				// The message goes out without a line terminator, but the reply is read as one
				// line.
				os.write(msg.getBytes());
				reader = new BufferedReader(new InputStreamReader(client.getInputStream()));
				reMsg = reader.readLine();
				System.out.println("response:" + reMsg);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (os != null)
					os.close();
				if (reader != null)
					reader.close();
				if (client != null)
					client.close();
			}
		}
		return reMsg;
	}
}
