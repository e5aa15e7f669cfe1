package com.lanvebex.licensing.admin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A tiny SOCKS5 proxy for tests: no authentication, or a user name and password (RFC 1929) when
 * given one; CONNECT only, relaying both ways. Counts the connections it relayed and the logins it
 * refused.
 */
final class SocksRelay implements AutoCloseable {
	final AtomicInteger relayed = new AtomicInteger(), refused = new AtomicInteger();
	private final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
	private final String login;

	SocksRelay() throws IOException {
		this(null, null);
	}

	SocksRelay(String user, String password) throws IOException {
		login = user == null ? null : user + ":" + password;
		Thread accept = new Thread(() -> {
			try {
				while (true) {
					Socket client = server.accept();
					new Thread(() -> serve(client)).start();
				}
			} catch (IOException closed) {
				// the relay is closed
			}
		});
		accept.setDaemon(true);
		accept.start();
	}

	int getPort() {
		return server.getLocalPort();
	}

	private void serve(Socket client) {
		try (Socket c = client) {
			DataInputStream in = new DataInputStream(c.getInputStream());
			OutputStream out = c.getOutputStream();
			in.readUnsignedByte(); // version 5
			in.readFully(new byte[in.readUnsignedByte()]); // offered methods
			out.write(new byte[] { 5, (byte) (login == null ? 0 : 2) }); // no authentication, or a user name and password
			if (login != null) {
				in.readUnsignedByte(); // version 1
				String given = new String(in.readNBytes(in.readUnsignedByte()), "UTF-8") + ":" + new String(in.readNBytes(in.readUnsignedByte()), "UTF-8");
				out.write(new byte[] { 1, (byte) (login.equals(given) ? 0 : 1) });
				if (!login.equals(given)) {
					refused.incrementAndGet();
					return;
				}
			}
			byte[] head = new byte[4]; // version, CONNECT, reserved, address type
			in.readFully(head);
			byte[] address = new byte[head[3] == 1 ? 4 : head[3] == 4 ? 16 : in.readUnsignedByte()];
			in.readFully(address);
			int port = in.readUnsignedShort();
			String host = head[3] == 3 ? new String(address, "US-ASCII") : InetAddress.getByAddress(address).getHostAddress();
			try (Socket target = new Socket(host, port)) {
				out.write(new byte[] { 5, 0, 0, 1, 127, 0, 0, 1, 0, 0 });
				relayed.incrementAndGet();
				Thread back = new Thread(() -> copy(target, c));
				back.start();
				copy(c, target);
				back.join();
			}
		} catch (IOException | InterruptedException e) {
			// the client or the target went away
		}
	}

	private static void copy(Socket from, Socket to) {
		try {
			InputStream in = from.getInputStream();
			in.transferTo(to.getOutputStream());
			to.shutdownOutput();
		} catch (IOException e) {
			// one side closed
		}
	}

	@Override
	public void close() throws IOException {
		server.close();
	}
}
