package com.lanvebex.licensing.adminui;

import com.lanvebex.licensing.data.LicensingParameter;
import com.lanvebex.licensing.data.LicensingParameters;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

/**
 * An edition dialog for a set of licensing parameters.
 * Only the value of a licensing parameter can be edited.
 */
public class LicensingParametersDialog extends AdminUIDialog implements ActionListener,CaretListener,FocusListener {
  
  private JDialog dialog;              // The Dialog
  private JButton dialogButtonOK;      // The OK Button
  private JButton dialogButtonCancel;  // The Cancel Button
  private JPanel contentPanel;         // The center panel
  private DialogButtonPanel buttonsPanel;
  private JDialog parent;              // The dialog parent
  private LicensingParameters newParameters; // The Licensing Parameters
  private boolean readOnly;

	// The result ...
	private boolean okSelected = false;
	
  /**
   * Constructor.
   */ 
  public LicensingParametersDialog(AdminMain aAdminMain, JDialog aParent, boolean readOnly) {
    super(aAdminMain, "LicensingParameters");
    this.parent = aParent;
    this.readOnly = readOnly;
  }

  /**
   * Setup accordingly a set of licensing parameters.
   * The parameters are copied, the given object is not modified.
   */
  public void setCurrentParameters(LicensingParameters parameters) {
  	// Copy the current parameters ...
  	newParameters = new LicensingParameters();
  	// Edits go into this copy. Valid values are written into it as they are typed, even if the
  	// dialog is later cancelled, so callers must check isOKSelected.
  	for (Iterator it = parameters.iterator(); it.hasNext();) {
  		LicensingParameter param = (LicensingParameter)it.next();
			newParameters.add(new LicensingParameter(param.getName(), param.getMinValue(), param.getMaxValue(), param.getValue()));
  	}
  }

  /**
   * Returns the new licensing parameters.
   */
	public LicensingParameters getNewLicensingParameters() {
		return newParameters;		
	}
	
	/**
	 * Returns the result. If OK of modal dialog was pressed.
	 */
	public boolean isOKSelected() {
		return okSelected;
	}
	
  /**
   * Show the dialog
   */
  public void showDialog() {
    JLabel label = new JLabel(getNls("Warning.Text"));

    // The panel with the data : 1 line per parameter
    this.contentPanel = new JPanel();
    // One row per parameter, with a label and a field. When there are zero parameters, GridLayout
    // treats 0 rows as any number of rows.
    GridLayout gridLayout = new GridLayout(newParameters.size(), 2);
    gridLayout.setHgap(5); // Set horizontal gap between components
    gridLayout.setVgap(3);
    this.contentPanel.setLayout(gridLayout);
    this.contentPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
    for (Iterator it = this.newParameters.iterator(); it.hasNext();) {
      LicensingParameter param = (LicensingParameter)it.next();
      String str = getNls(param.getName() + ".Title");
      // A text starting with "!" is treated as having no entry, and the raw parameter name is used
      // instead.
      if (str.startsWith("!")) {
      	str = param.getName(); 
      }
      String shelp = getNls(param.getName() + ".ShortHelp", param.getMinValue(), param.getMaxValue()); 
      if (shelp.startsWith("!")) {
      	shelp = getNls("Default.ShortHelp", param.getMinValue(), param.getMaxValue()); 
      }
      JLabel label2 = new JLabel(str);
      JTextField text = new JTextField(String.valueOf(param.getValue()));
      label2.setToolTipText(shelp);
      text.setToolTipText(shelp);
      if (this.readOnly) {
      	text.setEditable(false);
      } else {
        text.addActionListener(this);
        text.addCaretListener(this);
        text.addFocusListener(this);
        // The name links the field to its parameter in testAndValuate. It is set only when the
        // field is editable.
        text.setName(param.getName());
      }
      this.contentPanel.add(label2);
      this.contentPanel.add(text);
    }
    
    // Create the dialog button panel ...
    if (this.readOnly) {
	    final String[] names = { "OK" };
	    this.buttonsPanel = new DialogButtonPanel(getAdminMain(), names);
	    this.dialogButtonOK = this.buttonsPanel.getButtons()[0];
	    this.dialogButtonOK.addActionListener(this);
    } else {
	    final String[] names = { "OK", "Cancel" };
	    this.buttonsPanel = new DialogButtonPanel(getAdminMain(), names);
	    this.dialogButtonOK = this.buttonsPanel.getButtons()[0];
	    this.dialogButtonCancel = this.buttonsPanel.getButtons()[1];
	    this.dialogButtonOK.addActionListener(this);
	    this.dialogButtonCancel.addActionListener(this);
    }
    
    // Create the dialog ...
    this.dialog = new JDialog(this.parent, getNls("Title"), true);
    this.dialog.setName("LicensingParametersDialog");
    this.dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    this.dialog.setResizable(false);

    if (!this.readOnly) {
      this.dialog.getContentPane().add(label, BorderLayout.NORTH);
    }
    this.dialog.getContentPane().add(this.contentPanel, BorderLayout.CENTER);
    this.dialog.getContentPane().add(this.buttonsPanel, BorderLayout.SOUTH);
    this.dialog.getRootPane().setDefaultButton(this.dialogButtonOK);
    this.dialog.pack();
    // Center and show it ...
    this.dialog.setLocationRelativeTo(this.parent);
    this.dialog.setVisible(true);
  }

  /**
   * Process button events.
   */
  public void actionPerformed(ActionEvent e) {
  	if (e.getSource() instanceof JButton) {
  		JButton source = (JButton)e.getSource();
	    if (source == this.dialogButtonOK) {
	      // A read-only OK leaves okSelected false.
	      if (this.readOnly) {
	      	dialog.dispose();
	      } else {
	        okPerformed();
	      }
	    } else if (source == this.dialogButtonCancel) {
	      cancelPerformed();
	    }
  	} else if (e.getSource() instanceof JTextField) {
		  testAndValuate((JTextField)e.getSource());
  	}
  }

  /**
   * The OK button was pressed.
   */
  private void okPerformed() {
  	okSelected = true;
    this.dialog.dispose();
  }

  /**
   * Cancel/Hide the dialog.
   */
  private void cancelPerformed() {
    this.dialog.dispose();
  }

  /**
   * The text field has changed.
   */
  public void caretUpdate(CaretEvent event) {
		// Every caret move revalidates the field, so the OK state follows each keystroke.
		testAndValuate((JTextField)event.getSource());
  }
	
  /**
   * The text field gets the focus.
   */
  public void focusGained(FocusEvent aE) {
		testAndValuate((JTextField)aE.getSource());
	}
	
	/**
	 * The text field loses the focus.
	 */
  public void focusLost(FocusEvent aE) {
  	testAndValuate((JTextField)aE.getSource());
	}
	
	/**
	 * Validates the current value in aTextField.
	 * Updates the corresponding parameter ; do not allow OK if one value is invalid.
	 */
	private void testAndValuate(JTextField aTextField) {
		if (this.readOnly) {
			return;
		}
		
		boolean ok = true;
		// An unknown name leaves the field's color unchanged, but the OK state is still
		// recomputed.
		LicensingParameter pr = this.newParameters.get(aTextField.getName());
		if (pr != null) {
			try {
				// Validate the new parameter value ...
				int iv     = Integer.parseInt(aTextField.getText());
				// Both a parse error and a rejected value mark the field red. The parameter then
				// keeps its last accepted value.
				pr.setValue(iv);
				aTextField.setForeground(Color.black);
			} catch(NumberFormatException nfe) {
	  		aTextField.setForeground(Color.red);
	  	} catch(IllegalArgumentException iae) {
	  		aTextField.setForeground(Color.red);
	  	}
		}
		// Grey out the OK button if all parameters are not yet valid ...
		Component comp;
		for (int i = 0; i < this.contentPanel.getComponentCount(); i++) {
			comp = this.contentPanel.getComponent(i);
			if (comp instanceof JTextField) {
				// A red foreground is the only invalid marker. The reference comparison works
				// because only the Color.red constant is ever set.
				if (comp.getForeground() == Color.red) {
					ok = false;
					break;
				}
			}				
		}
		// A disabled default button also blocks Enter.
		this.dialogButtonOK.setEnabled(ok);
	}
}
