/*
 * Lets the user choose a font size multiplier between 100% and 225% with a slider, previews it on
 * a sample label, and saves it as a preference when OK is pressed. showDialog reads the stored
 * multiplier and the look-and-feel label font, builds the labels and the slider, measures the
 * widest row, then builds the layout and opens the dialog. manageDialogSize applies the size
 * computed there, so showDialog must run first. Slider moves reach stateChanged, which rescales
 * the sample text and relabels the slider. onOKButton writes the chosen value back.
 */
package com.lanvebex.licensing.adminui.dialog;

import com.lanvebex.licensing.adminui.AdminMain;
import com.lanvebex.licensing.adminui.LookAndFeelProperties;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Hashtable;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.UIManager;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class FontSizeDialog extends AdminUIDialog implements ChangeListener {
	private JPanel contentPanel;

	private JLabel makeTextBigger, sampleText, explanation, AMin, AMax;
	private JSlider fontSizeSlider;
	private JPanel centerPanel;
	private Font sampleFont;
	private Dimension preferredSize;
	private JFrame parent;

	public FontSizeDialog(AdminMain main, JFrame parent) {
		super(main, "FontSize");
		this.parent = parent;
	}

	public void showDialog() {
		int maxWidth = 0;
		float fontSizeMultiplier = LookAndFeelProperties.getFontSizeMultiplierPreference();
		sampleFont = UIManager.getFont("Label.font");
		Font titleFont = sampleFont.deriveFont(Font.BOLD);

		makeTextBigger = new JLabel(getNls("MakeTextBigger.Title"));
		makeTextBigger.setFont(titleFont);
		maxWidth = Math.max(maxWidth, makeTextBigger.getPreferredSize().width);

		sampleText = new JLabel(getNls("SampleText.Title"));
		sampleText.setOpaque(true);
		sampleText.setBackground(Color.WHITE);
		sampleText.setBorder(new EtchedBorder());
		sampleText.setFont(sampleFont);

		explanation = new JLabel(getNls("Explanation.Title"));
		explanation.setFont(sampleFont);
		maxWidth = Math.max(maxWidth, explanation.getPreferredSize().width);

		AMin = new JLabel("A");
		// Dividing by the stored multiplier gives the size at 100%: a 15pt label font with
		// multiplier 1.25 gives a 12pt small "A".
		AMin.setFont(sampleFont.deriveFont(sampleFont.getSize2D() / fontSizeMultiplier));

		// The range is in percent, and its top end matches the 2.25 factor used for the large "A".
		// The start value truncates, so multiplier 1.5 starts the slider at 150.
		fontSizeSlider = new JSlider(100, 225, (int) (fontSizeMultiplier * 100));
		fontSizeSlider.setName("FontSizeSlider");
		fontSizeSlider.addChangeListener(this);
		fontSizeSlider.setPaintLabels(true);
		// The slider's value is set by the constructor, so the label table can be built before the
		// dialog appears.
		updateLabels();

		AMax = new JLabel("A");
		// Shows the 225% end of the range: a 12pt base size gives a 27pt "A".
		AMax.setFont(sampleFont.deriveFont(sampleFont.getSize2D() / fontSizeMultiplier * 2.25f));

		// The slider row needs the width of its three widgets plus a fixed 12 pixels.
		maxWidth = Math.max(maxWidth,
				AMin.getPreferredSize().width + fontSizeSlider.getPreferredSize().width + AMax.getPreferredSize().width
						+ 2 * 2 + 8);

		buildContentPanel();

		// Adds 40 pixels of padding to the width. The height is never below 300.
		preferredSize = new Dimension(maxWidth + 40, Math.max(centerPanel.getPreferredSize().height + 40, 300));
		createAndShowDialog(parent, "FontSizeDialog", getNls("Title"), null, contentPanel, true, Button.OK,
				Button.Cancel);
	}

	/**
	 * Builds five grid rows: title, blank spacer, sample text, explanation, then small A, slider
	 * and large A. The panel sits WEST in a BorderLayout, so it keeps its preferred width.
	 */
	private void buildContentPanel() {
		centerPanel = new JPanel();
		GridBagLayout layout = new GridBagLayout();
		centerPanel.setLayout(layout);
		GridBagConstraints c = new GridBagConstraints();

		c.weighty = c.weightx = 0.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.CENTER;
		c.insets = new Insets(3, 10, 3, 5);

		int row = 0;

		c.gridx = 0;
		c.gridy = row++;
		c.gridwidth = 3;
		c.gridheight = 1;
		layout.setConstraints(makeTextBigger, c);
		centerPanel.add(makeTextBigger);

		c.gridx = 0;
		c.gridy = row++;
		c.gridwidth = 3;
		c.gridheight = 1;
		JLabel space = new JLabel("");
		layout.setConstraints(space, c);
		centerPanel.add(space);

		c.gridx = 0;
		c.gridy = row++;
		c.gridwidth = 3;
		c.gridheight = 1;
		// Only the sample row gets vertical weight, so it absorbs any extra height. The weight is
		// reset right after so later rows stay fixed.
		c.weighty = 1.0;
		layout.setConstraints(sampleText, c);
		centerPanel.add(sampleText);
		c.weighty = 0.0;

		c.gridx = 0;
		c.gridy = row++;
		c.gridwidth = 3;
		c.gridheight = 1;
		layout.setConstraints(explanation, c);
		centerPanel.add(explanation);

		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		layout.setConstraints(AMin, c);
		centerPanel.add(AMin);

		c.gridx = 1;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		// The slider takes any extra width in its row while the two "A" labels keep their size.
		c.weightx = 1.0;
		layout.setConstraints(fontSizeSlider, c);
		centerPanel.add(fontSizeSlider);
		c.weightx = 0.0;

		c.gridx = 2;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		layout.setConstraints(AMax, c);
		centerPanel.add(AMax);

		contentPanel = new JPanel();
		contentPanel.setLayout(new BorderLayout());
		contentPanel.add(centerPanel, BorderLayout.WEST);
	}

	@Override
	protected void manageDialogSize() {
		// Uses the size computed in showDialog. Focus starts on the slider, so the arrow keys
		// adjust it at once.
		dialog.setPreferredSize(preferredSize);
		fontSizeSlider.requestFocus();
	}

	@Override
	protected void onOKButton() {
		super.onOKButton();
		// Converts percent back to a multiplier: a slider value of 175 stores 1.75.
		LookAndFeelProperties.setFontSizeMultiplier(fontSizeSlider.getValue() / 100.0f);
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		// The preview is based on a fixed 12pt, not on Label.font: a value of 150 gives 18pt. The
		// sampleFont field is replaced as well.
		sampleText.setFont(sampleFont = sampleFont.deriveFont(12 * fontSizeSlider.getValue() / 100.0f));
		updateLabels();
		dialog.repaint();
	}

	/**
	 * The table has a single entry at the current value, so the slider shows only the current
	 * percentage, for example 150 as "150%".
	 */
	private void updateLabels() {
		Hashtable<Integer, JLabel> labelTable = new Hashtable<Integer, JLabel>();
		Integer value = fontSizeSlider.getValue();
		labelTable.put(value, new JLabel(String.format("%03d%%", value)));
		fontSizeSlider.setLabelTable(labelTable);
	}
}
