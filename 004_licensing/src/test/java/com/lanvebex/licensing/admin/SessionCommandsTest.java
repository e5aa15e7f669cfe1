package com.lanvebex.licensing.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvebex.licensing.admin.interfaces.IAdminMessageFactory;
import com.lanvebex.licensing.admin.interfaces.IAdminTransport;
import com.lanvebex.licensing.admin.interfaces.ISetConfig;
import com.lanvebex.licensing.admin.transport.AdminMessageFactory;
import com.lanvebex.licensing.admin.transport.AdminTransportFactory;
import com.lanvebex.licensing.data.ServerParametersStruct;
import com.lanvebex.licensing.standin.LicenseServer;
import com.lanvebex.licensing.util.Misc;

import java.io.IOException;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** connect (password, -readOnly, -proxy), getServerInfo, disconnect, stopServer. */
public class SessionCommandsTest {
	private LicenseServer server;

	@Before
	public void startServer() throws IOException {
		server = LicenseServer.start("-port", "0", "-name", "licsrv1");
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Opens an admin session on the server from the test itself. */
	static IAdminTransport open(LicenseServer server, String password, boolean readOnly) throws IOException {
		// All settings go on the transport before the connect message is sent; a null password
		// leaves none set.
		IAdminTransport transport = new AdminTransportFactory().createAdminTransport();
		transport.setServerMachine("localhost");
		transport.setAdminPort(server.getPort());
		transport.setReadOnlyMode(readOnly);
		if (password != null)
			transport.setConnectionPassword(password.toCharArray());
		// The session opens by sending the connect message; the returned transport stays connected
		// until disconnect().
		transport.executeMessage(AdminMessageFactory.create().createConnectMessage());
		return transport;
	}

	/** Gives the server a full and a restricted access password. */
	static void setPasswords(LicenseServer server, String full, String restricted) throws IOException {
		IAdminTransport transport = open(server, null, false);
		IAdminMessageFactory factory = AdminMessageFactory.create();
		// Reads the current parameters, changes only the two credentials, and writes the whole
		// structure back.
		ServerParametersStruct config = transport.executeMessage(factory.createGetConfigMessage()).getServerParameters();
		config.setAdminRWCredentials(Misc.encodeBasicCredentials(full));
		config.setAdminROCredentials(Misc.encodeBasicCredentials(restricted));
		ISetConfig set = factory.createSetConfigMessage();
		set.setServerParameters(config);
		assertTrue(transport.executeMessage(set).isCompleted());
		transport.disconnect();
	}

	@Test
	public void connectAsksThePasswordAndRefusesAWrongOne() throws Exception {
		setPasswords(server, "full1", "restricted1");
		ConsoleRunner run = ConsoleRunner.type(ConsoleRunner.connect(server), "wrong",
				ConsoleRunner.connect(server), "full1", "getServerInfo", "disconnect", "getServerInfo");
		// Each password prompt adds a split point: 3 parts means exactly two prompts, one per
		// connect, and parts[1] holds the answer to the wrong password.
		String[] parts = run.output.split("Password: ");
		assertEquals(run.output, 3, parts.length);
		assertTrue(run.output, parts[1].contains("Invalid password."));
		// After the good login, licsrv1 must appear twice before the disconnect, and getServerInfo
		// afterwards must report no connection.
		assertTrue(run.output, parts[2].matches("(?s).*Computer name: licsrv1.*Computer name: licsrv1.*Not connected to a server.*"));
		assertEquals(100, run.exitCode);
	}

	@Test
	public void secondReadWriteAdminIsRefusedAndReadOnlyCannotChange() throws Exception {
		setPasswords(server, "full1", "restricted1");
		// holder keeps the read-write session for the whole test, so the console's later full
		// login is refused.
		IAdminTransport holder = open(server, "full1", false);
		// The console joins read-only with the restricted password, tries stopServer, reads the
		// server info, then tries a read-write connect with full1.
		ConsoleRunner run = ConsoleRunner.type(ConsoleRunner.connect(server) + " -readOnly", "restricted1",
				"stopServer", "yes", "getServerInfo", ConsoleRunner.connect(server), "full1");
		assertTrue(run.output, run.output.contains("Another administrator is already connected to localhost (localhost)."));
		assertTrue(run.output, run.output.contains("Read-only session: commands that change the server are refused. The read-write session is held by localhost."));
		assertTrue(run.output, run.output.contains("Operation not permitted."));
		assertTrue(run.output, run.output.contains("Computer name: licsrv1"));
		holder.executeMessage(AdminMessageFactory.create().createConnectMessage());
		holder.disconnect();
	}

	@Test
	public void connectThroughASocksProxy() throws Exception {
		try (SocksRelay relay = new SocksRelay()) {
			// The first connect gives -proxy only a host and is refused; the second adds the
			// relay's port.
			ConsoleRunner run = ConsoleRunner.type(ConsoleRunner.connect(server) + " -proxy 127.0.0.1",
					ConsoleRunner.connect(server) + " -proxy 127.0.0.1 " + relay.getPort(), "getServerInfo", "disconnect");
			assertTrue(run.output, run.output.contains("Invalid number of values for option -proxy."));
			assertTrue(run.output, run.output.matches("(?s).*Computer name: licsrv1.*Computer name: licsrv1.*"));
			// At least one link passed through the relay, so the session went through the proxy.
			assertTrue(relay.relayed.get() > 0);
		}
		// a proxy that asks for a login: a wrong one is told so; a good one holds for the whole session,
		// on the links opened after the first one closed (idle for 5 s), to its end
		try (SocksRelay relay = new SocksRelay("px", "pxpw")) {
			String proxied = ConsoleRunner.connect(server) + " -proxy 127.0.0.1 " + relay.getPort();
			// The login px/wrong fails; px/pxpw succeeds, then sleep 6 outlasts the 5 s idle time,
			// so getServerInfo needs a new link through the relay with the same login.
			ConsoleRunner run = ConsoleRunner.type(proxied, "px", "wrong", proxied, "px", "pxpw", "sleep 6", "getServerInfo", "disconnect");
			assertTrue(run.output, run.output.matches("(?s).*Proxy authentication failed\\..*Computer name: licsrv1.*Computer name: licsrv1.*"));
			// Exactly one refusal: every later link of the good session authenticates.
			assertEquals(run.output, 1, relay.refused.get());
			assertTrue(run.output, relay.relayed.get() >= 2); // a link after the idle time
		}
		// Runs after both relays are closed; a read-write connect succeeds here only if the
		// proxied session's disconnect released the session.
		open(server, null, false).disconnect(); // the session ended: another admin gets in
	}

	@Test
	public void stopServerAsksForConfirmation() throws Exception {
		ConsoleRunner run = ConsoleRunner.type(ConsoleRunner.connect(server), "stopServer", "no", "getServerInfo",
				"stopServer", "yes", "sleep 1", "getServerInfo");
		// The first stopServer is declined and the server still answers; the second is confirmed
		// and the next command finds the connection lost.
		assertTrue(run.output, run.output.matches("(?s).*Stop the license server localhost \\(yes or no\\)\\? .*Operation cancelled."
				+ ".*Computer name: licsrv1.*The license server is stopping.*The connection to the server was lost.*"));
		// Connecting must fail: if it succeeds, the AssertionError thrown is not caught by the
		// IOException handler.
		try (Socket socket = new Socket("localhost", server.getPort())) {
			throw new AssertionError("the server still listens");
		} catch (IOException expected) {
			// stopped
		}
	}
}
