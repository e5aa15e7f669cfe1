/*
 * Moves an offline ("nomad") license between a provider license server and a nomad server, by
 * extracting a new one or by extending or restituting an existing one. For Extend and Restitute,
 * showDialog first sends a List request to the nomad server to find which declared connection
 * provided the license, and checks that it is connected and serves the license's customer. It then
 * builds the form. onOKButton sends the operation to the provider and, when it succeeds, records
 * the outcome on the nomad server with Add, Replace or Remove. One IManageNomadLicense message,
 * built in the constructor, is reused and changed for every request.
 */
package com.lanvebex.licensing.adminui.dialog;

import com.lanvebex.licensing.admin.interfaces.IManageNomadLicense;
import com.lanvebex.licensing.admin.interfaces.IManageNomadLicense.Op;
import com.lanvebex.licensing.adminui.AdminMain;
import com.lanvebex.licensing.adminui.HostConnection;
import com.lanvebex.licensing.adminui.ServerConnection;
import com.lanvebex.licensing.client.interfaces.RequestError;
import com.lanvebex.licensing.data.CATLicenseData;
import com.lanvebex.licensing.data.ExtendedModelType;
import com.lanvebex.licensing.data.LicenseDataReport;
import com.lanvebex.licensing.data.ModelType;
import com.lanvebex.licensing.data.NomadLicense;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;

public class NomadDialog extends AdminUIDialog {
	/**
	 * Milliseconds per day (86,400,000), used to turn slider days into seconds and remaining
	 * license time into days.
	 */
	private final static long dayInMillis = 24L * 60L * 60L * 1000L;
	
	private final Op operation;
	private final LicenseDataReport adminRow;
	private final IManageNomadLicense msg;
	private final HostConnection nomadServer;
	/**
	 * Set by showDialog, either from the nomad server's list or from the row's own server;
	 * onOKButton always sends its first request here.
	 */
	private HostConnection providerServer;
	private JSlider slider;
	private JTextField quantity;
	private JTextField keyword;
	
	public static void showNomadDialog(AdminMain adminMain, Op operation, LicenseDataReport adminRow, HostConnection nomadServer) {
		new NomadDialog(adminMain, operation, adminRow, nomadServer).showDialog();
	}
	
	private NomadDialog(AdminMain adminMain, Op operation, final LicenseDataReport adminRow, HostConnection nomadServer) {
		super(adminMain, "NomadDialog");
		this.operation = operation;
		this.adminRow = adminRow;
		this.nomadServer = nomadServer;
		// Must follow the nomadServer assignment, because createNomadMessage reads
		// nomadServer.getNomadId().
		msg = createNomadMessage(adminRow.getLicenseData());
	}
	
	public void showDialog() {
		// For Extend and Restitute the row lives on the nomad server, so the provider has to be
		// looked up from the List reply.
		if (operation != Op.Extract) {
			msg.setOperation(Op.List);
			if (! executeNomadMessage(nomadServer, msg)) return;
			
			String providerName = null;
			String errorKey = null;
			List<String> args = new ArrayList<>();
			// The label lets the inner break leave both loops once a connection matches; if the
			// license id matches but no connection has that name, the search goes on and
			// providerServer stays null.
			loop: for (NomadLicense nomadLicense : msg.getNomadLicenseList())
				if (nomadLicense.getLicenseId().equals(adminRow.getLicenseData().getLicenseId())) {
					// The provider is stored as name and port joined by ':' (as onOKButton writes
					// it), so the part before the first colon is the connection name, e.g.
					// "srvA:4085" gives "srvA".
					providerName = nomadLicense.getProvider().split(":")[0];
					for (ServerConnection server : adminMain.getServerCollection().getConnections())
						if (providerName.equals(server.getConnectionName())) {
							providerServer = server.getHostConnection();
							break loop;
						} 
				}
			// providerName is the first argument of every error text; it is null when no listed
			// license matched.
			args.add(providerName);
			
			if (providerServer == null)
				errorKey = "ProviderNotDeclared";
			else if (! providerServer.isConnected())
				errorKey = "ProviderNotConnected";
			else {
				String customerId;
				// customerId is assigned only when the provider is customer managed, and only then
				// is it compared.
				if (providerServer.isCustomerManaged() && (! providerServer.getCustomer().equals(customerId = adminRow.getLicenseData().getCustomerId()))) {
					errorKey = "ProviderNotCustomer";
					args.add(customerId);
				}
			}
			// Any error is shown and the method returns before the form is built.
			if (errorKey != null) {
				JOptionPane.showMessageDialog(AdminMain.getFrame(), getNls(errorKey + ".Text", args.toArray()), getNls("Error.Title"), JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
		else 
			providerServer = hostConnection(adminRow);
		
		JPanel panelLabel = new JPanel();
		panelLabel.add(new JLabel("<html><b><center>" + getNls(operation.name() + ".Title") + "</center></b></html>"));
		
		JPanel panelEntry = new JPanel();
		GridBagLayout gbl_panelGlobal = new GridBagLayout();
		panelEntry.setLayout(gbl_panelGlobal);
		GridBagConstraints c = new GridBagConstraints();
		c.weighty = 0;
		c.weightx = 0;
		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.CENTER;
		c.insets = new Insets(3, 10, 3, 5);
		c.gridwidth = 1;
		c.gridheight = 1;
		// Row counter, incremented after each label/value pair is placed.
		int r = 0;
		
		c.gridx = 0; c.gridy = r++;
		JLabel nomadServerLabel = new JLabel(getNls("NomadServer.Title"));
		gbl_panelGlobal.setConstraints(nomadServerLabel, c);
		panelEntry.add(nomadServerLabel);
		c.gridx = 1;
		JLabel valueComp = new JLabel(String.valueOf(nomadServer));
		gbl_panelGlobal.setConstraints(valueComp, c);
		panelEntry.add(valueComp);
			
		c.gridx = 0; c.gridy = r++;
		JLabel providerServerLabel = new JLabel(getNls("ProviderServer.Title"));
		gbl_panelGlobal.setConstraints(providerServerLabel, c);
		panelEntry.add(providerServerLabel);
		c.gridx = 1;
		JLabel providerServerComp = new JLabel(String.valueOf(providerServer));
		gbl_panelGlobal.setConstraints(providerServerComp, c);
		panelEntry.add(providerServerComp);
		
		final CATLicenseData licenseData = adminRow.getLicenseData();
		c.gridx = 0; c.gridy = r++;
		JLabel featureLabel = new JLabel(getNls("Feature.Title"));
		gbl_panelGlobal.setConstraints(featureLabel, c);
		panelEntry.add(featureLabel);
		c.gridx = 1;
		valueComp = new JLabel(licenseData.getFeature());
		gbl_panelGlobal.setConstraints(valueComp, c);
		panelEntry.add(valueComp);
				
		c.gridx = 0; c.gridy = r++;
		JLabel commercialTypeLabel = new JLabel(getNls("CommercialType.Title"));
		gbl_panelGlobal.setConstraints(commercialTypeLabel, c);
		panelEntry.add(commercialTypeLabel);
		c.gridx = 1;
		valueComp = new JLabel(licenseData.getCommercialType().name());
		gbl_panelGlobal.setConstraints(valueComp, c);
		panelEntry.add(valueComp);
		
		c.gridx = 0; c.gridy = r++;
		JLabel pricingStructLabel = new JLabel(getNls("PricingStruct.Title"));
		gbl_panelGlobal.setConstraints(pricingStructLabel, c);
		panelEntry.add(pricingStructLabel);
		c.gridx = 1;
		valueComp = new JLabel(licenseData.getKeyValue("PricingStruct", ""));
		gbl_panelGlobal.setConstraints(valueComp, c);
		panelEntry.add(valueComp);
		
		c.gridx = 0; c.gridy = r++;
		JLabel quantityLabel = new JLabel(getNls("Quantity.Title"));
		gbl_panelGlobal.setConstraints(quantityLabel, c);
		panelEntry.add(quantityLabel);
		c.gridx = 1;
		// Quantity is typed only for Extract; otherwise it shows the license's own quantity,
		// read-only.
		JTextField component = quantity = new JTextField();
		component.setName("Quantity");
		if (operation != Op.Extract) {
			component.setText(Integer.toString(licenseData.getQuantity()));
			component.setEnabled(false);
		}
		gbl_panelGlobal.setConstraints(component, c);
		panelEntry.add(component);
		
		c.gridx = 0; c.gridy = r++;
		JLabel keywordLabel = new JLabel(getNls("Keyword.Title"));
		gbl_panelGlobal.setConstraints(keywordLabel, c);
		panelEntry.add(keywordLabel);
		c.gridx = 1;
		component = keyword = new JTextField();
		component.setName("Keyword");
		// Restitution returns the license as it is, so keyword and duration cannot be edited.
		if (operation == Op.Restitute) component.setEnabled(false);
		gbl_panelGlobal.setConstraints(component, c);
		panelEntry.add(component);
		
		c.gridx = 0; c.gridy = r++;
		JLabel durationLabel = new JLabel(getNls("Duration.Title"));
		gbl_panelGlobal.setConstraints(durationLabel, c);
		panelEntry.add(durationLabel);
		c.gridx = 1;
		// Default duration of 30 days, which is also the slider's maximum.
		int initialValue = 30;
		if (operation == Op.Extend || operation == Op.Restitute) {
			// Adding half a day minus one millisecond before integer division rounds to the
			// nearest day, with exact halves rounding down: 2.6 days left gives 3, and 2.5 days
			// left gives 2. The result is then capped at 30.
			long licenseRemainingTime = licenseData.getEndDate() - System.currentTimeMillis() + (dayInMillis / 2) - 1;
			initialValue = (int)(licenseRemainingTime / dayInMillis);
			initialValue = Math.min(initialValue, 30);
		}
		JSlider slideComponent = slider = new JSlider(JSlider.HORIZONTAL, 0, 30, initialValue);
		slideComponent.setName("Duration");
		slideComponent.setMinorTickSpacing(1);
		slideComponent.setMajorTickSpacing(10);
		slideComponent.setPaintLabels(true);
		slideComponent.setPaintTicks(true);
		gbl_panelGlobal.setConstraints(slideComponent, c);
		if (operation == Op.Restitute) slideComponent.setEnabled(false);
		panelEntry.add(slideComponent);
		
		// Opens the form with OK and Cancel; OK is handled by onOKButton.
		createAndShowDialog(AdminMain.getFrame(), "NomadDialog", getNls("Title"), panelLabel, panelEntry, false, Button.OK, Button.Cancel);
	}
	
	@Override
	protected void onOKButton() {
		// The window closes only when both requests succeed; after any error it stays open so the
		// user can retry.
		boolean sendCloseWindow = false;
		// Breaking out of this label on any failure skips the close at the end.
		raw: if (operation == Op.Extract) {
			msg.setOperation(operation);
			msg.setTargetId(nomadServer.getComputerId());
			// Slider days become seconds: 7 days gives 86,400,000 × 7 / 1000 = 604,800. The
			// product is computed in long before the cast; 30 days gives 2,592,000.
			msg.setDuration((int)(dayInMillis * slider.getValue() / 1000));
			msg.setKeyword(keyword.getText());
			try {
				// A non-numeric or non-positive quantity shows InvalidQuantity with the raw text,
				// and no request is sent.
				int quantityValue = Integer.parseInt(quantity.getText());
				if (quantityValue <= 0) {
					popupError("InvalidQuantity", quantity.getText());
					break raw;
				}
				msg.setQuantity(quantityValue);
			}
			catch (NumberFormatException e) {
				popupError("InvalidQuantity", quantity.getText());
				break raw;
			}
			// The provider decides whether to grant; the nomad server is contacted only after a
			// grant.
			if (! executeNomadMessage(providerServer, msg)) break raw;
			
			if (msg.isGranted()) {
				msg.setOperation(Op.Add);
				// The provider is recorded as connection name and admin port; showDialog later
				// splits this on ':' to find the provider again.
				msg.setProvider(providerServer.getServerConnection().getConnectionName() + ':' + providerServer.getAdminPort()); 
				if (! executeNomadMessage(nomadServer, msg)) break raw;

				sendCloseWindow = true; 
			}
			else
				showError();
		}
		else if (operation == Op.Extend) {
			msg.setOperation(operation);
			msg.setTargetId(nomadServer.getComputerId());
			// Unlike Extract, Extend names the existing license by its id.
			msg.setLicenseId(adminRow.getLicenseData().getLicenseId());
			msg.setDuration((int)(dayInMillis * slider.getValue() / 1000));
			msg.setKeyword(keyword.getText());
			if (! executeNomadMessage(providerServer, msg)) break raw;

			if (msg.isGranted()) {
				// Replace on the nomad server stores the extended license in place of the old one.
				msg.setOperation(Op.Replace);
				msg.setProvider(providerServer.getServerConnection().getConnectionName() + ':' + providerServer.getAdminPort()); 
				if (! executeNomadMessage(nomadServer, msg)) break raw;

				sendCloseWindow = true;
			}
			else
				showError();
		}
		else {
			// Only the license id is sent; duration and keyword from the form are not set here.
			msg.setOperation(Op.Restitute);
			msg.setLicenseId(adminRow.getLicenseData().getLicenseId());
			if (! executeNomadMessage(providerServer, msg)) break raw;
			
			// Restitution is judged by isSucceeded rather than isGranted, and a refusal shows the
			// generic NotRestituted text.
			if (msg.isSucceeded()) {
				msg.setOperation(Op.Remove);
				if (! executeNomadMessage(nomadServer, msg)) break raw;
				
				sendCloseWindow = true;
			}
			else
				popupError("NotRestituted");
		}
		
		// Reached with sendCloseWindow true only after both requests succeeded; the base dialog's
		// OK handling then runs.
		if (sendCloseWindow)  super.onOKButton();
	}
	
	/**
	 * Maps msg.getError() to a message key through errorNlsMessage, e.g. 4 gives
	 * "UnknownOfflineLicenseId". An id with no entry, or outside 0..200 (the index exception is
	 * caught), falls back to "Failed" with the id as argument; mapped keys get no arguments.
	 */
	private void showError() {
		int errorId = msg.getError();
		String errorMessage = "Failed";
		List<Object> args = new ArrayList<>(Arrays.asList(errorId));
		try {
			if (errorNlsMessage[errorId] != null) {
				errorMessage = errorNlsMessage[errorId];
				args.clear();
			}
		}
		catch (Exception e) {
			// error id outside the message table: keep the generic message
		}
		popupError(errorMessage, args.toArray());
	}
	
	private void popupError(String messageKey, Object... args) {
		// Parented to the dialog so the error appears over the form.
		JOptionPane.showMessageDialog(dialog, getNls(messageKey + ".Text", args), getNls("Error.Title"), JOptionPane.ERROR_MESSAGE);
	}
	
	/**
	 * Returns the result of executeTask; callers read the reply fields from msg afterwards.
	 */
	private static boolean executeNomadMessage(HostConnection hostConnection, IManageNomadLicense msg) {
		return hostConnection.executeTask(() -> {
			IManageNomadLicense reply = (IManageNomadLicense)hostConnection.executeMessage(msg);
		});
	}
	
	private static HostConnection hostConnection(LicenseDataReport adminRow) {
		// For Extract the row comes from the provider's own list, so its server connection is the
		// provider.
		return ((ServerConnection)adminRow.getServer()).getHostConnection();
	}
	
	private IManageNomadLicense createNomadMessage(CATLicenseData licenseData) {
		IManageNomadLicense result = (IManageNomadLicense)getMessageFactory().createMessage(IManageNomadLicense.class);
		try {
			result.setUser(System.getProperty("user.name"));
			// Identifies the requesting admin user and machine; release date and number are sent
			// as 0.
			result.setHost(InetAddress.getLocalHost().getHostName().toLowerCase());
			result.setInternalId(nomadServer.getNomadId());
			result.setIp(InetAddress.getLocalHost().getAddress());
			result.setReleaseDate(0);
			result.setReleaseNumber(0);
			result.setEditorId(licenseData.getEditorId());
			result.setFeature(licenseData.getFeature());
			// Every request uses the Token model type, whatever the license row holds.
			result.setModelType(ExtendedModelType.get(ModelType.Token));
			result.setCommercialType(licenseData.getCommercialType());
			result.setPricingStruct(licenseData.getKeyValue("PricingStruct", ""));
		} catch (UnknownHostException e) {
		}
		return result;
	}
	
	/**
	 * Table from error id to message key, filled once in the static block.
	 */
	private static final String[] errorNlsMessage;
	
	static {
		// 201 slots cover ids 0..200; RequestError codes sit at ordinal + 100, so each listed
		// error's ordinal must be at most 100 to fit.
		errorNlsMessage = new String[201];
		errorNlsMessage[1] = "AlreadyExtracted";
		errorNlsMessage[4] = "UnknownOfflineLicenseId";
		errorNlsMessage[200] = "FailoverNotOperational";

		for (RequestError error : EnumSet.of(RequestError.NoMoreAvailable, RequestError.UserNotAllowed, RequestError.HostNotAllowed,
				RequestError.FailoverNotGranted, RequestError.ExcessiveDuration, RequestError.OfflineInvalidKeyword,
				RequestError.OfflineExceedMaxDuration, RequestError.OfflineDisabledExtraction, RequestError.IPNotAllowed,
				RequestError.OfflineExtractionNotAllowed))
			errorNlsMessage[error.ordinal()+100] = error.name();
	}
}
