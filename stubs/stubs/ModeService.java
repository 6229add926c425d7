package stubs;

import java.io.Closeable;
import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Plain stand-in for the phone's mode service: on a Unix-domain socket file it reads one command a
 * connection, as it comes, answers "ok" to change_mode 11 and change_mode 12 and "error" to anything
 * else, each with a line end, and closes the connection. Alone: java stubs/stubs/ModeService.java FILE
 */
public class ModeService implements Runnable, Closeable {
	private final ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);

	public ModeService(Path file) throws IOException {
		Files.createDirectories(file.toAbsolutePath().getParent());
		Files.deleteIfExists(file);
		server.bind(UnixDomainSocketAddress.of(file));
	}

	public static void main(String[] args) throws IOException {
		new ModeService(Path.of(args[0])).run();
	}

	@Override
	public void run() {
		while (server.isOpen()) {
			try (SocketChannel client = server.accept()) {
				ByteBuffer command = ByteBuffer.allocate(256);
				client.read(command);
				String cmd = new String(command.array(), 0, command.position());
				String reply = cmd.equals("change_mode 11") || cmd.equals("change_mode 12") ? "ok\n" : "error\n";
				client.write(ByteBuffer.wrap(reply.getBytes()));
			} catch (IOException e) {
				System.err.println("ModeService: " + e);
			}
		}
	}

	@Override
	public void close() throws IOException {
		server.close();
	}
}
