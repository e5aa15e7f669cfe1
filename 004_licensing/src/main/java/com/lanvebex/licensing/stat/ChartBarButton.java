package com.lanvebex.licensing.stat;

import com.lanvebex.licensing.adminui.AdminMain;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionListener;

import javax.swing.JButton;

/**
 * Transparent button laid over a chart bar. It paints nothing and only carries customData to the
 * ActionListener.
 */
public class ChartBarButton extends JButton {	
	/**
	 * Cursor image hotspot is at (2,3). The cursor is shared by all instances.
	 */
	private static final Cursor loupe = Toolkit.getDefaultToolkit()
    .createCustomCursor(AdminMain.createImageIcon("loupe.gif").getImage(),
    	     new Point(2,3), 
    	     AdminMain.getString("ChartDialog.CursorName"));
		private static final Cursor defaultCursor=
		    Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
	private Object customData;
	
	/**
	 * An ActionListener to register with the button.
	 */
	private ActionListener listener;
	/**
	 * The tool tip associated with the button. Could be null
	 */
	private String tooltipText;
	/**
	 * Whether the loupe cursor is shown over the button.
	 */
	private boolean withCursor;
	/**
	 * Flag for the status. Is it enabled or not.
	 */
	private boolean active;
	/**
	 * Constructor for the ChartBarButton class.
	 * 
	 * @param name the name.
	 * @param tooltip the tooltip. Null if none.
	 * @param customData the custom data
	 * @param withCursor true to show the loupe cursor
	 * @param listener the ActionListener
	 */
	public ChartBarButton(final String name, final String tooltip, 
			final Object customData, 
			boolean withCursor,
			final ActionListener listener) {
	    this.customData = customData;
	    this.withCursor=withCursor;
	    this.listener=listener;
	    setName(name);
	    if (withCursor)
	    	setCursor(loupe);
	    setToolTipText(tooltip);
	    if(this.listener!=null)
	        addActionListener(listener);
	    setOpaque(false);
	    this.active=true;
	}
	/**
	 * @return Returns the customData.
	 */
	public final Object getCustomData() {
	    return customData;
	}
	/**
	 * Nothing is painted: the button only acts as a clickable area.
	 */
	@Override
	public void paint(Graphics graphics){
	} 
	/**
	 * Sets the enable/disable status of the component.
	 * 
	 * @param enable
	 *            <code>true</code> to enable the button,
	 *            <code>false</code> to disable the it.
	 */
	public void softEnable(boolean enable) {
	    // This does not change Swing's enabled state. It detaches the listener, tooltip and cursor
	    // instead. The active flag keeps the listener from being added twice or removed when
	    // absent.
	    if(enable) {
		if(!active) {
		    if (this.listener!=null)
			addActionListener(listener);
		    // tooltipText is filled only when disabling, so this restores the tooltip that was
		    // saved then.
		    setToolTipText(tooltipText);
		    if (withCursor)
			setCursor(loupe);
		    active = true;
		}
	    }
	    else {
		if(active) {
		    tooltipText = getToolTipText();
		    if(this.listener!=null)
		    	removeActionListener(listener);
		    setToolTipText(null);
		    if (withCursor)
			setCursor(defaultCursor);
		    active = false;
		}
	    }
	}
}
