// Part of the license-server stand-in (the license server the admin console and UI administer).
package com.lanvebex.licensing.standin;

import com.lanvebex.licensing.admin.interfaces.IAdminChannel.Abilities;
import com.lanvebex.licensing.admin.transport.AdminMessage;
import com.lanvebex.licensing.admin.transport.HttpAdminTransport;
import com.lanvebex.licensing.data.ServerParametersStruct;
import com.lanvebex.licensing.exceptions.OperationNotPermitted;
import com.lanvebex.licensing.exceptions.OperationNotSupported;
import com.lanvebex.licensing.exceptions.ServerAuthenticationRequired;
import com.lanvebex.licensing.exceptions.ServerInternalErrorException;
import com.lanvebex.licensing.util.Misc;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A small license server for the admin programs to administer: it listens on the admin port for
 * the HTTP admin protocol of {@link HttpAdminTransport}, keeps its state in memory, and answers each
 * message type with the handler registered for it (see the handler classes' register methods).
 * <p>
 * Options: {@code -port N} admin port (default 4084, 0 = a free port), {@code -name computerName}
 * (default: this machine's host name), {@code -remote} (every client counts as remote, so the
 * remote-admin policy can be tried from this machine), {@code -usage file} (see UsageState),
 * {@code -cloud} (multi-tenant), {@code -nomad} (borrows from providers, see NomadHandlers).
 */
public class LicenseServer {
	/** Answers one kind of admin message: reads the request's values and puts the answer's. */
	interface Handler {
		void answer(Request request) throws IOException;
	}

	/** The optional abilities this server handles, advertised on Connect; each area adds its own. */
	final Set<Abilities> abilities = EnumSet.of(Abilities.RestrictedRemoteAdmin);

	/** Sessions unused this long are dropped, by default (licensing parameter AdminSessionTimeout). */
	static final long SESSION_TIMEOUT = 2 * 60 * 60 * 1000L;

	final String computerName;
	final long computerId;
	final boolean allClientsRemote;
	final long startTime = System.currentTimeMillis();
	final ServerLog log = new ServerLog();
	/** The configuration; replaced as a whole on change, never modified in place. */
	volatile ServerParametersStruct config;
	boolean customCertificate;
	/** A multi-tenant (cloud) server: -cloud. */
	boolean cloud;

	private final Map<String, Handler> handlers = new HashMap<>();
	/** The message types that change the server's state: refused to read-only sessions. */
	private final Set<String> changing = new HashSet<>();
	private final Map<String, Session> sessions = new HashMap<>();
	private final AtomicReference<HttpServer> http = new AtomicReference<>();

	private LicenseServer(String computerName, boolean allClientsRemote) {
		this.computerName = computerName;
		this.computerId = computerId(computerName);
		this.allClientsRemote = allClientsRemote;
		ServerHandlers.register(this);
		ConfigHandlers.register(this);
		UsageHandlers.register(this);
		LogHandlers.register(this);
		StatsHandlers.register(this);
		MailHandlers.register(this);
		CertificateHandlers.register(this);
		NomadHandlers.register(this);
		CloudHandlers.register(this);
		AuthorizationHandlers.register(this);
		LicenseHandlers.register(this);
	}

	public static void main(String[] args) throws IOException {
		try {
			start(args);
		} catch (IllegalArgumentException e) {
			System.err.println(e.getMessage());
			System.err.println("usage: LicenseServer [-port N] [-name computerName] [-remote] [-usage file] [-cloud] [-nomad]");
			System.exit(2);
		}
	}

	/** Starts a server with the given options (see the class comment) and returns it, listening. */
	public static LicenseServer start(String... options) throws IOException {
		int port = 4084;
		String name = null;
		boolean remote = false;
		String usage = null;
		boolean cloud = false;
		boolean nomad = false;
		for (int i = 0; i < options.length; i++)
			switch (options[i]) {
			case "-port":
				port = Integer.parseInt(value(options, ++i));
				break;
			case "-name":
				name = value(options, ++i);
				break;
			case "-remote":
				remote = true;
				break;
			case "-usage": // the usage file (see UsageState)
				usage = value(options, ++i);
				break;
			case "-nomad": // lends nothing, borrows from the providers the nomad commands name
				nomad = true;
				break;
			case "-cloud":
				cloud = true;
				break;
			default:
				throw new IllegalArgumentException("unknown option " + options[i]);
			}
		LicenseServer server = new LicenseServer(name != null ? name : InetAddress.getLocalHost().getHostName(), remote);
		server.cloud = cloud;
		NomadHandlers.setNomad(server, nomad);
		UsageState.of(server).file = usage;
		HttpServer http = server.bind(port);
		port = http.getAddress().getPort();
		ServerParametersStruct config = new ServerParametersStruct(server.computerName, server.computerId);
		config.setAdminPort(port);
		config.setLicensingPort(port + 1);
		config.setFailoverPort(port + 2);
		config.setEnableRemoteAdmin((byte) 1);
		server.config = config;
		server.http.set(http);
		http.start();
		server.log.add("server " + server.computerName + " started, admin port " + port);
		return server;
	}

	private static String value(String[] options, int i) {
		if (i >= options.length)
			throw new IllegalArgumentException("option " + options[i - 1] + " needs a value");
		return options[i];
	}

	/** @return the admin port the server listens on */
	public int getPort() {
		return config.getAdminPort();
	}

	/** Stops listening; the sessions end with it. */
	public void stop() {
		HttpServer current = http.getAndSet(null);
		if (current == null)
			return;
		current.stop(0);
		log.add("server stopped");
	}

	/** Registers the handler of a message type that only reads the server's state. */
	void reads(Class<?> messageType, Handler handler) {
		handlers.put(messageType.getSimpleName(), handler);
	}

	/** Registers the handler of a message type that changes the server's state. */
	void changes(Class<?> messageType, Handler handler) {
		reads(messageType, handler);
		changing.add(messageType.getSimpleName());
	}

	/** @return a stable id for a computer name (the same name in any case gives the same id) */
	static long computerId(String name) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(name.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8));
			return ByteBuffer.wrap(digest).getLong();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** @return a server bound to the admin port, not started yet */
	HttpServer bind(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext(HttpAdminTransport.PATH, this::exchange);
		return server;
	}

	/** Serves on the given (bound) server instead of the current one. */
	void moveTo(HttpServer next) {
		next.start();
		http.getAndSet(next).stop(0);
		log.add("admin port moved to " + next.getAddress().getPort());
	}

	/**
	 * Server status bits: a standalone server is ready (1) once it holds a license; before, only its
	 * licensing port is open (128). A failover member is operational (and ready) only with its
	 * cluster peers connected; no peer ever connects to this stand-in, so it reports no operational
	 * bits, not ready: only "licenses installed" (64) when it holds any.
	 */
	int status() {
		boolean licensed = !LicenseStore.of(this).licenses().isEmpty();
		return config.isFailoverMode() ? (licensed ? 64 : 0) : licensed ? 1 : 128;
	}

	/** @return the session of the read-write admin, null if none */
	Session readWriteSession() {
		for (Session session : sessions.values())
			if (!session.readOnly)
				return session;
		return null;
	}

	Session openSession(String host, boolean readOnly) {
		Session session = new Session(host, readOnly);
		sessions.put(session.id, session);
		log.add("admin connected from " + session);
		return session;
	}

	private void exchange(HttpExchange exchange) throws IOException {
		Runnable afterAnswer = null;
		try {
			if (exchange.getRequestMethod().equals("DELETE")) {
				endSession(exchange.getRequestHeaders().getFirst(HttpAdminTransport.SESSION));
				exchange.sendResponseHeaders(200, -1);
				return;
			}
			AdminMessage message;
			try (ObjectInputStream in = new ObjectInputStream(exchange.getRequestBody())) {
				message = (AdminMessage) in.readObject();
			} catch (ClassNotFoundException e) {
				throw new IOException(e);
			}
			Request request = new Request(this, exchange, message);
			try {
				synchronized (this) {
					dispatch(request);
				}
			} catch (IOException refusal) {
				log.add(request.type() + " from " + request.clientHost() + " refused: " + refusal.getClass().getSimpleName()
						+ (refusal.getMessage() == null ? "" : " (" + refusal.getMessage() + ")"));
				refuse(exchange, refusal);
				return;
			} catch (RuntimeException failure) {
				log.add(request.type() + " from " + request.clientHost() + " failed: " + failure);
				refuse(exchange, new ServerInternalErrorException(Misc.getExceptionTrace(failure), null));
				return;
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
				out.writeObject(message);
			}
			send(exchange, 200, bytes.toByteArray());
			afterAnswer = request.afterAnswer;
		} finally {
			exchange.close();
		}
		if (afterAnswer != null)
			new Thread(afterAnswer, "license-server").start();
	}

	/** Finds the session and the handler, checks the access, and lets the handler answer. */
	private void dispatch(Request request) throws IOException {
		String type = request.type();
		long now = System.currentTimeMillis();
		int timeout = ConfigHandlers.parameter(this, ConfigHandlers.ADMIN_SESSION_TIMEOUT); // minutes
		sessions.values().removeIf(s -> {
			boolean unused = now - s.lastUsed > timeout * 60_000L;
			if (unused)
				log.add("session of " + s + " dropped: unused for " + timeout + " minutes");
			return unused;
		});
		Session session = sessions.get(request.header(HttpAdminTransport.SESSION));
		if (session == null && !type.equals("IConnect"))
			throw new ServerAuthenticationRequired("no open admin session");
		Handler handler = handlers.get(type);
		if (handler == null)
			throw new OperationNotSupported(type);
		if (session != null) {
			if (session.readOnly && changing.contains(type))
				throw new OperationNotPermitted(type + " needs a read-write session");
			session.lastUsed = now;
		}
		request.session = session;
		LogHandlers.answer(this, handler, request);
	}

	private synchronized void endSession(String id) {
		Session session = id == null ? null : sessions.remove(id);
		if (session != null)
			log.add("admin disconnected: " + session);
	}

	/** Answers a refusal: 401 for credentials, else the exception's simple name in X-Admin-Error. */
	private static void refuse(HttpExchange exchange, IOException refusal) throws IOException {
		exchange.getResponseHeaders().set(HttpAdminTransport.ERROR, refusal.getClass().getSimpleName());
		int status = refusal instanceof ServerAuthenticationRequired ? 401 : refusal instanceof ServerInternalErrorException ? 500 : 403;
		String text = refusal.getMessage();
		send(exchange, status, text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
