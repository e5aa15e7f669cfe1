/*
 * Builds a Swing dialog that loads the host's mail notification settings, lets the user edit them,
 * and sends them back. showDialog fetches an IGetMailConfig reply inside
 * hostConnection.executeTask and builds one EventUI row per event. Each row has a check box,
 * optional range sliders and a template edit button. The OK and Test buttons both go through
 * updateConfiguration: it validates the fields, copies widget state into the event objects and
 * sends an ISetMailConfig message. It then turns the reply's return code into a localized error.
 * The value fields and mailBodyFooterValue are shared with EditTemplateDialog, and they hold valid
 * data only after showDialog has run.
 */
package com.lanvebex.licensing.adminui.dialog;

import com.lanvebex.licensing.admin.interfaces.IGetMailConfig;
import com.lanvebex.licensing.admin.interfaces.ISetMailConfig;
import com.lanvebex.licensing.adminui.AdminMain;
import com.lanvebex.licensing.adminui.HostConnection;
import com.lanvebex.licensing.data.MailConfigEvent;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class MailConfigDialog extends AdminUIDialog {

	/**
	 * Read once from the connection at construction. In customer mode no SMTP field is created, so
	 * smtp stays null and every access to it is guarded by this flag; blank SMTP and from values
	 * are sent instead.
	 */
	final boolean customerMode;
	/**
	 * These hold the host's values after the fetch, and the trimmed field text after
	 * verifyConfiguration; updateConfiguration sends whatever they contain at that moment.
	 */
	String smtpServerValue;
	String fromValue;
	String recipientsValue;

	/**
	 * One row per MailConfigEvent, built inside the fetch task. Empty subject and body are filled
	 * with localized defaults, every widget is registered in fullAccessComponents so it can be
	 * disabled later, and nbExtraCols grows to the widest row.
	 */
	class EventUI {
		final MailConfigEvent event;
		final JCheckBox checkBox;
		final JButton editButton;
		final JComponent[] extraComponents;

		EventUI(MailConfigEvent event) {
			this.event = event;

			String eventName = event.getEventName();
			String eventTitle = getNls(eventName + ".Event.Title");
			String eventSubject = getNls(eventName + ".Subject.Text");
			String eventBody = getNls(eventName + ".Body.Text");

			event.setSubject(setInitValue(event.getSubject(), eventSubject));
			event.setBodyHeader(setInitValue(event.getBodyHeader(), eventBody));

			fullAccessComponents.add(checkBox = new JCheckBox(eventTitle));
			checkBox.setName(eventName + ".Event");
			checkBox.setSelected(event.isActive());

			editButton = createEditButton(eventName + ".Edit", event);

			// extraComponents stores one pair per parameter: slot 2i is the slider or an empty
			// placeholder label, and slot 2i+1 is the title. For example, two parameters where
			// only the first is a range give [slider, title, JLabel(), title].
			List<JComponent> extraComponentList = new ArrayList<JComponent>();
			for (int i = 0; i < event.getValues().length; i++) {
				MailConfigEvent.Parameter parameter = event.getValues()[i];
				ParamSlider slider = null;
				if (parameter.isRange()) {
					slider = new ParamSlider(parameter);
					slider.init();
					slider.setName(eventName + ".Slider");
				}
				String text = getNls(eventName + "." + parameter.getParameterName() + ".Title");
				JLabel label = new JLabel(text);
				// The placeholder keeps the pairing intact for parameters that are not ranges, so
				// updateEvent can find slot i*2 for every parameter.
				extraComponentList.add(slider != null ? slider : new JLabel());
				extraComponentList.add(label);
				fullAccessComponents.addAll(extraComponentList);
			}

			// Because nbExtraCols is reset to 0 before each fetch, it ends up as the largest
			// extra-component count over all events. The grid uses it to place the edit buttons in
			// one column.
			nbExtraCols = Math.max(nbExtraCols, extraComponentList.size());
			extraComponents = extraComponentList.toArray(new JComponent[extraComponentList.size()]);
		}

		JCheckBox getCheckBox() {
			return checkBox;
		}

		MailConfigEvent getEvent() {
			return event;
		}

		/**
		 * Called only right before sending. It copies the check box state and any integer slider
		 * value into the event; parameters with no slider, or with a null slider value, keep their
		 * existing value.
		 */
		void updateEvent() {
			event.setActive(checkBox.isSelected());
			for (int i = 0; i < event.getValues().length; i++) {
				MailConfigEvent.Parameter parameter = event.getValues()[i];
				JComponent component = extraComponents[i * 2];
				if (component instanceof ParamSlider) {
					Object value = ((ParamSlider) component).getSliderValue();
					if (value != null) {
						parameter.setParameterValue(value);
					}
				}
			}
		}
	}

	/**
	 * A single footer shared by all events. It starts as the localized default, is replaced by the
	 * host's value when that is non-empty, and can be overwritten by EditTemplateDialog.
	 */
	String mailBodyFooterValue = getNls("MailBodyFooter.Text");

	JDialog parent;
	JTextField smtp;
	JTextField recipients;
	final List<EventUI> eventUIs = new ArrayList<EventUI>();
	int nbExtraCols;
	final List<JComponent> fullAccessComponents = new ArrayList<JComponent>();
	HostConnection hostConnection;
	boolean writeAccess;
	/**
	 * Set inside the executeTask lambda, which cannot assign a local; it is reset at the start of
	 * each updateConfiguration call.
	 */
	private boolean updateResult;

	public MailConfigDialog(AdminMain adminMain, JDialog parent, HostConnection hostConnection) {
		super(adminMain, "MailConfiguration");
		this.parent = parent;
		this.hostConnection = hostConnection;
		customerMode = hostConnection.isCustomer();
	}

	/**
	 * The editor writes into this same event object and into mailBodyFooterValue, so edits reach
	 * the host only with the next OK or Test.
	 */
	final JButton createEditButton(String name, MailConfigEvent event) {
		JButton editButton = new JButton("...");
		editButton.setName(name);
		editButton.setToolTipText(getNls("EditTemplate.ShortHelp"));
		editButton
				.addActionListener((ActionEvent e) -> new EditTemplateDialog(adminMain, event).show(dialog, parent));
		editButton.setMargin(new Insets(0, 2, 0, 2));
		editButton.setMaximumSize(editButton.getPreferredSize());
		return editButton;
	}

	public void showDialog() {
		// initialize JTextFields and menus
		fullAccessComponents.clear();
		eventUIs.clear();

		// STMP server
		JLabel smptLabel = null;

		if (customerMode) {
			smtpServerValue = "";
			fromValue = "";
		}
		else {
			smptLabel = new JLabel(getNls("Smtp.Title"));
			smptLabel.setToolTipText(getNls("Smtp.ShortHelp"));
			fullAccessComponents.add(smtp = new JTextField());
			smtp.setName("SmptServer");
			smtp.setToolTipText(getNls("Smtp.ShortHelp"));
		}

		// recipient IDs
		JLabel recipientsLabel = new JLabel(getNls("Recipients.Title"));
		recipientsLabel.setToolTipText(getNls("Recipients.ShortHelp"));
		fullAccessComponents.add(recipients = new JTextField());
		recipients.setName("Recipients");
		recipients.setToolTipText(getNls("Recipients.ShortHelp"));

		// email trigger events
		JLabel eventsLabel = new JLabel(getNls("Events.Title"));

		// A false return from executeTask means the task was canceled, so the dialog is never
		// shown.
		IGetMailConfig getConfig = (IGetMailConfig) getMessageFactory().createMessage(IGetMailConfig.class);
		if (!hostConnection.executeTask(() -> {
			nbExtraCols = 0;
			IGetMailConfig getReply = hostConnection.executeMessage(getConfig);

			if (!customerMode) {
				smtpServerValue = getReply.getSMTPServer();
				smtp.setText(smtpServerValue);
				fromValue = getReply.getFrom();
				// An empty from address is replaced with a fixed default pattern before it is sent
				// back.
				if (fromValue.isEmpty()) {
					fromValue = "%host%@noreply";
				}
			}

			recipientsValue = getReply.getRecipients();
			recipients.setText(recipientsValue);

			mailBodyFooterValue = setInitValue(getReply.getMailBodyFooter(), mailBodyFooterValue);

			MailConfigEvent[] events = getReply.getEvents();

			// EVENTS
			for (int i = 0; i < events.length; i++) {
				eventUIs.add(new EventUI(events[i]));
			}
		})) {
			return; // canceled
		}

		// Read after the fetch; without full access, every registered input is disabled and OK
		// just closes the dialog.
		writeAccess = hostConnection.isFullAccess();
		if (!writeAccess) {
			fullAccessComponents.forEach((component) -> {
				((JComponent) component).setEnabled(false);
			});
		}

		// create layout
		JPanel contents = new JPanel();
		GridBagLayout gridbag = new GridBagLayout();
		contents.setLayout(gridbag);
		GridBagConstraints c = new GridBagConstraints();
		c.weighty = 0.0;
		c.weightx = 0.0;
		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.CENTER;

		// Column 0 holds labels, column 1 the check boxes and text fields, columns
		// 2..1+nbExtraCols the extras, and column 2+nbExtraCols the edit buttons. Text fields span
		// 2+nbExtraCols columns; for example, with nbExtraCols 4 they cover columns 1 to 6.
		c.insets = new Insets(3, 10, 3, 5);
		int gridy = 0;

		if (!customerMode) {
			// smtp server
			c.gridx = 0;
			c.gridy = gridy++;
			c.gridwidth = 1;
			c.gridheight = 1;
			gridbag.setConstraints(smptLabel, c);
			contents.add(smptLabel);

			c.gridx = 1;
			c.gridwidth = 2 + nbExtraCols;
			gridbag.setConstraints(smtp, c);
			contents.add(smtp);
		}

		// recipients
		c.gridx = 0;
		c.gridy = gridy++;
		c.gridwidth = 1;
		c.gridheight = 1;
		gridbag.setConstraints(recipientsLabel, c);
		contents.add(recipientsLabel);

		c.gridx = 1;
		c.gridwidth = 2 + nbExtraCols;
		gridbag.setConstraints(recipients, c);
		contents.add(recipients);

		// events
		c.gridx = 0;
		c.gridy = gridy++;
		c.gridwidth = 1;
		c.gridheight = 1;
		gridbag.setConstraints(eventsLabel, c);
		contents.add(eventsLabel);

		// events
		for (EventUI eventUI : eventUIs) {
			// The first event shares its row with the Events label because c.gridy is only
			// advanced at the end of each row.
			c.gridx = 1;
			gridbag.setConstraints(eventUI.checkBox, c);
			contents.add(eventUI.checkBox);
			for (int i = 0; i < eventUI.extraComponents.length; i++) {
				c.gridx++;
				gridbag.setConstraints(eventUI.extraComponents[i], c);
				contents.add(eventUI.extraComponents[i]);
			}

			// edit button
			c.gridx = 2 + nbExtraCols;
			// NONE keeps the edit button at its small preferred size; fill is restored to BOTH for
			// the following rows.
			c.fill = GridBagConstraints.NONE;
			gridbag.setConstraints(eventUI.editButton, c);
			contents.add(eventUI.editButton);
			c.fill = GridBagConstraints.BOTH;
			c.gridx = 1;
			c.gridy = gridy++;
		}

		Button[] buttons = new Button[] { Button.OK, Button.Cancel, Button.Test };
		// Read-only mode keeps only the first button, OK.
		if (hostConnection.isReadOnlyMode()) {
			buttons = Arrays.copyOf(buttons, 1);

		}
		createAndShowDialog(parent, "mailConfigDialog", getNls("Title"), null, contents, false, buttons);
	}

	/**
	 * Besides checking, this commits the trimmed field text into the value fields that
	 * updateConfiguration sends.
	 */
	private boolean verifyConfiguration() {

		if (!customerMode) {
			smtpServerValue = smtp.getText().trim();
		}
		recipientsValue = recipients.getText().trim();

		boolean hasActiveEvents = eventUIs.stream()
				.map(EventUI::getCheckBox)
				.anyMatch(AbstractButton::isSelected);

		// SMTP and recipients are required only when at least one event is checked.
		if (!hasActiveEvents) { // no active events is valid
			return true;
		}
		// For example, customer mode with recipients "a" passes, while non-customer mode with an
		// empty SMTP server fails.
		return ( customerMode || !smtpServerValue.isEmpty() ) && !recipientsValue.isEmpty();
	}

	/**
	 * Returns true only when the host answers with return code 0. A local validation failure shows
	 * the blank-field error without contacting the host.
	 */
	private boolean updateConfiguration(boolean forTestOnly) {
		this.updateResult = false;
		if (!verifyConfiguration()) {
			JOptionPane.showMessageDialog(AdminMain.getFrame(), getNls("BlankField.Text"),
					getNls("BadConfiguration.Title"), JOptionPane.ERROR_MESSAGE);
		}
		else if (!hostConnection.executeTask(() -> {
			ISetMailConfig setConfig = (ISetMailConfig) getMessageFactory().createMessage(ISetMailConfig.class);
			setConfig.setForTestOnly(forTestOnly);
			setConfig.setSMTPServer(smtpServerValue);
			setConfig.setFrom(fromValue);
			setConfig.setRecipients(recipientsValue);
			setConfig.setMailBodyFooter(mailBodyFooterValue);
			// The events must be updated first so the array that is sent carries the current check
			// box and slider state.
			eventUIs.forEach(EventUI::updateEvent);
			MailConfigEvent[] events = eventUIs.stream().map(EventUI::getEvent).toArray(MailConfigEvent[]::new);
			setConfig.setEvents(events);

			ISetMailConfig setReply = hostConnection.executeMessage(setConfig);
			int retCode = setReply.getReturnCode();
			// Code 0 means success; Test shows a confirmation, while OK relies on the true result
			// to close the dialog.
			if (retCode == 0) {
				if (forTestOnly) {
					JOptionPane.showMessageDialog(AdminMain.getFrame(), getNls("OKConfiguration.Text"),
							getNls("OKConfiguration.Title"), JOptionPane.INFORMATION_MESSAGE);
				}
				updateResult = true;
			}
			else {
				String title = getNls("BadConfiguration.Title");
				String messageKey = null;
				// The message argument depends on the code: the computer name for code 5, the
				// joined invalid recipients for code 6, and the failing address otherwise.
				Object arg1 = hostConnection.getComputerName();
				if (retCode == 6) { // invalid recipient
					arg1 = Arrays.stream(setReply.getInvalidRecipients()).collect(Collectors.joining(", "));
				}
				else if (retCode != 5) {
					arg1 = setReply.getFailingAddress();
				}
				int index = setReply.getFailingIndex();
				// The table is indexed by return code 1 to 7, and slot 0 is unused; any other code
				// produces the "unexpected error" text.
				String[] messageKeys = { "", "BlankField.Text", "EmailFormatWithIndex.Text",
						"EmailFormatWithIndex.Text", "InvalidSMTP.Text", "InvalidFrom.Text", "InvalidRecipient.Text",
						"InvalidRootConfiguration.Text" };
				if (retCode > 0 && retCode <= 7) {
					messageKey = messageKeys[retCode];
				}
				// no failing index: use the message without index
				if (index == -1 && (retCode == 2 || retCode == 3)) {
					messageKey = "EmailFormat.Text";
				}
				String message = messageKey == null ? "unexpected error" : getNls(messageKey, arg1, index);
				JOptionPane.showMessageDialog(AdminMain.getFrame(), message, title, JOptionPane.ERROR_MESSAGE);
			}
		}))
		{
			// A canceled task closes this dialog as if Cancel had been pressed.
			onCancelButton();
		}

		return updateResult;
	}

	@Override
	protected void onTestButton() {
		updateConfiguration(true);
	}

	@Override
	protected void onOKButton() {
		if (writeAccess) {
			if (updateConfiguration(false)) {
				super.onOKButton();
			}
		}
		else {
			super.onOKButton();
		}
	}

	/**
	 * Substitutes the localized default for an empty value; for example, ("", "Default") gives
	 * "Default" and ("Hi", "Default") gives "Hi".
	 */
	final static String setInitValue(String value, String nlsValue) {
		return value.isEmpty() ? nlsValue : value;
	}

	/**
	 * Edits the subject and body header of one event, plus the footer shared by all events, in a
	 * child dialog.
	 */
	class EditTemplateDialog extends AdminUIDialog {

		final MailConfigEvent editEvent;
		JTextField subjectEditor;
		JTextArea bodyEditor;
		JTextArea footerEditor;

		protected EditTemplateDialog(AdminMain adminMain, MailConfigEvent event) {
			super(adminMain, "MailConfiguration");
			editEvent = event;
		}

		void show(JDialog dialog, JDialog parentDialog) {
			String defaultSubjectTitle = getNls("Default.Template.Subject.Title", editEvent.getEventName());
			String defaultBodyTitle = getNls("Default.Template.Body.Title", editEvent.getEventName());
			String subjectTitle = getNls(editEvent.getEventName() + ".Template.Subject.Title");
			String bodyTitle = getNls(editEvent.getEventName() + ".Template.Body.Title");
			// When the event-specific subject title starts with "!", both titles fall back to the
			// generic titles formatted with the event name.
			if (subjectTitle.startsWith("!")) {
				subjectTitle = defaultSubjectTitle;
				bodyTitle = defaultBodyTitle;
			}
			JLabel subjectLabel = new JLabel(subjectTitle);
			JLabel bodyLabel = new JLabel(bodyTitle);
			JLabel footerLabel = new JLabel(getNls("EditTemplate.Footer.Title"));
			subjectEditor = new JTextField();
			subjectEditor.setName("Subject");
			bodyEditor = new JTextArea();
			bodyEditor.setLineWrap(false);
			bodyEditor.setRows(5);
			footerEditor = new JTextArea();
			footerEditor.setLineWrap(false);
			footerEditor.setRows(5);
			subjectEditor.setText(editEvent.getSubject());
			bodyEditor.setText(editEvent.getBodyHeader());
			footerEditor.setText(mailBodyFooterValue);

			JComponent[] components = { subjectLabel, bodyLabel, footerLabel, subjectEditor, bodyEditor, footerEditor };

			JPanel contents = new JPanel();
			contents.setLayout(new BoxLayout(contents, BoxLayout.Y_AXIS));
			contents.add(subjectLabel);
			contents.add(subjectEditor);
			contents.add(bodyLabel);
			contents.add(new JScrollPane(bodyEditor));
			contents.add(footerLabel);
			contents.add(new JScrollPane(footerEditor));

			// All six components follow writeAccess, so without it the templates are view-only.
			for (JComponent component : components) {
				component.setEnabled(writeAccess);
			}

			Button[] buttons = new Button[] { Button.OK, Button.Cancel };

			if (hostConnection.isReadOnlyMode()) {
				buttons = Arrays.copyOf(buttons, 1);

			}

			createAndShowDialog(parentDialog, "templateDialog", getNls("EditTemplate.Title"), null, contents, false,
					buttons);
		}

		@Override
		protected void onOKButton() {
			// Edits are written back only with write access; OK closes the dialog either way.
			if (writeAccess && editEvent != null) {
				editEvent.setSubject(subjectEditor.getText());
				editEvent.setBodyHeader(bodyEditor.getText());
				mailBodyFooterValue = footerEditor.getText();
			}
			super.onOKButton();
		}
	}

	/**
	 * A slider for a ranged parameter that listens to its own model so it can relabel itself on
	 * every change.
	 */
	private static class ParamSlider extends JSlider implements ChangeListener {

		private MailConfigEvent.Parameter param;
		private Hashtable<Integer, JLabel> labels;

		public ParamSlider(MailConfigEvent.Parameter parameter) {
			param = parameter;
			labels = new Hashtable<Integer, JLabel>();
			getModel().addChangeListener(this);
		}

		/**
		 * Configured only when exactly two bounds are given. Integer parameters get minimum,
		 * maximum, current value, ticks every 1 and snapping; other parameters get only the end
		 * labels.
		 */
		void init() {
			if (param.getParameterValues().length == 2) {
				Object markMin = param.getParameterValues()[0];
				Object markMax = param.getParameterValues()[1];
				Object markSel = param.getParameterValue();
				boolean isIntegerParam = false;
				if (param.getParameterValue() instanceof Integer) {
					isIntegerParam = true;

					setMinimum((Integer) markMin);
				setMaximum((Integer) markMax);
				setValue((Integer) markSel);

				}
				labels.put(getMinimum(), new JLabel(String.valueOf(markMin)));
				labels.put(getMaximum(), new JLabel(String.valueOf(markMax)));
				setLabelTable(labels);
				setPaintLabels(true);
				setPaintTicks(isIntegerParam);
				if (isIntegerParam) {
					setMinorTickSpacing(1);
				}
				setPaintTrack(true);
				setSnapToTicks(isIntegerParam);
			}
		}

		/**
		 * Returns an Integer only for integer parameters; null makes updateEvent keep the
		 * parameter's current value.
		 */
		Object getSliderValue() {
			Integer value = null;
			if (param.getParameterValue() instanceof Integer) {
				value = getValue();
			}
			return value;
		}

		@Override
		public void stateChanged(ChangeEvent e) {
			Object markMin = param.getParameterValues()[0];
			Object markMax = param.getParameterValues()[1];
			labels.clear();
			labels.put(getMinimum(), new JLabel(String.valueOf(markMin)));
			labels.put(getValue(), new JLabel(String.valueOf(getSliderValue())));
			labels.put(getMaximum(), new JLabel(String.valueOf(markMax)));
			updateLabelUIs();
			this.revalidate();
			this.repaint();
		}

	}

}
