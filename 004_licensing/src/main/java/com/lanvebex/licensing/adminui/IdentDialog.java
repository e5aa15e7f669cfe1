package com.lanvebex.licensing.adminui;

import com.lanvebex.licensing.authorization.FeatureAuthorizationListAdminView;
import com.lanvebex.licensing.authorization.HostNameAdminView;
import com.lanvebex.licensing.authorization.IPRangeAdminView;
import com.lanvebex.licensing.authorization.OfflineRestrictionsAdminView;
import com.lanvebex.licensing.authorization.RuleType;
import com.lanvebex.licensing.authorization.TokenAdminView;
import com.lanvebex.licensing.authorization.UserNameAdminView;
import com.lanvebex.licensing.data.UID;
import com.lanvebex.licensing.util.AuthorizationNameRule;
import com.lanvebex.licensing.util.Misc;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Hashtable;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;

/**
 * IdentDialog
 * 
 */
@SuppressWarnings("serial")
public class IdentDialog extends AdminUIDialog implements ActionListener, CaretListener, Runnable {
  // The dialog itself and its containeur
  private JDialog _d = null;
  private JFrame _father = null;

  // Server connection (used to check read-only mode)
  private HostConnection _s = null;

  // GUI components
  private JPanel _centerPane = null;
  private JPanel _ipPane = null;
  private JButton _butOK = null;
  private JButton _butCancel = null;
  private JTextField _tfName = null;
  private JTextField _tfIpFrom = null;
  private JTextField _tfIpTo = null;
  private JTextField _tfCIDR = null;
  private JLabel _lbCIDR = null;
  private JLabel _lbIpFrom = null;
  private JLabel _lbIpTo = null;
  private byte[] _lowAddr = null;
  private byte[] _highAddr = null;
  private JRadioButton _radMachine = null;
  private JRadioButton _radUser = null;
  private JRadioButton _radIP = null;
  private JRadioButton _radBtnCIDR = null;
  private JRadioButton _radBtnIPv = null;

  // Type of dialog
  private boolean _ok = false;
  private boolean _medit = false;
  private TokenAdminView _originalIdentity = null;
  private List<TokenAdminView> _originalLinkableList = null;
  private Hashtable<UID, String> _originalEditorPairList = null;
  private TokenInfo _originalTokenInfo = null;
  private boolean _mstop = false;
  private boolean _mnewName = false;

  // Documents linked to useful JTextField components (showing IP addresses or CIDR)
  private Document _docName = null;
  private Document _docIpFrom = null;
  private Document _docIpTo = null;
  private Document _docCIDR = null;

  /**
   * constructor by default (for creation)
   * 
   * @param father - parent frame of the dialog
   * @param main - AdminMain instance
   */
  public IdentDialog(JFrame father, AdminMain main, HostConnection s, TokenInfo t) {
    // Creation mode: no identity is given, so the type radio buttons decide the kind.
    super(main, "CreateNewId");
    _father = father;
    _medit = false;
    _s = s;
    _originalTokenInfo = t;
  }

  /**
   * constructor by default (for edition)
   * 
   * @param father - parent frame of the dialog
   * @param main - AdminMain instance
   * @param view - data view to edit
   * @param listLinkable - arrayList of viewAdmin representing what is linked to the identity
   * @param listEditorName - editor names by editor id
   */
  public IdentDialog(JFrame father, AdminMain main, HostConnection s, TokenAdminView view, List<TokenAdminView> listLinkable, Hashtable<UID, String> listEditorName, TokenInfo t) {
    // Edit mode: listEditorName is looked up for every linked rule and offline restriction that is
    // shown, so it must be non-null whenever listLinkable holds such entries.
    super(main, "EditId");
    _father = father;
    _medit = true;
    _s = s;
    _originalIdentity = view;
    _originalLinkableList = listLinkable;
    _originalEditorPairList = listEditorName;
    _originalTokenInfo = t;
  }

  /**
   * this function parse a textfield to see if it contains identity name or ip address. It checks the token info for an existing identity of the same type
   * and if it finds it it set the JTextField foreground to red else it is in black By the same way if it is right it activate the OK button else it doesn't.
   * 
   * @param f - Swing JTextField that represent an identity
   * 
   * @return boolean - true if every thing is ok. False else
   */
  private boolean testAndValuate(JTextField f) {
    // Returns false for blank text and for a name already held by an identity of the same kind;
    // only the second case turns the field red. OK is disabled first and re-enabled only for a new
    // name, so a caller that gets true may still find OK disabled.
    boolean ret = true;
    String s = f.getText();
    int type = 0;
    Class<?> c = TokenAdminView.class;

    // Check type of identity we try to deal with to get the right string (transform if needed)
    String identType = new String();
    boolean user = false;
    boolean machine = false;
    boolean ip = false;
    // In edit mode the kind comes from the edited identity, because the type radio buttons are
    // never created then.
    if (_originalIdentity != null) {
      user = _originalIdentity.isUserType();
      machine = _originalIdentity.isHostType();
      ip = _originalIdentity.isIPType();
      c = _originalIdentity.getClass();
      identType = _originalIdentity.getName();
    } else {
      user = _radUser.isSelected();
      machine = _radMachine.isSelected();
      ip = _radIP.isSelected();
    }

    // We ask for nameIdent validiy process. We disable ok button until it is resolved
    _butOK.setEnabled(false);

    // Check if ok (not empty)
    if (user) {
      c = UserNameAdminView.class;
    } else if (machine) {
      c = HostNameAdminView.class;
    } else if (ip) {
      c = IPRangeAdminView.class;
    }
    if (!s.trim().isEmpty()) {
      // Check if identity name not already existing
      if (_originalTokenInfo.isIdentGroupInHash(s, c)) {
        // When editing with the name unchanged, the method still returns true, but OK stays
        // disabled because there is nothing to apply.
        if ((_originalIdentity != null) && (s.compareTo(identType) == 0)) {
          // This case is not really an error. We don't change it. We put it in black. But we
          // don't enable OK button because if we don't change something (name) we don't have
          // to do something
        } else {
          // Error case
          f.setForeground(Color.red);
          ret = false;
        }
      } else {
        // Everything ok. Put it in black and eventually enable OK button
        f.setForeground(Color.black);
        _butOK.setEnabled(true);
      }
    } else {
      ret = false;
      // Do not change foreground
    }

    return ret;
  }

  /**
   * This method is called by caretUpdated after receiving a new caret Event. It manages the valid buttons and forms in depending on what the user write. It
   * also print True CIDR notation and set IP notation in order to display CIDR notation to user if IP notation is used to have true information.
   * 
   * @param source - object that has sent the caret Update
   */
  private void manageCaret(Object source) {
    // Dispatch is on the Document of the source field, matching the four documents captured in
    // showDialog. Each branch first re-checks the name through testAndValuate, so a valid address
    // alone never enables OK. In read-only mode OK is never enabled here.
    if (source instanceof JTextField) {
      JTextField f = (JTextField) source;
      Document doc = f.getDocument();
      if (doc == _docIpFrom) {
        if (testAndValuate(_tfName)) {
          try {
            // Parsed on every caret move, so _lowAddr follows the current From text and is null
            // when that text does not parse.
            _lowAddr = Misc.fromIPFormat(_docIpFrom.getText(0, _docIpFrom.getLength()));
            if (_lowAddr == null) {
              f.setForeground(Color.red);
              if (!_tfName.getText().isEmpty()) {
                _butOK.setEnabled(false);
              }
            } else {
              f.setForeground(Color.black);
              // A non-null _highAddr means the To field parsed on an earlier update. Only then are
              // both fields joined as "from-to" and parsed as one range.
              if (_highAddr != null) {
                byte[][] ipRange = Misc.getIPRangeFromText(new String(_docIpFrom.getText(0, _docIpFrom.getLength())).concat("-").concat(_docIpTo.getText(0, _docIpTo.getLength())));
                if (ipRange != null) {
                  _lbCIDR.setText(Misc.toIPFormat(ipRange[0], ipRange[1]));
                  if (!_s.isReadOnlyMode())
                    _butOK.setEnabled(true);
                } else {
                  // A failed range parse disables OK and clears the label to a single space.
                  _butOK.setEnabled(false);
                  _lbCIDR.setText(" ");
                }
              } else {
                _butOK.setEnabled(false);
              }
            }
          } catch (BadLocationException e) {
          }
        } else {
          _butOK.setEnabled(false);
          _centerPane.repaint();
          return;
        }
      } else if (doc == _docIpTo) {
        if (testAndValuate(_tfName)) {
          try {
            _highAddr = Misc.fromIPFormat(_docIpTo.getText(0, _docIpTo.getLength()));
            if (_highAddr == null) {
              f.setForeground(Color.red);
              _butOK.setEnabled(false);
            } else {
              f.setForeground(Color.black);
              // Re-read here so the pair always uses the current From text, not the value saved by
              // an earlier update.
              _lowAddr = Misc.fromIPFormat(_docIpFrom.getText(0, _docIpFrom.getLength()));
              if (_lowAddr != null) {
                byte[][] ipRange = Misc.getIPRangeFromText(new String(_docIpFrom.getText(0, _docIpFrom.getLength())).concat("-").concat(_docIpTo.getText(0, _docIpTo.getLength())));
                // The CIDR label is only overwritten when toCIDRFormat returns a notation;
                // otherwise the previous text stays until the range parse fails.
                String cidr = toCIDRFormat(_lowAddr, _highAddr);
                if (cidr != null) {
                  _lbCIDR.setText(cidr);
                }
                if (ipRange != null) {
                  if (!_tfName.getText().isEmpty()) {
                    if (!_s.isReadOnlyMode())
                      _butOK.setEnabled(true);
                  }
                } else {
                  _butOK.setEnabled(false);
                  _lbCIDR.setText(" ");
                }
              } else {
                _butOK.setEnabled(false);
              }
            }
          } catch (BadLocationException e) {
          }
        } else {
          _butOK.setEnabled(false);
          _centerPane.repaint();
          return;
        }
      } else if (doc == _docName) {
        if (!_tfName.getText().isEmpty()) {
          if (testAndValuate(f)) {
            // In edit mode the name field is not editable, and this branch leaves OK disabled.
            if (_originalIdentity == null) {
              if (_radIP.isSelected()) {
                try {
                  // Range notation: both fields are joined as "from-to". On success the parsed
                  // ends replace _lowAddr and _highAddr, which getLowAddress and getHighAddress
                  // return in that mode.
                  if (!_radBtnCIDR.isSelected()) {
                    byte[][] ipRange = Misc.getIPRangeFromText(new String(_docIpFrom.getText(0, _docIpFrom.getLength())).concat("-").concat(_docIpTo.getText(0, _docIpTo.getLength())));
                    if (ipRange != null && (ipRange[0] != null & ipRange[1] != null)) {
                      _lowAddr = ipRange[0];
                      _highAddr = ipRange[1];
                      if (!_s.isReadOnlyMode()) {
                        _butOK.setEnabled(true);
                      }
                    } else {
                      _butOK.setEnabled(false);
                    }

                  } else {
                    // CIDR notation: the first and last addresses are written into the From and To
                    // labels, and getLowAddress and getHighAddress read them back from there.
                    // Clearing the labels to a single space therefore also changes what those
                    // getters read.
                    boolean foundCIDR = false;
                    String cidrNotation = _tfCIDR.getText();
                    if (cidrNotation != null) {
                      byte[][] ipRange = Misc.getIPRangeFromText(cidrNotation);
                      if (ipRange != null) {
                        foundCIDR = true;
                        _lbIpFrom.setText(Misc.toIPFormat(ipRange[0]));
                        _lbIpTo.setText(Misc.toIPFormat(ipRange[1]));
                      }
                    }
                    if (!foundCIDR) {
                      _tfCIDR.setForeground(Color.red);
                      _lbIpFrom.setText(" ");
                      _lbIpTo.setText(" ");
                      _butOK.setEnabled(false);
                    } else {
                      _tfCIDR.setForeground(Color.black);
                    }
                  }
                } catch (BadLocationException e) {
                }
              } else {
                if (!_s.isReadOnlyMode())
                  _butOK.setEnabled(true);
              }
            } else {
              _butOK.setEnabled(false);
            }
          } else {
            _butOK.setEnabled(false);
            _centerPane.repaint();
            return;
          }
        } else {
          _butOK.setEnabled(false);
        }
      } else if (doc == _docCIDR) {
        if (testAndValuate(_tfName)) {
          boolean foundCIDR = false;
          String cidrNotation = _tfCIDR.getText();
          if (cidrNotation != null) {
            byte[][] ipRange = Misc.getIPRangeFromText(cidrNotation);
            if (ipRange != null) {
              foundCIDR = true;
              _lbIpFrom.setText(Misc.toIPFormat(ipRange[0]));
              _lbIpTo.setText(Misc.toIPFormat(ipRange[1]));
            }
          }
          if (!foundCIDR) {
            _tfCIDR.setForeground(Color.red);
            _lbIpFrom.setText(" ");
            _lbIpTo.setText(" ");
            _butOK.setEnabled(false);
          } else {
            _tfCIDR.setForeground(Color.black);
            if (!_tfName.getText().isEmpty()) {
              if (!_s.isReadOnlyMode())
                _butOK.setEnabled(true);
            } else {
              _butOK.setEnabled(false);
            }
          }
        } else {
          _butOK.setEnabled(false);
          return;
        }
      }
    }
    _centerPane.repaint();
  }

  /**
   * This method is called automatically by the system after a caret update; it schedules manageCaret on the event dispatch thread
   * 
   * @param ev - CaretEvent information of the caret update
   */
  public void caretUpdate(CaretEvent ev) {
    final Object source = ev.getSource();
    // The work is queued on the event dispatch thread, so manageCaret runs after the current event
    // has been handled and reads the field text as it stands then.
    SwingUtilities.invokeLater(new Runnable() {

      public void run() {
        manageCaret(source);
      }

    });

  }

  /**
   * This method is used to transform low and high address information to a CIDR notation. It returns it or null if it can't
   * 
   * @param low - address containing the lowest address inside the CIDR range
   * @param high - address containing the highest address inside the CIDR range
   */

  private String toCIDRFormat(byte[] low, byte[] high) {

    String result = null;
    int iv_plen = 0; // Numbers of bits for network masks
    // Precondition: high holds at least as many bytes as low. 4 bytes give 32 bits to compare and
    // 16 bytes give 128.
    int size = low.length * 8; // Max number of bits for masks

    // We compare bits by bits the addresses to know how much of them are the same. The comon number
    // of bits is the CIDR
    for (iv_plen = 0; iv_plen < size; iv_plen++) {
      int i = iv_plen / 8;
      // Worked case: iv_plen 10 gives byte index 1 and mask 1 << 5, which is the third-highest bit
      // of that byte.
      int mask = 1 << (7 - iv_plen % 8);
      if ((low[i] & mask) != (high[i] & mask)) {
        break;
      }
    }

    // If we ave a significant CIDR notation, build the corresponding String
    if (iv_plen > 0) {
      boolean toMakeIp = true;
      for (int i = 0; i < low.length; i++) {
        // Bytes are signed in Java, so each one is masked with 0xFF before comparing; 200 would
        // otherwise read as -56. If any byte of high is below the same byte of low, no notation is
        // built and null is returned.
        if ((high[i] & 0xFF) < (low[i] & 0xFF)) {
          toMakeIp = false;
          break;
        }
      }
      if (toMakeIp) {
        result = new String();
        if (low.length == high.length) {}
        result = Misc.toIPFormat(low).concat("/").concat(new Integer(iv_plen).toString());
      }
    }

    return result;
  }


  /**
   * method to call for stopping the thread
   */
  private void stopRequired() {
    // Sets the stop flag under the monitor and wakes run if it is waiting. OK, Cancel and the
    // window-closing handler each call this before dispose.
    synchronized (this) {
      _mstop = true;
      notify();
    }
  }

  /**
   * we just need here to check if a new name come we have to check if the ok button has to be enable. Else the thread can sleep. Just in creation mode.
   */
  public void run() {
    // stopRequired sets _mstop under the same monitor and calls notify, which wakes the wait below
    // so the loop can end.
    while (!_mstop) {
      synchronized (this) {
        if (!_mnewName) {
          try {
            wait();
          } catch (InterruptedException e) {
            // Don't do anything
          }
        }
      }

      // The thread starts before showDialog creates the button, so _butOK can still be null here.
      if (_mnewName && _butOK != null) {
        if (_tfName.getText().trim().isEmpty()) {
          _butOK.setEnabled(false);
        } else {
          if (_originalIdentity == null) {
            // OK is enabled here only for user and host. For an IP range, enabling is left to the
            // caret handling, which also checks the address fields.
            if (_radUser.isSelected() || _radMachine.isSelected()) {
              _butOK.setEnabled(true);
            }
            // We don't automatically enable IP button since it could be false and the user has to
            // type additional information
          }
          _mnewName = false;
        }
      }
    }

  }

  /**
   * Show Dialog allow the use of the Ident Dialog
   */
  public void showDialog() {

    // Start the thread that manages name disposal
    Thread t = new Thread(this);
    t.setName("NameIdValid");
    // As a daemon, a thread still waiting here never keeps the JVM running.
    t.setDaemon(true);
    t.start();

    _d = new JDialog(_father, getString("Title"), true);
    _d.setName("IdentDialog");
    _d.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    _d.setResizable(false);
    _d.setLayout(new BorderLayout());

    _d.pack();

    // Add a listener to close properly the thread
    _d.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent ev) {
        stopRequired();
        _d.dispose();
      }
    });

    // Set a specific icon to the frame
    ImageIcon imgIcon = AdminMain.createImageIcon("administrator.gif");
    _d.setIconImage(imgIcon.getImage());

    // Create a JPanel that contains at NORTH: Name and type of ident.
    JPanel northPanel = new JPanel();
    northPanel.setBorder(new EmptyBorder(20, 10, 20, 10));

    GridBagLayout layout = new GridBagLayout();
    GridBagConstraints c = new GridBagConstraints();

    c.anchor = GridBagConstraints.EAST;
    northPanel.setLayout(layout);

    c.fill = GridBagConstraints.BOTH;
    c.weightx = 1;
    c.weighty = 1;

    c.insets = new Insets(10, 0, 0, 0);

    JLabel nameTitle = new JLabel(getString("Dialog.Name"));
    c.gridy = 0;
    c.gridx = 0;
    northPanel.add(nameTitle, c);


    // Allow here to enter names

    _tfName = new JTextField(10);
    _tfName.setName("Name");
    c.gridx = 1;
    c.gridy = 0;
    _docName = _tfName.getDocument();
    AbstractDocument doc = (AbstractDocument) _docName;
    // The filter is installed before the name text is set below, so that text passes through it as
    // well.
    doc.setDocumentFilter(new NameDocumentFilter());

    // In edit mode the name is read-only, and the type radio buttons below are not created, so
    // _radUser, _radMachine and _radIP stay null for the whole dialog.
    if (_medit) {
      _tfName.setEditable(false);
      _tfName.setSelectedTextColor(Color.cyan);
      _tfName.setText(_originalIdentity.getName());
    }
    northPanel.add(_tfName, c);

    // Display either data content type, either link content type

    JLabel typeTitle = new JLabel(getString("Dialog.Type"));
    typeTitle.setAlignmentX(Component.LEFT_ALIGNMENT);
    c.gridx = 0;
    c.gridy = 1;
    northPanel.add(typeTitle, c);

    // To create new Identity, we display in that step radioButton to allow to choose between
    // UserName, HostName and IP range
    if (!_medit) {

      _radMachine = new JRadioButton(AdminMain.getString("CreateNewId.Dialog.TypeMachine"));
      _radMachine.setName("Host");
      _radMachine.setActionCommand("Host");
      _radMachine.addActionListener(this);

      _radUser = new JRadioButton(AdminMain.getString("CreateNewId.Dialog.TypeUser"));
      _radUser.setName("User");
      _radUser.setSelected(true);
      _radUser.setActionCommand("User");
      _radUser.addActionListener(this);

      _radIP = new JRadioButton(AdminMain.getString("CreateNewId.Dialog.TypeIP"));
      _radIP.setName("IPRange");
      _radIP.setActionCommand("IPRange");
      _radIP.addActionListener(this);

      // Put radioButton in a buttonGroup (in order to be exclusive)
      ButtonGroup group = new ButtonGroup();
      group.add(_radUser);
      group.add(_radMachine);
      group.add(_radIP);

      // put everything inside a panel and this panel on the dialogframe.
      JPanel radioPanel = new JPanel(new GridLayout(1, 0));
      radioPanel.add(_radUser);
      radioPanel.add(_radMachine);
      radioPanel.add(_radIP);
      c.gridy = 1;
      c.gridx = 1;
      northPanel.add(radioPanel, c);

    }
    // In edit mode, just show the type of ident (not possible to change)
    else {
      String ident = null;

      if (_originalIdentity instanceof UserNameAdminView) {
        ident = AdminMain.getString("CreateNewId.Dialog.TypeUser");
      } else if (_originalIdentity instanceof HostNameAdminView) {
        ident = AdminMain.getString("CreateNewId.Dialog.TypeMachine");
      } else if (_originalIdentity instanceof IPRangeAdminView) {
        ident = AdminMain.getString("CreateNewId.Dialog.TypeIP");
      }
      JLabel typerOfIdent = new JLabel(ident);
      c.gridy = 1;
      c.gridx = 1;
      northPanel.add(typerOfIdent, c);

      // In edit mode, show links authorization and rules
      JLabel linkTitle = new JLabel(getString("Dialog.Link"));
      c.gridy = 2;
      c.gridx = 0;
      northPanel.add(linkTitle, c);

      JPanel linkPanel = new JPanel();
      linkPanel.setLayout(new BoxLayout(linkPanel, BoxLayout.Y_AXIS));
      c.gridy = 2;
      c.gridx = 1;

      if ((_originalLinkableList != null) && (_originalLinkableList.size() > 0)) {

        for (TokenAdminView ada : _originalLinkableList) {

          JLabel currentLabel = new JLabel();
          String toWrite = new String();
          ImageIcon currentIcon = null;

          if (ada instanceof FeatureAuthorizationListAdminView) {
            FeatureAuthorizationListAdminView map = (FeatureAuthorizationListAdminView) ada;
            UID uid = map.getLicenseId();
            // Without a license id, the entry shows the name plus the editor name when known, with
            // file icons. With a license id, it shows the product id and the name in braces, with
            // license icons. The icon colour follows the rule type.
            if (uid == null) {
              toWrite = toWrite.concat(ada.getName());
              if (map.getRuleType() == RuleType.ALLOW) {
                currentIcon = AdminMain.createImageIcon("file_green.gif");
              } else if (map.getRuleType() == RuleType.DENY) {
                currentIcon = AdminMain.createImageIcon("file_red.gif");
              } else if (map.getRuleType() == RuleType.LIMIT) {
                currentIcon = AdminMain.createImageIcon("file_yellow.gif");
              } else if (map.getRuleType() == RuleType.RESERVE) {
                currentIcon = AdminMain.createImageIcon("file_blue.gif");
              }
              UID userID = map.getEditorId();
              if (_originalEditorPairList.containsKey(userID)) {
                toWrite = toWrite.concat(" (").concat(_originalEditorPairList.get(userID)).concat(")");
              }
            } else {
              if (map.getRuleType() == RuleType.ALLOW) {
                currentIcon = AdminMain.createImageIcon("license_green.gif");
              } else if (map.getRuleType() == RuleType.DENY) {
                currentIcon = AdminMain.createImageIcon("license_red.gif");
              } else if (map.getRuleType() == RuleType.RESERVE) {
                currentIcon = AdminMain.createImageIcon("license_blue.gif");
              }
              else if (map.getRuleType() == RuleType.LIMIT) {
                currentIcon = AdminMain.createImageIcon("license_yellow.gif");
              }
              toWrite = toWrite.concat(uid.toProductId()).concat(" {").concat(ada.getName()).concat("}");
            }
          }
          else if (ada instanceof OfflineRestrictionsAdminView) {
            OfflineRestrictionsAdminView orav = (OfflineRestrictionsAdminView) ada;
            if (orav.getId() == null) {
              currentIcon = AdminMain.createImageIcon("licensenow-lock.png");
            } else {
              currentIcon = AdminMain.createImageIcon("file_lock.png");
            }
            // An offline restriction is shown as feature, model type and editor id, followed by
            // the editor name when known.
            toWrite = toWrite.concat(orav.getFeature() + "," + orav.getModelType() + "," + orav.getEditorId());
            UID userID = orav.getEditorId();
            if (_originalEditorPairList.containsKey(userID)) {
              toWrite = toWrite.concat(" (").concat(_originalEditorPairList.get(userID)).concat(")");
            }
          } else {
            toWrite = toWrite.concat(ada.getName());
          }
          currentLabel.setText(toWrite);
          currentLabel.setIcon(currentIcon);
          linkPanel.add(currentLabel);
        }
      } else {
        // An identity with no links still gets a label, so the scroll pane is never empty.
        JLabel currentLabel = new JLabel(AdminMain.getString("EditId.Dialog.EmptyLink"));
        linkPanel.add(currentLabel);
      }
      c.weightx = 1;
      c.gridwidth = GridBagConstraints.REMAINDER; // end row
      c.fill = GridBagConstraints.HORIZONTAL;
      JScrollPane jsp = new JScrollPane(linkPanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
      jsp.setMaximumSize(new Dimension(100, 50));
      jsp.setWheelScrollingEnabled(true);
      northPanel.add(jsp, c);

    }

    // Define bottom panel with buttons
    JPanel centerPanel = new JPanel();
    centerPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
    centerPanel.setBorder(new EmptyBorder(20, 10, 20, 10));

    // Card Layout used to display needed information depending on the type of UserName/HostName
    // chosen. Easier to mannage than a JPanel borderLayout.

    _centerPane = new JPanel(new CardLayout());
    _centerPane.add(new JLabel(), "User");
    _centerPane.add(new JLabel(), "Host");

    // Add a JPanel to manage new ipRange
    // GridBagLayout is used
    GridBagLayout ipLayout = new GridBagLayout();
    GridBagConstraints ipConstraint = new GridBagConstraints();
    ipConstraint.fill = GridBagConstraints.BOTH;
    c.weighty = 1;
    c.weightx = 1;
    ipConstraint.gridx = 0;
    ipConstraint.gridy = 0;

    _ipPane = new JPanel();
    _ipPane.setBorder(new EmptyBorder(10, 30, 10, 30));

    // One title Message
    JLabel msgTitle = new JLabel(getString("Dialog.IPNotation.Title"));
    msgTitle.setAlignmentX(Component.LEFT_ALIGNMENT);
    _ipPane.setLayout(ipLayout);
    ipConstraint.gridx = 0;
    ipConstraint.gridy = 0;
    _ipPane.add(msgTitle, ipConstraint);


    // Two radiobutton to manage the two IP notation in the same time ( either CIDR then which is
    // activate either IPv4 then)
    _radBtnCIDR = new JRadioButton(getString("Dialog.IPNotation.First"));
    _radBtnCIDR.setName("radioButtonCIDR");
    _radBtnCIDR.setSelected(true);
    _radBtnCIDR.addActionListener(this);

    _radBtnIPv = new JRadioButton(getString("Dialog.IPNotation.Second"));
    _radBtnIPv.setSelected(false);
    _radBtnIPv.setName("radioButtonIPv");
    _radBtnIPv.addActionListener(this);

    // Put them them in a group (they have to be exclusive)
    ButtonGroup bg = new ButtonGroup();
    bg.add(_radBtnCIDR);
    bg.add(_radBtnIPv);

    // CIDR notation
    ipConstraint.gridx = 0;
    ipConstraint.gridy = 1;
    ipConstraint.insets = new Insets(10, 0, 0, 0);
    _ipPane.add(_radBtnCIDR, ipConstraint);

    // The JTextField for CIDR notation
    ipConstraint.gridx = 0;
    ipConstraint.gridy = 2;
    ipConstraint.insets = new Insets(10, 40, 0, 0);
    ipConstraint.weightx = 0;

    _tfCIDR = new JTextField();
    _tfCIDR.setName("CIDR_field");
    _docCIDR = _tfCIDR.getDocument();
    _tfCIDR.addActionListener(this);

    _ipPane.add(_tfCIDR, ipConstraint);

    // CIDR label display
    ipConstraint.gridx = 0;
    ipConstraint.gridy = 3;
    ipConstraint.insets = new Insets(10, 40, 0, 0);

    _lbCIDR = new JLabel(" ");
    _ipPane.add(_lbCIDR, ipConstraint);

    // IPv radioButton

    ipConstraint.gridx = 0;
    ipConstraint.gridy = 4;
    ipConstraint.insets = new Insets(10, 0, 0, 0);
    _ipPane.add(_radBtnIPv, ipConstraint);

    // Begin of ip address
    ipConstraint.gridx = 0;
    ipConstraint.gridy = 5;
    ipConstraint.insets = new Insets(10, 0, 0, 0);

    JLabel lb = new JLabel(getString("Dialog.IPNotation.Second.From"));
    lb.setName("FromIP_Lbl");
    lb.setHorizontalAlignment(SwingConstants.LEFT);
    _ipPane.add(lb, ipConstraint);

    ipConstraint.gridx = 0;
    ipConstraint.gridy = 5;
    ipConstraint.insets = new Insets(10, 40, 0, 0);

    _tfIpFrom = new JTextField();
    _tfIpFrom.setName("fromIP_field");
    _tfIpFrom.setEnabled(false);
    _docIpFrom = _tfIpFrom.getDocument();
    _tfIpFrom.addActionListener(this);

    _ipPane.add(_tfIpFrom, ipConstraint);


    // lowest address computed from the CIDR notation
    ipConstraint.gridx = 0;
    ipConstraint.gridy = 6;
    ipConstraint.insets = new Insets(10, 40, 0, 0);

    _lbIpFrom = new JLabel(" ");
    _ipPane.add(_lbIpFrom, ipConstraint);


    // highest address of the range
    ipConstraint.gridx = 0;
    ipConstraint.gridy = 7;
    ipConstraint.insets = new Insets(10, 0, 0, 0);

    lb = new JLabel(getString("Dialog.IPNotation.Second.To"));
    lb.setName("toIP_Lbl");
    lb.setHorizontalAlignment(SwingConstants.LEFT);
    _ipPane.add(lb, ipConstraint);

    ipConstraint.gridx = 0;
    ipConstraint.gridy = 7;
    ipConstraint.insets = new Insets(10, 40, 0, 0);

    _tfIpTo = new JTextField();
    _tfIpTo.setName("ToIP_field");
    _tfIpTo.setEnabled(false);
    _docIpTo = _tfIpTo.getDocument();
    _tfIpTo.addActionListener(this);

    _ipPane.add(_tfIpTo, ipConstraint);


    ipConstraint.gridx = 0;
    ipConstraint.gridy = 8;
    ipConstraint.insets = new Insets(10, 40, 10, 0);

    _lbIpTo = new JLabel(" ");
    _ipPane.add(_lbIpTo, ipConstraint);


    // The IP fields are filled here, before the caret listeners are added below, so these setText
    // calls do not run manageCaret.
    if (_originalIdentity != null && _originalIdentity instanceof IPRangeAdminView) {
      _centerPane.add(_ipPane, "IPRange");
      _centerPane.repaint();
      ((CardLayout) _centerPane.getLayout()).show(_centerPane, "IPRange"); // Display card with
                                                                           // ipRange.
      IPRangeAdminView iprav = (IPRangeAdminView) _originalIdentity;
      _tfCIDR.setEnabled(false); // Disable field
      // Range notation is selected for an existing range, so getLowAddress and getHighAddress
      // return the _lowAddr and _highAddr parsed just below.
      _radBtnIPv.setSelected(true); // Activate second IP notation
      _tfIpFrom.setEnabled(true);
      _tfIpFrom.setText(Misc.toIPFormat(iprav.getLowAddress()));
      _tfIpTo.setEnabled(true);
      _tfIpTo.setText(Misc.toIPFormat(iprav.getHighAddress()));
      try {
        _lowAddr = Misc.fromIPFormat(_tfIpFrom.getDocument().getText(0, _tfIpFrom.getDocument().getLength()));
        _highAddr = Misc.fromIPFormat(_tfIpTo.getDocument().getText(0, _tfIpTo.getDocument().getLength()));
        // The CIDR field shows the shared-prefix notation of the stored range; toCIDRFormat may
        // return null here.
        _tfCIDR.setText(toCIDRFormat(_lowAddr, _highAddr));
      } catch (BadLocationException e1) {
        // we don't have to do anything
      }
    }

    _butOK = new JButton("  OK  ");
    _butOK.setName("OK");
    // OK starts disabled and is enabled only later, by name and address validation.
    _butOK.setEnabled(false);
    _butOK.addActionListener(this);
    centerPanel.add(_butOK);

    _butCancel = new JButton("Cancel");
    _butCancel.setName("Cancel");
    _butCancel.addActionListener(this);
    centerPanel.add(_butCancel);

    // Add CaretListener to JTextField
    _tfName.addCaretListener(this);
    _tfIpTo.addCaretListener(this);
    _tfIpFrom.addCaretListener(this);
    _tfCIDR.addCaretListener(this);

    _d.add(northPanel, BorderLayout.NORTH);
    _d.add(_centerPane, BorderLayout.CENTER);

    _d.add(centerPanel, BorderLayout.SOUTH);

    // Enter triggers OK only while the button is enabled.
    _d.getRootPane().setDefaultButton(_butOK);

    _d.setLocationRelativeTo(_father);
    _d.pack();
    _d.setVisible(true);

    // The modal setVisible above returns only once the dialog is disposed. This join then waits
    // for the name thread, so every path that disposes the dialog must call stopRequired first or
    // this call does not return.
    try {
      t.join();
    } catch (InterruptedException e1) {
      // we don't have to do anything
    }
  }

  /**
   * implements ActionListener.actionPerformed
   */
  public void actionPerformed(ActionEvent e) {
    Object obj = e.getSource();
    // OK Button
    if (obj == _butOK) {
      // _ok is set before dispose, so isOKSelected reports it once showDialog returns.
      _ok = true;
      stopRequired();
      _d.dispose();
    }
    // Cancel Button
    else if (e.getSource() == _butCancel) {
      stopRequired();
      _d.dispose();
    }
    // IPv RadioButton
    else if (obj == _radBtnIPv) {
      // When editing, the values already entered are kept while switching notation. For a new
      // identity, the field of the notation being left is emptied.
      _tfCIDR.setEnabled(false);
      if (_originalIdentity == null)
        _tfCIDR.setText("");
      _lbCIDR.setText(" ");
      _lbIpFrom.setText(" ");
      _lbIpTo.setText(" ");
      _tfIpFrom.setEnabled(true);
      _tfIpTo.setEnabled(true);
    }
    // CIDR RadioButton
    else if (obj == _radBtnCIDR) {
      _tfIpFrom.setEnabled(false);
      if (_originalIdentity == null) {
        _tfIpFrom.setText("");
        _tfIpTo.setText("");
      }
      _lbIpFrom.setText(" ");
      _lbIpTo.setText(" ");
      _tfIpTo.setEnabled(false);
      _tfCIDR.setEnabled(true);
      _lbCIDR.setText(" ");
    }
    // Button Identity type on IPValue
    else if (obj == _radIP) {
      testAndValuate(_tfName);
      _butOK.setEnabled(false);
      // The IP card is added on each switch to IP and removed again for user and host. Its name
      // "IPRange" matches the button's action command, which is used to show it. pack resizes the
      // fixed-size dialog to the new content.
      _centerPane.add(_ipPane, "IPRange");
      _centerPane.repaint();
      ((CardLayout) _centerPane.getLayout()).show(_centerPane, e.getActionCommand()); // Display card
                                                                                      // with ipRange.
      _d.pack();

    }
    // Button Identity type on UserName or MachineName
    else if ((obj == _radUser) || (obj == _radMachine)) {
      testAndValuate(_tfName);
      _centerPane.remove(_ipPane);
      _centerPane.repaint();
      _d.pack();
    }
  }

  /**
   * Check whether or not the OK button has been clicked
   * 
   * @return boolean
   */
  public boolean isOKSelected() {
    return _ok;
  }

  /**
   * Get the new identity name
   * 
   * @return identity name
   */
  public String getIdentName() {
    // The user and host rules are applied again to the stored text; an IP range name is returned
    // as typed.
    if (getIdentType() == TypeIdent.USER) {
      return AuthorizationNameRule.transformUserName(_tfName.getText());
    } else if (getIdentType() == TypeIdent.HOST) {
      return AuthorizationNameRule.transformHostName(_tfName.getText());
    } else if (getIdentType() == TypeIdent.IP) {
      return _tfName.getText();
    }
    return null;
  }

  /**
   * Get the type of data (UserName, MachineName or IP range)
   * 
   * @return the identity type
   */

  public TypeIdent getIdentType() {
    // Anything that is neither user nor host counts as an IP range.
    if (_radUser.isSelected()) {
      return TypeIdent.USER;
    } else if (_radMachine.isSelected()) {
      return TypeIdent.HOST;
    } else {
      return TypeIdent.IP;
    }
  }

  /**
   * Getting new identity ipRange: if CIDR notation is used, first address computed from it, otherwise the entered low address. null if no notation is selected
   * 
   * @return lowest address of the range
   */

  public byte[] getLowAddress() {
    // In CIDR notation the address is parsed back from the label that manageCaret wrote, so it
    // follows the last valid CIDR text.
    if (_radBtnCIDR.isSelected()) {
      return Misc.fromIPFormat(_lbIpFrom.getText());
    } else if (_radBtnIPv.isSelected()) {
      return _lowAddr;
    }
    return null;
  }

  /**
   * Getting new identity ipRange: if CIDR notation is used, last address computed from it, otherwise the entered high address. null if no notation is selected
   * 
   * @return highest address of the range
   */

  public byte[] getHighAddress() {
    if (_radBtnCIDR.isSelected()) {
      return Misc.fromIPFormat(_lbIpTo.getText());
    } else if (_radBtnIPv.isSelected()) {
      return _highAddr;
    }
    return null;
  }

  /**
   * 
   * this is an inner class that transforms the typed text with the host name rule when the host type is selected, otherwise with the user name rule
   * (blank text is left unchanged in that case)
   */
  private class NameDocumentFilter extends DocumentFilter {

    public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException {

      boolean hostMode = false;

      // _radMachine is null in edit mode, and then the user-name rule applies, as it does when the
      // user type is selected. In user mode blank text is inserted untransformed, while host mode
      // transforms even blank text.
      if (_radMachine != null && _radMachine.isSelected()) {
        hostMode = true;
      }
      if (!hostMode && string.trim().isEmpty()) {
        fb.insertString(offset, string, attr);
        return;
      }
      string = hostMode ? AuthorizationNameRule.transformHostName(string) : AuthorizationNameRule.transformUserName(string);
      fb.insertString(offset, string, attr);
    }

    /**
     * Same rule as insertString. setText and pasting reach the document through replace.
     */
    public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {

      boolean hostMode = false;

      if (_radMachine != null && _radMachine.isSelected()) {
        hostMode = true;
      }
      if (!hostMode && text.trim().isEmpty()) {
        fb.replace(offset, length, text, attrs);
        return;
      }
      text = hostMode ? AuthorizationNameRule.transformHostName(text) : AuthorizationNameRule.transformUserName(text);
      fb.replace(offset, length, text, attrs);
    }
  }

}
