/*
 * Lets an administrator view and change a host's mail notification settings: SMTP server,
 * recipients, a shared mail body footer, and for each event its subject, body header, active flag
 * and range parameters. showDialog fetches the current settings over the HostConnection, builds a
 * grid with one row per event, and opens a modal dialog. actionPerformed handles every button
 * click, including those of a second modal template editor that each event's "..." button opens.
 * The events array and the checkbox, extras and edit-button arrays are filled by the same index
 * and must stay parallel. OK and Test both go through updateConfiguration, which validates the
 * input, copies widget state into the events and sends a set-mail-config message; OK closes the
 * dialog only when that succeeds.
 */
package com.lanvebex.licensing.adminui;

import com.lanvebex.licensing.admin.interfaces.IAdminMessageFactory;
import com.lanvebex.licensing.admin.interfaces.IGetMailConfig;
import com.lanvebex.licensing.admin.interfaces.ISetMailConfig;
import com.lanvebex.licensing.data.MailConfigEvent;
import com.lanvebex.licensing.exceptions.OperationNotPermitted;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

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

public class MailConfigDialog extends AdminUIDialog implements ActionListener
{

    private String smtpServerValue;
    private String fromValue;
    private String recipientsValue;
    /**
     * Starts as the localized default footer. showDialog replaces it with the host's footer when
     * that is not empty, and the template editor's OK replaces it with the edited text.
     */
    private String mailBodyFooterValue = getNls("MailBodyFooter.Text");

    /**
     * Events returned by the host. Index i here matches index i in eventCheckBoxes,
     * eventEditButtons and eventExtras. updateConfiguration changes these objects in place and
     * sends the same array back.
     */
    private MailConfigEvent[] events;
    
    private JDialog mailConfigDialog;
        /**
         * Main dialog buttons in the order OK, Cancel, Test, or only OK in read-only mode;
         * actionPerformed tells them apart by position.
         */
        private JButton[] dialogButtons;
    
    /**
     * Template editor buttons, OK then Cancel, or only OK in read-only mode; replaced each time
     * editTemplate runs.
     */
    private JButton[] editDialogButtons;
    
    private DialogButtonPanel buttonsPanel;
    private JDialog parent;
    private JPanel centerPanel;
    private JLabel smtpLabel;
    private JTextField smtp;
    private JLabel recipientsLabel;
    private JTextField recipients;
    private JLabel eventsLabel;
    private JCheckBox[] eventCheckBoxes;
    /**
     * One row per event, holding pairs for each parameter: [slider or empty label, label].
     * updateConfiguration reads the slider of parameter v at index 2*v, so both entries of a pair
     * must always be added, even when there is no slider.
     */
    private JComponent[][] eventExtras;
    /**
     * Largest number of extras cells over all events, which is twice the largest parameter count.
     * It widens the text fields and puts every edit button in one shared column.
     */
    private int nbExtraCols;
    private JButton[] eventEditButtons;
    
    private JTextField subjectEditor;
    private JTextArea bodyEditor;
    private JTextArea footerEditor;
    /**
     * Event whose template is open in the editor, and null otherwise; editTemplateOK checks it
     * before writing anything.
     */
    private MailConfigEvent editEvent;
        
    private JDialog templateDialog;
        
    private HostConnection hostConnection;
    /**
     * Set in showDialog from the connection's read-only mode; decides which buttons exist and
     * whether editor changes are kept.
     */
    private boolean writeAccess;
    
    public MailConfigDialog(AdminMain adminMain, JDialog parent, HostConnection hostConnection, boolean writeAccess)
    {
        super(adminMain, "MailConfiguration");
        this.parent = parent;
        this.hostConnection = hostConnection;
    }
    
    /**
     * Builds the small "..." button that opens one event's template editor. actionPerformed finds
     * the event by comparing button identity with eventEditButtons, not by this name. The maximum
     * size is pinned to the preferred size so the button stays compact.
     */
    private final JButton createEditButton(String eventName)
    {
        JButton editButton = new JButton("...");
        editButton.setName(eventName);
        editButton.setToolTipText(getNls("EditTemplate.ShortHelp"));
        editButton.addActionListener(this);
        editButton.setMargin( new Insets(0,2,0,2) );
        editButton.setMaximumSize(editButton.getPreferredSize());
        return editButton;
    }
    
    /**
     * The configuration is fetched before any layout so that nbExtraCols is known when the grid
     * widths are set. On OperationNotPermitted or IOException the problem is reported through
     * adminMain and no dialog is built. Because the dialog is modal, the final setVisible blocks
     * until the dialog is disposed.
     */
    public void showDialog()
    {
        smtpLabel = new JLabel(getNls("Smtp.Title"));
        smtpLabel.setToolTipText(getNls("Smtp.ShortHelp"));
        
        smtp = new JTextField();
        smtp.setName("SmptServer");
        smtp.setToolTipText(getNls("Smtp.ShortHelp"));
        
        recipientsLabel = new JLabel(getNls("Recipients.Title"));
        recipientsLabel .setToolTipText(getNls("Recipients.ShortHelp"));
        
        recipients = new JTextField();
        recipients.setName("Recipients");
        recipients.setToolTipText(getNls("Recipients.ShortHelp"));
        
        eventsLabel = new JLabel(getNls("Events.Title"));
        
        IGetMailConfig getReq = getMessageFactory().createGetMailConfigMessage();
        try 
        {
            IGetMailConfig res = hostConnection.executeMessage(getReq);
            smtpServerValue = res.getSMTPServer();
            smtp.setText(smtpServerValue);
            fromValue = res.getFrom();
            // An empty From value is replaced by a placeholder pattern. No field edits From, so
            // updateConfiguration sends this value back unchanged.
            if(fromValue.isEmpty())
            {
                fromValue = "%host%@noreply";
            }
            recipientsValue = res.getRecipients();
            recipients.setText(recipientsValue);
            // setInitValue keeps the host's footer unless it is empty, and then falls back to the
            // localized default.
            mailBodyFooterValue = setInitValue(res.getMailBodyFooter(), mailBodyFooterValue);
            events = res.getEvents();
            
            eventCheckBoxes = new JCheckBox[events.length];
            eventEditButtons = new JButton[events.length];
            eventExtras = new JComponent[events.length][];
            nbExtraCols = 0;
            for (int i = 0; i < events.length; i++)
            {
                String name = events[i].getEventName();
                String eventTitle = getNls(name+".Event.Title");
                
                String initSubject = getNls(name+".Subject.Text");
                String initBody = getNls(name+".Body.Text");
                
                // When the event-specific title comes back wrapped in '!', the title, subject and
                // body all switch to the Default.* texts, with the event name as argument.
                if(eventTitle.startsWith("!") && eventTitle.endsWith("!"))
                {
                    eventTitle = getNls("Default.Event.Title", name);
                    
                    initSubject = getNls("Default.Subject.Text", name);
                    initBody = getNls("Default.Body.Text", name);
                }
                
                // A subject or body header supplied by the host is kept; only an empty one gets
                // the localized initial text.
                events[i].setSubject(setInitValue(events[i].getSubject(),initSubject));
                events[i].setBodyHeader(setInitValue(events[i].getBodyHeader(),initBody));
                eventCheckBoxes[i] = new JCheckBox(eventTitle);
                eventCheckBoxes[i].setName(name+".Event");
                eventCheckBoxes[i].setSelected(events[i].isActive());
                eventEditButtons[i] = createEditButton(name+".Edit");
                
                ArrayList<JComponent> extras = new ArrayList<JComponent>();
                for(int v = 0; v < events[i].getValues().length; v++)
                {
                    MailConfigEvent.Parameter param = events[i].getValues()[v];
                    
                    // Stays null for parameters that are not ranges. An empty label is added in its
                    // place below so that the pair layout of eventExtras holds.
                    ParamSlider slider = null;
                    // Only range parameters get a slider, and init sets it up from the parameter's
                    // min/max pair.
                    if(param.isRange())
                    {
                        slider = new ParamSlider(param);
                        slider.init();
                    }
                    
                    String paramTitle = getNls(name+"."+param.getParameterName()+".Title");
                    // Same '!' check as for the event title; here the fallback is the raw
                    // parameter name.
                    if(paramTitle.startsWith("!") && paramTitle.endsWith("!"))
                    {
                        paramTitle = param.getParameterName();
                    }
                    
                    JLabel paramValue = new JLabel(paramTitle);
                    extras.add(slider != null ? slider : new JLabel());
                    extras.add(paramValue);
                }
                // Each parameter adds two cells. For example, events with 1 and 3 parameters give
                // 2 and 6 cells, so nbExtraCols ends at 6.
                nbExtraCols = Math.max(nbExtraCols, extras.size());
                eventExtras[i] = extras.toArray(new JComponent[extras.size()]);
            }
        } 
        catch (OperationNotPermitted ex)
        {
            adminMain.operationNotPermitted(hostConnection);
            return;
        } 
        catch(IOException ex)
        {
            adminMain.lostConnection(hostConnection);
            return;
        }

        
        // Decided after the fetch. Read-only mode disables every input, including all sliders and
        // labels in eventExtras, and offers only OK.
        writeAccess = !hostConnection.isReadOnlyMode();
        if(writeAccess)
        {
            String[] buttonNames = {"OK", "Cancel", "Test"};
            
            buttonsPanel = new DialogButtonPanel(getAdminMain(), buttonNames);
        }
        else
        {
            smtp.setEnabled(false);
            recipients.setEnabled(false);
            for (int i = 0; i < events.length; i++)
            {
                eventCheckBoxes[i].setEnabled(false);
            }
            for(JComponent[] components : eventExtras)
            {
                if(components != null) 
                {
                    for (JComponent component : components) 
                    {
                        if (component != null)
                            component.setEnabled(false);
                    }
                }
            }
            String[] buttonNames = {"OK"};
            
            buttonsPanel = new DialogButtonPanel(getAdminMain(), buttonNames);
        }
        
        // Column 0 holds the three labels, column 1 the text fields and checkboxes, and columns 2
        // to 1+nbExtraCols the parameter cells. Column 2+nbExtraCols holds the edit buttons. The
        // text fields span 2+nbExtraCols columns so they reach the edit-button column.
        centerPanel = new javax.swing.JPanel();
        GridBagLayout gbl = new GridBagLayout();
        centerPanel.setLayout(gbl);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.weighty = 0.0;
        gbc.weightx = 0.0;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.insets = new Insets(3, 10, 3, 5);

        int y = 0;
        //line 1: Smtp
        gbc.gridx = 0;
        gbc.gridy = y++;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbl.setConstraints(smtpLabel, gbc);
        centerPanel.add(smtpLabel);

        gbc.gridx = 1;
        gbc.gridwidth = 2+nbExtraCols;
        gbl.setConstraints(smtp, gbc);
        centerPanel.add(smtp);

        //line 2: Recipients
        gbc.gridx = 0;
        gbc.gridy = y++;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbl.setConstraints(recipientsLabel, gbc);
        centerPanel.add(recipientsLabel);

        gbc.gridx = 1;
        gbc.gridwidth = 2+nbExtraCols;
        gbl.setConstraints(recipients, gbc);
        centerPanel.add(recipients);

        //line 3: Title
        gbc.gridx = 0;
        gbc.gridy = y++;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbl.setConstraints(eventsLabel, gbc);
        centerPanel.add(eventsLabel);

        // now the checkboxes
        for (int i = 0; i < events.length; i++)
        {
            // On the first pass gbc.gridy still holds the Events label row, so the first checkbox
            // sits beside that label. Each later event moves down one row at the end of the loop.
            gbc.gridx = 1;
            gbl.setConstraints(eventCheckBoxes[i], gbc);
            centerPanel.add(eventCheckBoxes[i]);
            if(eventExtras[i] != null) 
            {
                for (int j = 0; j < eventExtras[i].length; j++) 
                {
                    // Cells follow the checkbox column one after another, so an event with fewer
                    // parameters leaves the right-hand columns empty.
                    gbc.gridx++;
                    gbl.setConstraints(eventExtras[i][j], gbc);
                    centerPanel.add(eventExtras[i][j]);
                }
            }
            // Edit buttons go in a fixed column past the widest extras. Fill is set to NONE so the
            // buttons keep their small size, then restored to BOTH for the next row.
            gbc.gridx = 2 + nbExtraCols;
            gbc.fill = GridBagConstraints.NONE;
            gbl.setConstraints(eventEditButtons[i], gbc);
            centerPanel.add(eventEditButtons[i]);
            gbc.fill = GridBagConstraints.BOTH;
            gbc.gridx = 1;
            gbc.gridy = y++;
        }

        // This dialog listens to its own buttons. dialogButtons[0] is OK in both modes and becomes
        // the default button.
        dialogButtons = buttonsPanel.getButtons();
        for (JButton b : dialogButtons) {
            b.addActionListener(this);
        }
        
        mailConfigDialog = new JDialog(parent, getNls("Title"), true);
        mailConfigDialog.setName("mailConfigDialog");
        mailConfigDialog.setDefaultCloseOperation(javax.swing.JDialog.DISPOSE_ON_CLOSE);

        mailConfigDialog.getContentPane().add(centerPanel, BorderLayout.CENTER);
        mailConfigDialog.getContentPane().add(buttonsPanel, BorderLayout.SOUTH);

        mailConfigDialog.getRootPane().setDefaultButton(dialogButtons[0]);
        mailConfigDialog.setResizable(false);
        mailConfigDialog.pack();
        mailConfigDialog.setLocationRelativeTo(parent);
        mailConfigDialog.setVisible(true);

    }

    @Override
    public void actionPerformed(ActionEvent evt)
    {
        // The counts guard against arrays that do not exist yet; for example, editDialogButtons
        // stays null until a template editor has been opened.
        final int dialogButtonsCount = dialogButtons == null ? 0 : dialogButtons.length;
        final int editButtonsCount = editDialogButtons == null ? 0 : editDialogButtons.length;
        if (evt.getSource() instanceof javax.swing.JButton)
        {
            JButton button = (JButton) evt.getSource();
            // Buttons are matched by identity and position: indices 0, 1 and 2 of the main dialog
            // are OK, Cancel and Test, and indices 0 and 1 of the editor are OK and Cancel. In
            // read-only mode the editor's only button is at index 0, so it calls editTemplateOK,
            // which just closes the editor.
            if (dialogButtonsCount > 0 && button == dialogButtons[0])
            { //OK
                okPerformed();
            } else if (dialogButtonsCount > 1 && button == dialogButtons[1])
            { //Cancel
                cancelPerformed();
            } else if (dialogButtonsCount > 2 && button == dialogButtons[2])
            { //Test
                testPerformed();
            } else if (editButtonsCount > 0 && button == editDialogButtons[0])
            {
                editTemplateOK();
            } else if (editButtonsCount > 1 && button == editDialogButtons[1])
            {
                editTemplateCancel();
            } else
            { // event edit button

                // Any other button is compared with the per-event edit buttons. The matching event
                // becomes editEvent before the editor opens.
                for (int i = 0; i < events.length; i++)
                {
                    if (button == eventEditButtons[i])
                    {
                        editEvent = events[i];
                        editTemplate();
                        return;
                    }
                }

            }
        }

    }

    /**
     * The editor texts are copied back only with write access. The footer is shared, so editing it
     * under one event changes it for every event. The editor closes in either case.
     */
    private void editTemplateOK()
    {
        if (writeAccess && editEvent != null)
        {
            editEvent.setSubject(subjectEditor.getText());
            editEvent.setBodyHeader(bodyEditor.getText());
            mailBodyFooterValue = footerEditor.getText();
        }
        editTemplateCancel();
    }

    /**
     * Disposes the editor and clears its references. Resetting editEvent keeps a later
     * editTemplateOK from writing into a stale event.
     */
    private void editTemplateCancel()
    {
        templateDialog.dispose();
        templateDialog = null;
        editEvent = null;
        subjectEditor = null;
        bodyEditor = null;
        footerEditor = null;
    }

    /**
     * Opens a modal editor for editEvent's subject and body header and for the shared footer.
     * setVisible blocks until an editor button disposes the editor. The titles use the same '!'
     * fallback to the Default.* texts.
     */
    private void editTemplate() 
    {
        String subjectTitle = getNls(editEvent.getEventName() + ".Template.Subject.Title");
        String bodyTitle = getNls(editEvent.getEventName() + ".Template.Body.Title");
        if (subjectTitle.startsWith("!") && subjectTitle.endsWith("!"))
        {
            subjectTitle = getNls("Default.Template.Subject.Title", editEvent.getEventName());
            bodyTitle = getNls("Default.Template.Body.Title", editEvent.getEventName());
        }
        JLabel subjectLabel = new JLabel(subjectTitle);
        JLabel bodyLabel = new JLabel(bodyTitle);
        JLabel footerLabel = new JLabel(getNls("EditTemplate.Footer.Title"));

        subjectEditor = new JTextField();

        bodyEditor = new JTextArea();
        bodyEditor.setLineWrap(false);
        bodyEditor.setRows(5);
        footerEditor = new JTextArea();
        footerEditor.setLineWrap(false);
        footerEditor.setRows(5);
        
        
        subjectEditor.setText(editEvent.getSubject());
        bodyEditor.setText(editEvent.getBodyHeader());
        footerEditor.setText(mailBodyFooterValue);


        // Gathered in one array so that read-only mode can disable all labels and editors in a
        // single loop.
        JComponent[] components = {subjectLabel, bodyLabel, footerLabel, subjectEditor, bodyEditor, footerEditor};

        JPanel editPanel = new JPanel();
        editPanel.setLayout(new BoxLayout(editPanel, BoxLayout.Y_AXIS));
        
        editPanel.add(subjectLabel);
        editPanel.add(subjectEditor);
        editPanel.add(bodyLabel);
        editPanel.add(new JScrollPane(bodyEditor));
        editPanel.add(footerLabel);
        editPanel.add(new JScrollPane(footerEditor));
        

        String[] buttonNames = null;
        DialogButtonPanel buttonsPanel;
        if (writeAccess)
        {
            buttonNames = new String[]
            {
                "OK", "Cancel"
            };
        } 
        else
        {
            for (JComponent comp : components)
            {
                comp.setEnabled(false);
            }
            buttonNames = new String[]
            {
                "OK"
            };
        }
        buttonsPanel = new DialogButtonPanel(getAdminMain(), buttonNames);

        editDialogButtons = buttonsPanel.getButtons();
        for (JButton b : editDialogButtons)
        {
            b.addActionListener(this);
        }

        // The editor is owned by the same parent as the main dialog but is placed relative to the
        // main dialog.
        templateDialog = new JDialog(parent, getNls("EditTemplate.Title"), true);
        templateDialog.setName("templateDialog");
        templateDialog.setDefaultCloseOperation(javax.swing.JDialog.DISPOSE_ON_CLOSE);

        templateDialog.getContentPane().add(editPanel, BorderLayout.CENTER);
        templateDialog.getContentPane().add(buttonsPanel, BorderLayout.SOUTH);

        templateDialog.getRootPane().setDefaultButton(editDialogButtons[0]);
        templateDialog.setResizable(false);
        templateDialog.pack();
        templateDialog.setLocationRelativeTo(mailConfigDialog);
        templateDialog.setVisible(true);
    }

    /**
     * Returns true when no event is checked. Otherwise both the SMTP and the recipients fields
     * must be non-blank after trimming. It also copies the untrimmed field texts into the values
     * that updateConfiguration sends, so it must run before the request is built.
     */
    private boolean verifyConfiguration()
    {
        smtpServerValue = smtp.getText();
        recipientsValue = recipients.getText();

        //if one selected event reject if smtp or recipents are empty
        boolean oneSelected = false;
        for (int i = 0; i < events.length; i++)
        {
            if (eventCheckBoxes[i].isSelected())
            {
                oneSelected = true;
                break;
            }
        }

        if (!oneSelected)
        {
            //since no event selected everything is good
            return true;
        }

        boolean emailOK = false;
        if (!smtp.getText().trim().isEmpty())
        {
            if (!recipients.getText().trim().isEmpty())
            {
                emailOK = true;
            }
        }

        return emailOK;
    }

    /**
     * When validation fails, it shows the blank-field error and sends nothing. Otherwise it sends
     * the request, flagged as test-only when isTest is true. It returns true only for return code
     * 0. Permission or connection errors dispose the main dialog, report through adminMain and
     * return false.
     */
    private boolean updateConfiguration(boolean isTest)
    {
        boolean success = false;
        if (!verifyConfiguration())
        {
            JOptionPane.showMessageDialog(adminMain.getFrame(), 
                    getNls("BlankField.Text"), getNls("BadConfiguration.Title"), 
                    JOptionPane.ERROR_MESSAGE);
        } 
        else //start update
        {
            IAdminMessageFactory factory = getMessageFactory();
            try
            {
                ISetMailConfig setReq = factory.createSetMailConfigMessage();
                setReq.setForTestOnly(isTest);
                setReq.setSMTPServer(smtpServerValue);
                setReq.setFrom(fromValue);
                setReq.setRecipients(recipientsValue);
                setReq.setMailBodyFooter(mailBodyFooterValue);
               
                for (int i = 0; i < events.length; i++)
                {
                    // The event objects are updated in place, so checkbox and slider changes stay
                    // in them even when the host rejects the request.
                    events[i].setActive(eventCheckBoxes[i].isSelected());
                    for(int v = 0; v < events[i].getValues().length; v++)
                    {
                        MailConfigEvent.Parameter param = events[i].getValues()[v];
                        
                        // Parameter v owns cells 2*v and 2*v+1; the cell at 2*v is the slider or
                        // an empty label.
                        JComponent component = eventExtras[i][2*v];
                        // An empty label means the parameter has no slider. A slider returns null
                        // for non-Integer values, and the parameter then keeps its current value.
                        if(component instanceof ParamSlider)
                        {
                            ParamSlider slider = (ParamSlider) component;
                            Object value = slider.getSliderValue();
                            if(value != null)
                            {
                                param.setParameterValue(value);
                            }
                        }
                    }
                }
                setReq.setEvents(events);
                
                ISetMailConfig setRes = hostConnection.executeMessage(setReq);
                // Code 0 means the host accepted the settings; any other code selects one of the
                // error messages below.
                int error = setRes.getReturnCode();
                if(error == 0)
                {
                    if(isTest)
                    {
                        JOptionPane.showMessageDialog(adminMain.getFrame(), 
                            getNls("OKConfiguration.Text"), getNls("OKConfiguration.Title"), 
                            JOptionPane.INFORMATION_MESSAGE);
                    }
                    
                    success = true;
                }
                else
                {
                    String title = getNls("BadConfiguration.Title");
                    Object msg = null;
                    switch(error)
                    {
                        case 1: // blank field
                            msg = getNls("BlankField.Text");
                            break;
                        case 2: // email format
                        case 3: // email array format
                            // A failing index of -1 means the host reported no position, so the
                            // message without an index is used.
                            if(setRes.getFailingIndex() != -1)
                            {
                                msg = getNls("EmailFormatWithIndex.Text", setRes.getFailingAddress(), setRes.getFailingIndex());
                            }
                            else
                            {
                                msg = getNls("EmailFormat.Text", setRes.getFailingAddress());
                            }
                            break;
                        case 4: // smtp
                            msg = getNls("InvalidSMTP.Text");
                            break;
                        case 5: // from not valid
                            msg = getNls("InvalidFrom.Text", hostConnection.getComputerName() );
                            break;
                        case 6: // recipient control failed
                            // Joins the rejected addresses with commas; for example, ["a", "b"]
                            // becomes "a, b".
                            String toAddressesStr = "";
                            String[] toAddresses = setRes.getInvalidRecipients();
                            for (String toAddress : toAddresses) 
                            {
                                if(!toAddressesStr.isEmpty()) 
                                {
                                    toAddressesStr += ", ";
                                }
                                toAddressesStr += toAddress;
                            }
                            msg = getNls("InvalidRecipient.Text", toAddressesStr );
                            break;
                        case 99: // server exception
                            // The server's stack trace is shown as the message, inside a
                            // read-only, scrollable text area of 10 rows.
                            JTextArea exceptionReport = new JTextArea();
                            exceptionReport.setRows(10);
                            exceptionReport.setEditable(false);
                            exceptionReport.setText( getNls("ServerException.Text", setRes.getStackTrace()) );
                            msg = new JScrollPane(exceptionReport);
                            break;
                        default:
                            msg = "unexpected error";       
                    }
                    
                    JOptionPane.showMessageDialog(adminMain.getFrame(), 
                            msg, title, JOptionPane.ERROR_MESSAGE);
                }
            }
            catch (OperationNotPermitted ex)
            {
                if(mailConfigDialog != null) 
                {
                    mailConfigDialog.dispose();
                }
                adminMain.operationNotPermitted(hostConnection);
            } 
            catch(IOException ex)
            {
                if(mailConfigDialog != null)
                {
                    mailConfigDialog.dispose();
                }
                adminMain.lostConnection(hostConnection);
            }
        }  
        return success;
    }

    private void testPerformed()
    {
        updateConfiguration(true);
    }

    /**
     * In read-only mode OK only closes the dialog. With write access the dialog stays open after a
     * failed update, so the user can correct the input.
     */
    private void okPerformed()
    {
        if (writeAccess)
        {
            if (updateConfiguration(false))
            {
                cancelPerformed();
            }
        } 
        else
        {
            cancelPerformed();
        }
    }

    private void cancelPerformed()
    {
        mailConfigDialog.dispose();
    }

    /**
     * Returns initValue when value is the empty string, and value otherwise.
     */
    private static final String setInitValue(String value, String initValue)
    {
        return value.isEmpty()
                ? initValue : value;
    }

    /**
     * Slider tied to one range parameter. Its model listener rebuilds the labels so that they show
     * the minimum, the current value and the maximum.
     */
    private static class ParamSlider extends JSlider implements ChangeListener 
    {

        private MailConfigEvent.Parameter param;
        private Hashtable<Integer, JLabel> labels;

        public ParamSlider(MailConfigEvent.Parameter param)
        {
            super();
            this.param = param;
            labels = new Hashtable<Integer, JLabel>();
            // The listener is registered before init, so range and value changes made by init can
            // already refresh the labels through stateChanged.
            getModel().addChangeListener(this);
        }

        private void init()
        {
            // The parameter must hold exactly [min, max]. Otherwise the slider keeps JSlider's
            // default range of 0 to 100 with value 50 and gets no label table.
            if(param.getParameterValues().length != 2)
            {
                return;
            }
            
            Object minValue = param.getParameterValues()[0];
            Object maxValue = param.getParameterValues()[1];
            Object value = param.getParameterValue();
            boolean isInteger = false;
            // Only Integer values set the range. For other types the min and max texts are placed
            // at the default ends, 0 and 100, without ticks or snapping.
            if(param.getParameterValue() instanceof Integer)
            {
                isInteger = true;
                setMinimum((Integer)minValue);
                setMaximum((Integer)maxValue);
                setValue((Integer)value);
            }
            // For example, min 1 and max 10 put the label "1" at position 1 and the label "10" at
            // position 10.
            labels.put(getMinimum(), new JLabel(String.valueOf(minValue)));
            labels.put(getMaximum(), new JLabel(String.valueOf(maxValue)));
            
            setLabelTable(labels);
            setPaintLabels(true);
            setPaintTicks(isInteger);
            if(isInteger) 
            {
                setMinorTickSpacing(1);
            }
            setPaintTrack(true);
            setSnapToTicks(isInteger);
        }
        
        
        private Object getSliderValue()
        {
            // Returns null for parameters that are not Integer, and updateConfiguration then keeps
            // the configured value.
            Object objValue = param.getParameterValue() instanceof Integer
                    ? Integer.valueOf(getValue()) : null;
            return objValue;
        }

        @Override
        public void stateChanged(ChangeEvent e)
        {
            Object minValue = param.getParameterValues()[0];
            Object maxValue = param.getParameterValues()[1];
            labels.clear();
            labels.put(getMinimum(), new JLabel(String.valueOf(minValue)));
            // Adds the current value between the two end labels; a range of 1 to 10 at value 4
            // shows "1", "4" and "10". When the value equals an end, the later put with that same
            // key replaces that end's label.
            labels.put(getValue(), new JLabel(String.valueOf(getSliderValue())));
            labels.put(getMaximum(), new JLabel(String.valueOf(maxValue)));
            updateLabelUIs();
            revalidate();
            repaint();
        }

    }
    
}
