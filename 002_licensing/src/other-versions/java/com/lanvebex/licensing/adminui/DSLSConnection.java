/*
 * Keeps one licensing server entry for the admin UI and acts as the invocation handler behind a
 * HostConnection dynamic proxy built by the admin main's transport factory. createHostConnection
 * wires handler and proxy together, so host, port and proxy settings are read from the transport
 * while names, ids, flags and the comment live here. Request and response callbacks toggle a busy
 * cursor and copy details from connect replies, telling the attached ServerConnection about
 * changes. serialize and unserialize turn an entry into one line of eleven comma-terminated fields
 * and back. setAdminMain must run before any connection is created.
 */
package com.lanvebex.licensing.adminui;

import com.lanvebex.licensing.admin.interfaces.IAdminChannel;
import com.lanvebex.licensing.admin.interfaces.IAdminMessage;
import com.lanvebex.licensing.admin.interfaces.IAdminMessageCallbacks;
import com.lanvebex.licensing.admin.interfaces.IConnect;
import com.lanvebex.licensing.admin.interfaces.IGetConfig;
import com.lanvebex.licensing.admin.interfaces.IRecycle;
import com.lanvebex.licensing.data.ComputerId;
import com.lanvebex.licensing.data.UID;
import com.lanvebex.licensing.exceptions.OperationNotPermitted;
import com.lanvebex.licensing.util.Misc;
import com.lanvebex.licensing.util.StringUtils;

import java.awt.Component;
import java.awt.Cursor;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.RootPaneContainer;

/**
 * This is the implementation of the "invocation handler" for the HostConnection interface (called by an appropriate
 * dynamic proxy). This class also implements IHostConnection.
 * 
 */
public final class DSLSConnection implements InvocationHandler, IHostConnection, IAdminMessageCallbacks {

	// Infos received through IConnect and stored here for fast and plain redisplay...
	private String computerName;
	private ComputerId computerId;

	/**
	 * Starts as UID.nullUID; serialize compares against that instance by identity to write an
	 * empty field.
	 */
	private UID failoverId;
	private String proxyUserName;
	private boolean selected;
	private String osName;
	private String version;
	// User set comment for this connection:
	private String comment;

	/**
	 * Receives state-change events and connect/config replies; stateChanged tolerates null but
	 * responseCB does not, so this must be set before replies arrive.
	 */
	private ServerConnection serverConnection;
	/**
	 * The HostConnection proxy itself, as set by createHostConnection; host, port, proxy,
	 * connection state and read-only mode are read from it.
	 */
	private IAdminChannel adminTransport;

	private boolean hostNameEntered, cloud;
	/**
	 * Low two bits of the last connect reply's status, expanded by getStatus.
	 */
	private int status;

	/**
	 * Shared by every instance for the transport factory and the busy cursor; null until
	 * setAdminMain runs.
	 */
	private static AdminMain adminMain;

	public static void setAdminMain(AdminMain aMain) {
		adminMain = aMain;
	}

	/**
	 * Builds the handler, has the factory wrap it in a HostConnection proxy, stores the proxy back
	 * as the handler's transport, then sets server, port, graphic admin mode and proxy on it. Only
	 * the proxy is returned, so the handler is reached through it.
	 */
	public static final HostConnection createHostConnection(String serverMachine,
			int adminPort,
			Proxy proxy,
			String computerName,
			ComputerId computerId,
			boolean hostNameEntered,
			String comment) {
		DSLSConnection dslsConn = new DSLSConnection(computerName, computerId, hostNameEntered, comment);
		HostConnection hostConn = (HostConnection)adminMain.getMessageTransportFactory()
			.createAdminTransport(HostConnection.class, dslsConn, dslsConn);
		dslsConn.setAdminTransport(hostConn);
		hostConn.setServerMachine(serverMachine);
		hostConn.setAdminPort(adminPort);
		hostConn.setAdminMode("graphic");
		hostConn.setProxy(proxy);
		hostConn.equals(hostConn);
		hostConn.hashCode();
		return hostConn;
	}

	private DSLSConnection(String computerName,
			ComputerId computerId,
			boolean hostNameEntered,
			String comment) {
		setComputerName(computerName);
		setComputerId(computerId);
		this.hostNameEntered = hostNameEntered;
		this.comment = comment;
		failoverId = UID.nullUID;
	}

	private void setAdminTransport(IAdminChannel adminTransport) {
		this.adminTransport = adminTransport;
	}

	@Override
	public final String getHostName() {
		return adminTransport.getServerMachine();
	}

	@Override
	public final void setHostName(String hostName) {
		adminTransport.setServerMachine(hostName);
		stateChanged();
	}

	@Override
	public final int getHostPort() {
		return adminTransport.getAdminPort();
	}

	@Override
	public final void setHostPort(int hostPort) {
		adminTransport.setAdminPort(hostPort);
		stateChanged();
	}

	@Override
	public final String getComputerName() {
		return this.computerName;
	}

	@Override
	public final ComputerId getComputerId() {
		return this.computerId;
	}

	@Override
	public void setComputerName(String computerName) {
		this.computerName = computerName;
	}

	@Override
	public void setComputerId(ComputerId computerId) {
		this.computerId = computerId;
	}

	@Override
	public final UID getFailoverId() {
		return failoverId;
	}

	@Override
	public final void setFailoverId(UID failoverId) {
		this.failoverId = failoverId;
	}

	@Override
	public final String getProxyUserName() {
		return proxyUserName;
	}

	@Override
	public final void setProxyUserName(String proxyUserName) {
		// Requires a non-null argument; a state event fires only when the name actually changes.
		if (!proxyUserName.equals(this.proxyUserName)) {
			this.proxyUserName = proxyUserName;
			stateChanged();
		}
	}

	@Override
	public final boolean isSelected() {
		return selected;
	}

	@Override
	public final void setSelected(boolean selected) {
		this.selected = selected;
	}

	@Override
	public final boolean isHostNameEntered() {
		return hostNameEntered;
	}

	@Override
	public final void setHostNameEntered(boolean hostNameEntered) {
		this.hostNameEntered = hostNameEntered;
	}

	@Override
	public final String getComment() {
		return comment;
	}

	@Override
	public final void setComment(String comment) {
		// Assumes the current comment is non-null; unchanged text fires no event.
		if (!this.comment.equals(comment)) {
			this.comment = comment;
			stateChanged();
		}
	}

	@Override
	public void setCloud(boolean cloud) {
		this.cloud = cloud;
	}

	@Override
	public boolean isCloud() {
		return cloud;
	}

	@Override
	public boolean isFullAccess() {
		return !adminTransport.isReadOnlyMode();
	}

	/**
	 * Shows the glass pane of the admin main's top-level window with a wait cursor while busy, and
	 * hides it again with the default cursor when not.
	 */
	private static final void setBusyCursor(boolean isBusy) {
		RootPaneContainer rootPane = (RootPaneContainer)adminMain.getTopLevelAncestor();
		Component glassPane = rootPane.getGlassPane();
		glassPane.setCursor(Cursor.getPredefinedCursor(isBusy ? Cursor.WAIT_CURSOR : Cursor.DEFAULT_CURSOR));
		glassPane.setVisible(isBusy);
	}

	/**
	 * Runs before each request; recycle requests to non-cloud servers block the calling thread for
	 * five seconds, and an interrupt only ends the wait early.
	 */
	public void requestCB(IAdminMessage request) {
		setBusyCursor(true);
		if (request instanceof IRecycle && !cloud)
			// Delay recycle requests to non-cloud servers
			try {
				Thread.sleep(5000);
			} catch (InterruptedException ex) {}
	}

	/**
	 * Runs on each reply: clears the busy cursor, then for connect replies refreshes the cached
	 * server details before handing the reply to the ServerConnection, and for config replies just
	 * hands it over.
	 */
	public void responseCB(IAdminMessage response) {
		setBusyCursor(false);
		if (response instanceof IConnect) {
			IConnect connect = (IConnect)response;

			String oldName = computerName;
			ComputerId oldId = computerId;
			boolean oldCloud = cloud;

			computerName = connect.getComputerName();
			computerId = connect.getComputerID();
			cloud = connect.isInCloud();
			// Version, release and service pack joined with dots, shown by getServerVersion while
			// connected.
			version = connect.getVersion() + '.' + connect.getRelease() + '.' + connect.getServicePack();
			osName = StringUtils.emptyForNull(connect.getOSName());
			status = connect.getStatus() & 0x3;
			serverConnection.examineConnectResponse((HostConnection)adminTransport, connect);

			// The id is compared by reference, so a new but equal id object still fires a state
			// event.
			if (computerId != oldId || !computerName.equals(oldName) || cloud != oldCloud) stateChanged();
		}
		else if (response instanceof IGetConfig) {
			serverConnection.examineGetConfigResponse((HostConnection)adminTransport, (IGetConfig)response);
		}
	}

	private final void stateChanged() {
		if (serverConnection != null) serverConnection.fireStateChanged();
	}

	@Override
	public ServerConnection getServerConnection() {
		return serverConnection;
	}

	@Override
	public void setServerConnection(ServerConnection serverConnection) {
		this.serverConnection = serverConnection;
	}

	@Override
	public String getServerGenerationDate() {
		return adminTransport.isConnected() ? Misc.toLocaleDateTimeFormat(adminTransport.getGenerationDate()) : "";
	}

	@Override
	public String getServerVersion() {
		return adminTransport.isConnected() ? version : "";
	}

	@Override
	public String getServerOSName() {
		return adminTransport.isConnected() ? osName : "";
	}

	private static final int[][] statuses = { {0x0100, 0x0080, 0x0040}, {0x0010, 0x0020, 0x0008}, {0x0001, 0x0004, 0x0002}};

	/**
	 * Picks the row for the given aspect (0 to 2); when connected, starts from its first flag,
	 * adds the second if status bit 0x1 is set and the third if bit 0x2 is set. Example: aspect 1
	 * with status 3 gives 0x10|0x20|0x08 = 0x38, status 0 gives 0x10, and disconnected always
	 * gives 0.
	 */
	@Override
	public int getStatus(int aspect) {
		int ret = 0;
		if (adminTransport.isConnected()) {
			int[] aspects = statuses[aspect];
			int status = this.status;
			ret = aspects[0];
			if (Misc.bitsSet(status, 0x0001)) ret |= aspects[1];
			if (Misc.bitsSet(status, 0x0002)) ret |= aspects[2];
		}
		return ret;
	}

	@Override
	public boolean executeTask(IConnectionTask task) {
		try {
			task.run();
			return true;
		}
		catch (OperationNotPermitted ex) {
			final String SYMBOL = "NotPermitted";
			String title = AdminMain.getNls(SYMBOL + ".Title");
			String text = AdminMain.getNls(SYMBOL + ".Text", getHostName());
			JOptionPane.showMessageDialog(AdminMain.getFrame(), text, title, JOptionPane.WARNING_MESSAGE);
		}
		catch (IOException ex) {
			adminTransport.disconnect();
			final String SYMBOL = "ConnectionLost";
			String title = AdminMain.getNls(SYMBOL + ".Title");
			String text = AdminMain.getNls(SYMBOL + ".Text", getHostName());
			JOptionPane.showMessageDialog(AdminMain.getFrame(), text, title, JOptionPane.ERROR_MESSAGE);
		}
		return false;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		Class<?> declaringClass = method.getDeclaringClass();
		if (Object.class.equals(declaringClass) && "equals".equals(method.getName())) return proxy == args[0];
		if (IHostConnection.class.equals(declaringClass) || Object.class.equals(declaringClass)) return method.invoke(this, args);
		return null;
	}

	/**
	 * Encodes '&' as "&a", ',' as "&c" and ';' as "&s" so a comment cannot split serialize's
	 * comma-separated fields; escaping '&' too keeps this reversible by unescapeComment. Example:
	 * "a,b&c" becomes "a&cb&ac".
	 */
	private static final String escapeComment(String comment) {
		if (comment.isEmpty()) return comment;
		StringBuilder sb = new StringBuilder(comment.length());
		for (char c : comment.toCharArray()) {
			switch (c) {
			case '&':
				sb.append("&a");
				break;
			case ',':
				sb.append("&c");
				break;
			case ';':
				sb.append("&s");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private static final String unescapeComment(String comment) {
		if (comment.isEmpty()) return comment;
		StringBuilder sb = new StringBuilder(comment.length());
		char[] symbs = comment.toCharArray();
		for (int i = 0; i < symbs.length; ++i) {
			char c = symbs[i];
			// A '&' followed by a, c or s decodes to '&', ',' or ';'; any other follower is
			// stepped back and reread, leaving the '&' literal, and a trailing '&' is kept.
			// Example: "a&cb&ac" gives back "a,b&c".
			if (c == '&' && i + 1 < symbs.length) {
				char next = symbs[++i];
				if (next == 'a')
					c = '&';
				else if (next == 'c')
					c = ',';
				else if (next == 's')
					c = ';';
				else
					--i;
			}
			sb.append(c);
		}
		return sb.toString();
	}

	@Override
	public String serialize() {
		StringBuilder s = new StringBuilder();
		s.append(getHostName()).append(',');
		s.append(getHostPort()).append(',');
		s.append(computerName).append(',');
		byte[] buf = computerId.getBytes();
		// Eight-byte ids are written as a decimal long, others in their text form; unserialize
		// treats a '-' at index 3 as text form and anything else as a long.
		if (buf.length == 8)
			s.append(Misc.bytesToLong(buf));
		else
			s.append(computerId);
		s.append(',');
		s.append(cloud).append(',');
		s.append(failoverId == UID.nullUID ? "" : String.valueOf(failoverId)).append(',');
		Proxy proxy = adminTransport.getProxy();
		// The proxy goes out in its toString form, which unserialize parses back.
		s.append(proxy == null ? "" : String.valueOf(proxy)).append(',');
		s.append(proxyUserName == null ? "" : proxyUserName).append(',');
		s.append(selected).append(',');
		s.append(hostNameEntered).append(',');
		s.append(escapeComment(comment)).append(',');
		return s.toString();
	}

	/**
	 * Accepts the format written by serialize().
	 */
	public static HostConnection unserialize(String line) {
		HostConnection ret = null;
		try {
			int i, j, ii = 0;
			List<String> lst = new ArrayList<String>();
			// Collects the text between commas; anything after the last comma is dropped, which is
			// why serialize ends every field with one. Example: "h,1," yields "h" and "1".
			while ((i = line.indexOf(',', ii)) != -1) {
				lst.add(line.substring(ii, i));
				ii = i + 1;
			}
			String[] ss = lst.toArray(new String[lst.size()]);
			// Lines with fewer than eleven fields yield null; extra fields are ignored.
			if (ss.length >= 11) {
				int j2 = 0;
				String serverMachine = ss[j2++];
				int adminPort = Integer.parseInt(ss[j2++]);
				String computerName = ss[j2++];
				String sID = ss[j2++];
				ComputerId computerId;
				if (sID.length() > 3 && sID.charAt(3) == '-')
					computerId = ComputerId.parse(sID, true);
				else
					computerId = ComputerId.fromBytes(Misc.longToBytes(Long.parseLong(sID)));
				boolean isCloud = Boolean.parseBoolean(ss[j2++]);
				UID failoverId = ss[j2].isEmpty() ? UID.nullUID : UID.fromString(ss[j2]);
				++j2;
				// Proxy.toString() form: "TYPE @ host/address:port"
				Proxy proxy = null;
				String sp = ss[j2++];
				// Takes the text after " @ ", splits it at its first ':' into host and port, and
				// cuts the host at '/'; e.g. "SOCKS @ gw/addr:1080" gives host "gw", port 1080.
				// The proxy is always rebuilt as SOCKS, and text lacking " @ " or ':' leaves it
				// null.
				if ((j = sp.indexOf(" @ ")) != -1 &&
						(j = (sp = sp.substring(j + " @ ".length())).indexOf(':')) != -1) {
					String host = sp.substring(0, j);
					int port = Integer.parseInt(sp.substring(j + 1));
					if ((j = host.indexOf('/')) != -1) host = host.substring(0, j);
					proxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(host, port));
				}
				String proxyUser = ss[j2++];
				boolean selected = Boolean.parseBoolean(ss[j2++]);

				// hostNameEntered and the unescaped comment go to the constructor; the remaining
				// fields are applied through the proxy afterwards.
				ret = createHostConnection(
						serverMachine,
						adminPort,
						proxy,
						computerName,
						computerId,
						Boolean.parseBoolean(ss[j2++]),
						unescapeComment(ss[j2++]));
				ret.setCloud(isCloud);
				ret.setFailoverId(failoverId);
				ret.setProxyUserName(proxyUser);
				ret.setSelected(selected);
			}
		}
		catch (Exception ex) {
			// A parse failure before the entry is built is printed and leaves null as the result.
			ex.printStackTrace();
		}
		return ret;
	}

	@Override
	public String toString() {
		// The host name is the entry's text form, also answered for the proxy's toString through
		// invoke.
		return getHostName();
	}

}
