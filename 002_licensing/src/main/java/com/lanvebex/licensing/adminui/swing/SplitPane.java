/*
 * Restores a split pane's divider from a named admin preference when the pane is built. Each later
 * divider move is written back under the same name.
 */
package com.lanvebex.licensing.adminui.swing;

import com.lanvebex.licensing.adminui.AdminMain;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JSplitPane;

public class SplitPane extends JSplitPane implements PropertyChangeListener
{
	final AdminMain adminMain;
	final String preferenceName;
	
	public SplitPane(int newOrientation, Component newLeftComponent, Component newRightComponent, AdminMain adminMain, String preferenceName, String defaultLocation)
	{
		super(newOrientation, newLeftComponent, newRightComponent);
		this.adminMain = adminMain;
		this.preferenceName = preferenceName;
		// If the stored or default value is not an integer, it is ignored and the divider stays
		// where JSplitPane placed it.
		try
		{
			setDividerLocation(Integer.parseInt(adminMain.getPreference(preferenceName, defaultLocation)));
		}
		catch(Exception ex)
		{
			// Custom location is not well defined
		}
		// The listener is registered only after the restore, so the initial setDividerLocation is
		// not written straight back as a change.
		addPropertyChangeListener(DIVIDER_LOCATION_PROPERTY, this);
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
		adminMain.setPreference(preferenceName, String.valueOf(evt.getNewValue()));
	}
}
