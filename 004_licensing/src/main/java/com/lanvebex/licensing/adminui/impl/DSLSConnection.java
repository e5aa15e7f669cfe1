/*
 * Acts as the invocation handler and message callback behind a dynamic HostConnection proxy for
 * one license server. createHostConnection builds the handler, has the transport factory wrap it,
 * and links the handler back to the resulting transport. Calls declared on IHostConnection or
 * Object reach this object. It keeps descriptive server fields itself and delegates host name,
 * port and proxy to the transport. Request and response callbacks toggle a busy cursor and copy
 * server details out of connect replies. Changes are pushed to the attached ServerConnection as
 * listener events, and serialize and unserialize turn the persisted fields into one
 * comma-separated line and back.
 */
package com.lanvebex.licensing.adminui.impl;

import com.lanvebex.licensing.admin.interfaces.IAdminMessageCallbacks;
import com.lanvebex.licensing.admin.interfaces.IAdminMessageRequest;
import com.lanvebex.licensing.admin.interfaces.IAdminMessageResponse;
import com.lanvebex.licensing.admin.interfaces.IAdminTransport;
import com.lanvebex.licensing.admin.interfaces.IConnect;
import com.lanvebex.licensing.admin.interfaces.IGetConfig;
import com.lanvebex.licensing.admin.interfaces.IRecycle;
import com.lanvebex.licensing.adminui.AdminMain;
import com.lanvebex.licensing.adminui.HostConnection;
import com.lanvebex.licensing.adminui.ServerConnection;
import com.lanvebex.licensing.data.UID;

import java.awt.Component;
import java.awt.Cursor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.RootPaneContainer;

public final class DSLSConnection implements InvocationHandler, IHostConnection, IAdminMessageCallbacks {

	/**
	 * Shared by every instance; setAdminMain must run before createHostConnection or any request
	 * callback, since both read this field directly.
	 */
	private static AdminMain adminMain;
	
	public static void setAdminMain(final AdminMain adminMain) {
		DSLSConnection.adminMain = adminMain;
	}
	
	/**
	 * Order matters: the handler exists before the proxy, and setAdminTransport runs before
	 * anything calls the delegating getters such as getHostName, which dereference adminTransport.
	 * The same handler object is passed to the factory twice.
	 */
	public static final HostConnection createHostConnection(final String hostName, final int hostPort, final Proxy proxy, final String serverName, final long computerId, final boolean customHostName, final String comment) {
		final DSLSConnection dslsConnection = new DSLSConnection(serverName, computerId, customHostName, comment);
		final HostConnection hostConnection = (HostConnection) adminMain.getMessageTransportFactory().createAdminTransport(HostConnection.class, dslsConnection, dslsConnection);
		dslsConnection.setAdminTransport(hostConnection);
		hostConnection.setServerMachine(hostName);
		hostConnection.setAdminPort(hostPort);
		hostConnection.setProxy(proxy);
		return hostConnection;
	}
	
	private String computerName;
	private long computerId;
	/**
	 * UID.nullUID means no failover id; serialize compares against it by reference and writes an
	 * empty field for it.
	 */
	private UID failoverId;
	private String proxyUserName;
	private boolean selected;
	// "" until responseCB fills them: the table may paint as soon as the transport is connected
	private String osName = "";
	private String version = "";
	/**
	 * Target of change events; stateChanged tolerates null here, but responseCB dereferences it,
	 * so it must be attached before a server reply arrives.
	 */
	private ServerConnection serverConnection;
	private IAdminTransport adminTransport;
	private boolean hostNameEntered;
	private String comment;
	/**
	 * Holds the low two bits of the last connect status and is reset to 0 by getStatus whenever
	 * the transport is disconnected.
	 */
	private int status;
	private boolean cloud;
	
	private DSLSConnection(String serverName, long computerId, final boolean customHostName, final String comment) {
		super();
		this.computerName = serverName;
		this.computerId = computerId;
		this.hostNameEntered = customHostName;
		this.comment = comment;
		this.failoverId = UID.nullUID;
	}

	private void setAdminTransport(final IAdminTransport adminTransport) {
		this.adminTransport = adminTransport;
	}
	
	@Override
	public final String getHostName() {
		return adminTransport.getServerMachine();
	}

	@Override
	public final void setHostName(final String hostName) {
		adminTransport.setServerMachine(hostName);
		stateChanged(ServerConnectionListener.Change.CONNECTIONPARAMETERS);
	}

	@Override
	public final int getHostPort() {
		return adminTransport.getAdminPort();
	}

	@Override
	public final void setHostPort(final int hostPort) {
		adminTransport.setAdminPort(hostPort);
		stateChanged(ServerConnectionListener.Change.CONNECTIONPARAMETERS);
	}

	@Override
	public final String getComputerName() {
		return computerName;
	}

	@Override
	public final long getComputerId() {
		return computerId;
	}

	@Override
	public void setComputerName(final String computerName) {
		this.computerName = computerName;
	}
	
	@Override
	public void setComputerId(final long computerId) {
		this.computerId = computerId;
	}
	
	@Override
	public final UID getFailoverId() {
		return failoverId;
	}
	
	@Override
	public final void setFailoverId(final UID failoverUID) {
		this.failoverId = failoverUID;
	}
	
	@Override
	public final String getProxyUserName() {
		return proxyUserName;
	}
	
	@Override
	public final void setProxyUserName(final String proxyUserName) {
		// The argument must be non-null because equals is called on it. The PROXY event fires only
		// when the value really differs, so setting the same name twice notifies once.
		final boolean changed = !proxyUserName.equals(this.proxyUserName);
		this.proxyUserName = proxyUserName;
		if(changed) {
			stateChanged(ServerConnectionListener.Change.PROXY);
		}
	}

	@Override
	public final boolean isSelected() {
		return selected;
	}

	@Override
	public final void setSelected(final boolean selected) {
		this.selected = selected;
	}

	@Override
	public final boolean isHostNameEntered() {
		return hostNameEntered;
	}
	
	@Override
	public final void setHostNameEntered(final boolean hostNameEntered) {
		this.hostNameEntered = hostNameEntered;
	}
	
	@Override
	public final String getComment() {
		return comment;
	}

	@Override
	public final void setComment(final String comment) {
		// Fires COMMENT only on a real change; an equal comment is ignored entirely.
		if(!this.comment.equals(comment)) {
			this.comment = comment;
			stateChanged(ServerConnectionListener.Change.COMMENT);
		}
	}
	
	@Override
	public void setCloud(final boolean cloud) {
		this.cloud = cloud;
	}
	
	@Override
	public boolean isCloud() {
		return cloud;
	}
	
	/**
	 * A visible glass pane with the wait cursor covers the window while a request is outstanding,
	 * and hiding it restores normal input. The top-level ancestor of adminMain must be a
	 * RootPaneContainer or the cast fails.
	 */
	private static final void setBusyCursor(final boolean busy) {
		final Component glassPane = ((RootPaneContainer) adminMain.getTopLevelAncestor()).getGlassPane();
		glassPane.setCursor(Cursor.getPredefinedCursor(busy? Cursor.WAIT_CURSOR: Cursor.DEFAULT_CURSOR));
		glassPane.setVisible(busy);
	}
	
	@Override
	public void requestCB(final IAdminMessageRequest adminMessage) {
		setBusyCursor(true);
		// The sleep blocks whichever thread delivers this callback for five seconds, for recycle
		// messages only.
		if(adminMessage instanceof IRecycle) {
			try {Thread.sleep(5000L);} // pause after a recycle request
			catch(final InterruptedException ie) {;}
		}
	}
	
	@Override
	public void responseCB(final IAdminMessageResponse adminMessage) {
		// Every response clears the busy cursor set in requestCB, whatever its type.
		setBusyCursor(false);
		if(adminMessage instanceof IConnect) {
			final IConnect connect = (IConnect) adminMessage;
			// Old values are kept to decide afterwards whether a DSLSCONFIG event is needed.
			final String oldComputerName = this.computerName;
			final long oldComputerId = this.computerId;
			final boolean oldCloud = this.cloud;
			this.computerName = connect.getComputerName();
			this.computerId = connect.getComputerID();
			this.cloud = connect.isInCloud();
			// Joins three parts with dots, e.g. version 6, release 21 and service pack 3 give
			// "6.21.3".
			this.version = new StringBuilder().append(connect.getVersion()).append('.').append(connect.getRelease()).append('.').append(connect.getServicePack()).toString();
			this.osName = connect.getOSName();
			// A generic Windows NT name reported together with OS version 6.2 is shown as Windows
			// 8.
			if("Windows NT (unknown)".equals(osName) && "6.2".equals(connect.getOSVersion())) {
				this.osName = "Windows 8";
			}
			// Keeps osName non-null so the display getters never return null.
			if(osName == null) {
				this.osName = "";
			}
			// Only bits 0 and 1 are kept; getStatus reads them as two separate flags.
			this.status = connect.getStatus() & 3;
			// The ServerConnection sees the updated fields before any change event fires.
			serverConnection.examineConnectResponse((HostConnection) adminTransport, connect);
			// A version or OS change alone fires nothing; only a new id, name or cloud flag
			// counts.
			if((this.computerId != oldComputerId) || (!this.computerName.equals(oldComputerName)) || (this.cloud != oldCloud)) {
				stateChanged(ServerConnectionListener.Change.DSLSCONFIG);
			}
		} else if(adminMessage instanceof IGetConfig) {
			serverConnection.examineGetConfigResponse((HostConnection) adminTransport, (IGetConfig) adminMessage);
		}
	}
	
	/**
	 * Events are dropped silently until a ServerConnection is attached, as during unserialize.
	 */
	private final void stateChanged(final ServerConnectionListener.Change property) {
		if(serverConnection != null) {
			serverConnection.fireStateChanged(property);
		}
	}
	
	@Override
	public ServerConnection getServerConnection() {
		return serverConnection;
	}
	
	@Override
	public void setServerConnection(final ServerConnection serverConnection) {
		this.serverConnection = serverConnection;
	}
	
	@Override
	public String getServerGenerationDate() {
		// The transport's generation timestamp is given to Date as milliseconds since the epoch
		// and formatted in the default locale; the result is empty while disconnected.
		return (adminTransport.isConnected())? DateFormat.getDateTimeInstance().format(new Date(adminTransport.getGenerationDate())): "";
	}
	
	@Override
	public String getServerVersion() {
		// Cached details are returned only while connected, so nothing stale shows after a
		// disconnect.
		return (adminTransport.isConnected())? version: "";
	}

	@Override
	public String getServerOSName() {
		return (adminTransport.isConnected())? osName: "";
	}
	
	/**
	 * Returns three flags with the connected flag at the slot chosen by category: 0 puts it first,
	 * 1 in the middle, 2 last, and the two status bits fill the other slots in order. E.g.
	 * connected with status 2 and category 1 gives {false, true, true}; any other category gives
	 * all false.
	 */
	public boolean[] getStatus(final int category) {
		final boolean connected = adminTransport.isConnected();
		// A disconnect clears the stored bits, so later calls report false until the next connect
		// reply.
		if(!connected) {
			status = 0;
		}
		boolean[] result = null;
		switch(category) {
		case 0:
			result = new boolean[] {connected, (status & 1) == 1, (status & 2) == 2};
			break;
		case 1:
			result = new boolean[] {(status & 1) == 1, connected, (status & 2) == 2};
			break;
		case 2:
			result = new boolean[] {(status & 1) == 1, (status & 2) == 2, connected};
			break;
		default:
			result = new boolean[] {false, false, false};
		}
		return result;
	}
	
	@Override
	public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
		final Class<?> clazz = method.getDeclaringClass();
		// Methods from IHostConnection or Object run reflectively on this object with the original
		// arguments; any other method gets null from this handler.
		return ((IHostConnection.class.equals(clazz)) || (Object.class.equals(clazz)))? method.invoke(this, args): null;
	}

	/**
	 * Escapes the separator characters so a comment fits in one comma-separated field: & becomes
	 * &a, comma &c, semicolon &s. E.g. "a,b&c" becomes "a&cb&ac". Escaping & itself keeps the
	 * mapping reversible.
	 */
	private static final String escapeComment(final String string) {
		if(string.isEmpty()) {
			return string;
		}
		final StringBuilder stringBuilder = new StringBuilder(string.length());
		for(final char c : string.toCharArray()) {
			switch(c) {
			case '&':
				stringBuilder.append("&a");
				break;
			case ',':
				stringBuilder.append("&c");
				break;
			case ';':
				stringBuilder.append("&s");
				break;
			default:
				stringBuilder.append(c);
			}
		}
		return stringBuilder.toString();
	}

	/**
	 * Reverses escapeComment: an & followed by a, c or s becomes one character and the pair is
	 * consumed, and any other & is kept as is. E.g. "a&cb&ac" gives back "a,b&c".
	 */
	private static final String unescapeComment(final String string) {
		if(string.isEmpty()) {
			return string;
		}
		final StringBuilder stringBuilder = new StringBuilder(string.length());
		final char[] chars = string.toCharArray();
		for(int index = 0; index < chars.length; index ++) {
			if(chars[index] == '&') {
				if((index + 1 < chars.length) && (chars[index + 1] == 'a')) {
					stringBuilder.append('&');
					index ++;
				} else if((index + 1 < chars.length) && (chars[index + 1] == 'c')) {
					stringBuilder.append(',');
					index ++;
				} else if((index + 1 < chars.length) && (chars[index + 1] == 's')) {
					stringBuilder.append(';');
					index ++;
				} else {
					stringBuilder.append(chars[index]);
				}
			} else {
				stringBuilder.append(chars[index]);
			}
		}
		return stringBuilder.toString();
	}

	@Override
	public String serialize() {
		final StringBuilder sb = new StringBuilder();
		sb.append(getHostName()).append(',');
		sb.append(getHostPort()).append(',');
		sb.append(computerName).append(',');
		sb.append(computerId).append(',');
		sb.append(cloud).append(',');
		sb.append((failoverId == UID.nullUID)? "": failoverId).append(',');
		final Proxy proxy = adminTransport.getProxy();
		// Proxy.toString gives the form TYPE @ address, which unserialize parses back.
		sb.append((proxy == null)? "": proxy).append(',');
		sb.append((proxyUserName == null)? "": proxyUserName).append(',');
		sb.append(selected).append(',');
		sb.append(hostNameEntered).append(',');
		sb.append(escapeComment(comment)).append(',');
		return sb.toString();
	}

	/**
	 * Returns null when fewer than eleven fields are present. If parsing throws, the stack trace
	 * is printed and whatever was built so far is returned.
	 */
	public static HostConnection unserialize(final String string) {
		HostConnection hostConnection = null;
		int i, j;
		try {
			final List<String> strings = new ArrayList<String>();
			// Collects the text before each comma; text after the last comma is dropped, which is
			// empty for serialize output because of its trailing comma.
			for(j = 0, i = 0; (i = string.indexOf(',', j)) != -1; j = i + 1) {
				strings.add(string.substring(j, i));
			}
			final String[] a = strings.toArray(new String[strings.size()]);
			if(a.length < 11) {
				return hostConnection;
			}
			i = 0;
			final String hostName = a[i ++];
			final int hostPort = Integer.parseInt(a[i ++]);
			final String serverGnomeName = a[i ++];
			final long modelUUID = Long.parseLong(a[i ++]);
			final boolean cloud = Boolean.parseBoolean(a[i ++]);
			// An empty field maps back to the shared UID.nullUID, so the reference check in
			// serialize still matches after a round trip.
			final UID failoverUUID = (a[i].isEmpty())? UID.nullUID: UID.fromString(a[i]); 
			i ++;
			final String proxyHost = a[i ++];
			// Only text after " @ " is parsed; a value without it, such as the empty field, leaves
			// proxy null.
			final int proxyIndex = proxyHost.indexOf(" @ ");
			Proxy proxy = null;
			if(proxyIndex != -1) {
				final String proxyHostAndPort = proxyHost.substring(proxyIndex + " @ ".length());
				final int proxyPortIndex = proxyHostAndPort.indexOf(':');
				if(proxyPortIndex != -1) {
					final String proxyHostAndIp = proxyHostAndPort.substring(0, proxyPortIndex);
					final int proxySlashIndex = proxyHostAndIp.indexOf('/');
					// The address text reads name/ip:port. A slash after a name keeps the name,
					// while a leading slash means there is no name, so the literal after it is
					// used.
					final String proxyHostSalone = (proxySlashIndex == -1)? proxyHostAndIp: (proxySlashIndex > 0)? proxyHostAndIp.substring(0, proxySlashIndex): proxyHostAndIp.substring(1);
					final int proxyPort = Integer.parseInt(proxyHostAndPort.substring(proxyPortIndex + 1));
					// The proxy is rebuilt as a SOCKS proxy from the parsed host and port.
					proxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(proxyHostSalone, proxyPort));
				}
			}
			final String proxyUserName = a[i ++];
			final boolean selected = Boolean.parseBoolean(a[i ++]);
			final boolean customHostName = Boolean.parseBoolean(a[i ++]);
			final String comment = unescapeComment(a[i ++]);
			// Fields without constructor parameters are applied after creation; setProxyUserName
			// fires no event here because no ServerConnection is attached yet.
			hostConnection = createHostConnection(hostName, hostPort, proxy, serverGnomeName, modelUUID, customHostName, comment);
			hostConnection.setCloud(cloud);
			hostConnection.setFailoverId(failoverUUID);
			hostConnection.setProxyUserName(proxyUserName);
			hostConnection.setSelected(selected);
		} catch(final Exception e) {
			e.printStackTrace();
		}
		return hostConnection;
	}
	
	@Override
	public String toString() {
		// Also answers Object.toString calls made on the proxy, since invoke routes them here.
		return getHostName();
	}
}
