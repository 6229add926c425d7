package stubs;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.nio.file.Path;

/**
 * Stand-in for the phone's LocalSocket transport, which Robolectric lacks: a reserved-namespace name
 * connects to the Unix-domain socket file of that name in the folder that the system property
 * modechange.sockets sets (target/sockets by default).
 */
@Implements(LocalSocket.class)
public class ShadowLocalSocket {
	private SocketChannel channel;

	public static Path socketFile(String name) {
		return Path.of(System.getProperty("modechange.sockets", "target/sockets"), name);
	}

	@Implementation
	protected void connect(LocalSocketAddress endpoint) throws IOException {
		channel = SocketChannel.open(UnixDomainSocketAddress.of(socketFile(endpoint.getName())));
	}

	@Implementation
	protected InputStream getInputStream() throws IOException {
		return Channels.newInputStream(connected());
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

	private SocketChannel connected() throws IOException {
		if (channel == null || !channel.isOpen())
			throw new IOException("not connected");
		return channel;
	}
}
