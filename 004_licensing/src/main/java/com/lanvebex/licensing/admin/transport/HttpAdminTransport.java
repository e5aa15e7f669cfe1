package com.lanvebex.licensing.admin.transport;

import com.lanvebex.licensing.admin.interfaces.IAdminChannel;
import com.lanvebex.licensing.admin.interfaces.IAdminDisconnectListener;
import com.lanvebex.licensing.admin.interfaces.IAdminMessage;
import com.lanvebex.licensing.admin.interfaces.IAdminMessageCallbacks;
import com.lanvebex.licensing.admin.interfaces.IAdminTransport;
import com.lanvebex.licensing.admin.interfaces.IConnect;
import com.lanvebex.licensing.data.UID;
import com.lanvebex.licensing.exceptions.ProxyAuthenticationFailed;
import com.lanvebex.licensing.exceptions.ServerAuthenticationRequired;
import com.lanvebex.licensing.util.Base64;
import com.lanvebex.licensing.util.Misc;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.SocketException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The admin transport: sends each message to the server's admin port as an HTTP POST of the
 * serialised {@link AdminMessage} and fills the same message with the answer.
 * <p>
 * Headers sent: {@code Authorization: Basic <credentials>} (as Misc.encodeBasicCredentials gives
 * them), {@link #SESSION} once connected, {@link #READ_ONLY} for a read-only session and the
 * customer, admin id and mode when set. Refusals: 401 is ServerAuthenticationRequired, 407 (and a
 * SOCKS proxy's refusal of its login) ProxyAuthenticationFailed; any other refusal names in
 * {@link #ERROR} the class of {@code com.lanvebex.licensing.exceptions} to throw, with the body as
 * its message.
 * <p>
 * The answer of an IConnect also carries what the transport reports about the server:
 * "Session", "Abilities" (names of IAdminChannel.Abilities), "GenerationDate", "ReadWriteHost",
 * "InCloud", "Nomad", "NomadId", "Customer", "ManagedByCustomer".
 */
public class HttpAdminTransport implements IAdminTransport {
	public static final String PATH = "/admin";
	public static final String SESSION = "X-Admin-Session";
	public static final String READ_ONLY = "X-Admin-ReadOnly";
	public static final String CUSTOMER = "X-Admin-Customer";
	public static final String ADMIN_ID = "X-Admin-Id";
	public static final String ADMIN_MODE = "X-Admin-Mode";
	public static final String ERROR = "X-Admin-Error";

	private final IAdminMessageCallbacks callbacks;
	private final List<IAdminDisconnectListener> listeners = new CopyOnWriteArrayList<>();
	private String serverMachine;
	private int adminPort;
	private Proxy proxy;
	private String credentials;
	private String proxyCredentials;
	private String customer;
	private byte[] customerKey;
	private UID adminId;
	private String adminMode;
	private boolean readOnly;
	private String session;
	private boolean exitHookAdded;
	private Thread exitHook;
	private AdminMessage connection = new AdminMessage(IConnect.class.getName());
	/** The login the proxy was given on a link of this transport, for its later links. */
	private PasswordAuthentication proxyLogin;
	/** The JVM's default authenticator is set for the time of one exchange through a proxy at a time. */
	private static final Object PROXY_LOGINS = new Object();

	public HttpAdminTransport(IAdminMessageCallbacks callbacks) {
		this.callbacks = callbacks;
	}

	@Override
	public <T> T executeMessage(T message) throws IOException {
		AdminMessage request = AdminMessage.of(message);
		if (callbacks != null)
			callbacks.requestCB((IAdminMessage) message);
		AdminMessage answer = throughProxy(() -> {
			HttpURLConnection http = open("POST");
			http.setDoOutput(true);
			try (OutputStream out = http.getOutputStream(); ObjectOutputStream oout = new ObjectOutputStream(out)) {
				oout.writeObject(request);
			}
			try (InputStream in = answerStream(http); ObjectInputStream oin = new ObjectInputStream(in)) {
				return (AdminMessage) oin.readObject();
			} catch (ClassNotFoundException e) {
				throw new IOException(e);
			}
		});
		try {
			request.takeAnswer(answer);
		} catch (Exception e) {
			throw new IOException(e);
		}
		if (message instanceof IConnect) {
			connection = answer;
			session = (String) answer.get("Session");
			// the session ends with the program when nobody disconnected it
			if (!exitHookAdded) {
				exitHook = new Thread(this::disconnect);
				Runtime.getRuntime().addShutdownHook(exitHook);
				exitHookAdded = true;
			}
		}
		if (callbacks != null)
			callbacks.responseCB((IAdminMessage) message);
		return message;
	}

	/** An exchange with the server. */
	private interface Exchange<T> {
		T run() throws IOException;
	}

	/**
	 * Runs the exchange; through a proxy, with an authenticator (the JVM's default one, for the
	 * exchange's time) that answers the proxy's login request with the login given on an earlier
	 * link of this transport, else with the program's own authenticator, and keeps what that gives:
	 * a SOCKS proxy asks on each new link, and the programs remove their authenticator once
	 * connected. A SOCKS proxy's refusal of the login is ProxyAuthenticationFailed.
	 */
	private <T> T throughProxy(Exchange<T> exchange) throws IOException {
		if (proxy == null)
			return exchange.run();
		synchronized (PROXY_LOGINS) {
			Authenticator given = Authenticator.getDefault();
			Authenticator.setDefault(new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					boolean socks = "SOCKS5".equals(getRequestingProtocol());
					if (socks && proxyLogin != null)
						return proxyLogin;
					PasswordAuthentication login = given == null ? null
							: given.requestPasswordAuthenticationInstance(getRequestingHost(), getRequestingSite(), getRequestingPort(),
									getRequestingProtocol(), getRequestingPrompt(), getRequestingScheme(), getRequestingURL(), getRequestorType());
					if (socks)
						proxyLogin = login;
					return login;
				}
			});
			try {
				return exchange.run();
			} catch (SocketException e) {
				if (!"SOCKS : authentication failed".equals(e.getMessage()))
					throw e;
				proxyLogin = null;
				throw new ProxyAuthenticationFailed(e.getMessage());
			} finally {
				Authenticator.setDefault(given);
			}
		}
	}

	private HttpURLConnection open(String method) throws IOException {
		URL url = new URL("http", serverMachine, adminPort, PATH);
		HttpURLConnection http = (HttpURLConnection) (proxy == null ? url.openConnection() : url.openConnection(proxy));
		http.setRequestMethod(method);
		http.setUseCaches(false);
		if (credentials != null)
			http.setRequestProperty("Authorization", "Basic " + credentials);
		if (proxyCredentials != null)
			http.setRequestProperty("Proxy-Authorization", "Basic " + proxyCredentials);
		if (session != null)
			http.setRequestProperty(SESSION, session);
		if (readOnly)
			http.setRequestProperty(READ_ONLY, "true");
		if (customer != null)
			http.setRequestProperty(CUSTOMER, customer + ":" + Base64.encodeToString(customerKey, false));
		if (adminId != null)
			http.setRequestProperty(ADMIN_ID, adminId.toString());
		if (adminMode != null)
			http.setRequestProperty(ADMIN_MODE, adminMode);
		return http;
	}

	/** @return the body of a successful answer, or throws what the refusal stands for */
	private static InputStream answerStream(HttpURLConnection http) throws IOException {
		int code = http.getResponseCode();
		if (code == HttpURLConnection.HTTP_OK)
			return http.getInputStream();
		InputStream err = http.getErrorStream();
		String text = err == null ? null : new String(err.readAllBytes(), StandardCharsets.UTF_8);
		if (text != null && text.isEmpty())
			text = null;
		if (code == HttpURLConnection.HTTP_UNAUTHORIZED)
			throw new ServerAuthenticationRequired(text);
		if (code == HttpURLConnection.HTTP_PROXY_AUTH)
			throw new ProxyAuthenticationFailed(text);
		String error = http.getHeaderField(ERROR);
		if (error == null)
			throw new IOException("HTTP " + code + (text == null ? "" : ": " + text));
		Class<?> type;
		try {
			type = Class.forName("com.lanvebex.licensing.exceptions." + error);
		} catch (ClassNotFoundException e) {
			throw new IOException(error + ": " + text);
		}
		try {
			throw (IOException) type.getConstructor(String.class).newInstance(text);
		} catch (NoSuchMethodException e) {
			// ServerInternalErrorException: the text is also its data
			try {
				throw (IOException) type.getConstructor(String.class, byte[].class).newInstance(text,
						text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8));
			} catch (ReflectiveOperationException e2) {
				throw new IOException(error + ": " + text);
			}
		} catch (ReflectiveOperationException e) {
			throw new IOException(error + ": " + text);
		}
	}

	@Override
	public boolean hasAbility(IAdminChannel.Abilities ability) {
		Object abilities = connection.get("Abilities");
		return ability == null || (abilities != null && Arrays.asList((String[]) abilities).contains(ability.name()));
	}

	@Override
	public boolean isConnected() {
		return session != null;
	}

	/** Ends the session on the server and tells the listeners. */
	@Override
	public void disconnect() {
		if (exitHookAdded) {
			try {
				Runtime.getRuntime().removeShutdownHook(exitHook);
			} catch (IllegalStateException e) {
				// the program is ending and the hook is running
			}
			exitHookAdded = false;
			exitHook = null;
		}
		if (session == null)
			return;
		try {
			throughProxy(() -> {
				HttpURLConnection http = open("DELETE");
				http.getResponseCode();
				http.disconnect();
				return null;
			});
		} catch (IOException e) {
			// the session is given up all the same
		}
		session = null;
		connection = new AdminMessage(IConnect.class.getName());
		for (IAdminDisconnectListener listener : listeners)
			listener.connectionClosed(serverMachine);
	}

	@Override
	public void addDisconnectListener(IAdminDisconnectListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeDisconnectListener(IAdminDisconnectListener listener) {
		listeners.remove(listener);
	}

	@Override
	public String getServerMachine() {
		return serverMachine;
	}

	@Override
	public void setServerMachine(String serverMachine) {
		this.serverMachine = serverMachine;
	}

	@Override
	public int getAdminPort() {
		return adminPort;
	}

	@Override
	public void setAdminPort(int adminPort) {
		this.adminPort = adminPort;
	}

	@Override
	public Proxy getProxy() {
		return proxy;
	}

	@Override
	public void setProxy(Proxy proxy) {
		this.proxy = proxy;
		proxyLogin = null;
	}

	@Override
	public void setConnectionCredentials(String credentials) {
		this.credentials = credentials;
	}

	@Override
	public void setConnectionPassword(char[] password) {
		credentials = Misc.encodeBasicCredentials(new String(password));
	}

	@Override
	public void forceConnectionCredentials(String secret, boolean proxy) {
		if (proxy)
			proxyCredentials = secret;
		else
			credentials = secret;
	}

	@Override
	public void setCustomerParams(String customerId, byte[] key) {
		customer = customerId;
		customerKey = key;
	}

	@Override
	public void setAdminId(UID adminId) {
		this.adminId = adminId;
	}

	@Override
	public void setAdminMode(String adminMode) {
		this.adminMode = adminMode;
	}

	@Override
	public boolean isReadOnlyMode() {
		return readOnly;
	}

	@Override
	public void setReadOnlyMode(boolean readOnly) {
		this.readOnly = readOnly;
	}

	@Override
	public long getGenerationDate() {
		Object date = connection.get("GenerationDate");
		return date == null ? 0 : (Long) date;
	}

	@Override
	public String getReadWriteHost() {
		Object host = connection.get("ReadWriteHost");
		return host == null ? "" : (String) host;
	}

	@Override
	public String getCustomer() {
		return customer != null ? customer : (String) connection.get("Customer");
	}

	@Override
	public boolean isCustomer() {
		return getCustomer() != null;
	}

	@Override
	public boolean isManagedByCustomer() {
		return Boolean.TRUE.equals(connection.get("ManagedByCustomer"));
	}

	@Override
	public boolean isInCloud() {
		return Boolean.TRUE.equals(connection.get("InCloud"));
	}

	@Override
	public boolean isNomad() {
		return Boolean.TRUE.equals(connection.get("Nomad"));
	}

	@Override
	public String getNomadId() {
		return (String) connection.get("NomadId");
	}
}
