package stubs;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.file.Path;

/**
 * Stand-in for the phone's LocalSocket transport, which Robolectric lacks: a reserved-namespace name
 * connects to the Unix-domain socket file of that name in the folder that the system property
 * modechange.sockets sets (target/sockets by default). A read waits at most the setSoTimeout milliseconds
 * for data, as with the real socket.
 */
@Implements(LocalSocket.class)
public class ShadowLocalSocket {
	private SocketChannel channel;
	private int timeout;

	public static Path socketFile(String name) {
		return Path.of(System.getProperty("modechange.sockets", "target/sockets"), name);
	}

	@Implementation
	protected void connect(LocalSocketAddress endpoint) throws IOException {
		channel = SocketChannel.open(UnixDomainSocketAddress.of(socketFile(endpoint.getName())));
	}

	@Implementation
	protected void setSoTimeout(int n) {
		timeout = n;
	}

	@Implementation
	protected InputStream getInputStream() throws IOException {
		return new FilterInputStream(Channels.newInputStream(connected())) {
			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				awaitData();
				return super.read(b, off, len);
			}
		};
	}

	@Implementation
	protected OutputStream getOutputStream() throws IOException {
		return Channels.newOutputStream(connected());
	}

	@Implementation
	protected void close() throws IOException {
		if (channel != null)
			channel.close();
	}

	private void awaitData() throws IOException {
		if (timeout == 0)
			return;
		connected().configureBlocking(false);
		try (Selector selector = Selector.open()) {
			channel.register(selector, SelectionKey.OP_READ);
			if (selector.select(timeout) == 0)
				throw new SocketTimeoutException("read timed out");
		}
		channel.configureBlocking(true);
	}

	private SocketChannel connected() throws IOException {
		if (channel == null || !channel.isOpen())
			throw new IOException("not connected");
		return channel;
	}
}
