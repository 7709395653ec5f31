package com.t4l.doc.swing;

import com.t4l.i18n.Localizable;

import javax.swing.JComponent;
import javax.swing.JMenu;

/**
 * An "InspectorSheet" is a drawer that rolls up or down the Inspector to
 * handle certain states.
 */

public interface InspectorSheet extends Localizable
{
	/**
	 * The ID name of this sheet.
	 * 
	 * @return The ID name.
	 */
	public String getName();
	
	/**
	 * The current UI contents of this drawer.
	 * 
	 * @return The current JComponent this sheet shows.
	 */
	public JComponent getContents();
	
	/**
	 * Whether or not this sheet contains valid information,
	 * and should be displayed on-screen.
	 * 
	 * @return true if ready to be displayed
	 */
	public boolean shouldShow();
	
	/**
	 * Populate a menu with all of the options available in this sheet.
	 * 
	 * @param menu The menu to populate.
	 */
	public void populateMenu( JMenu menu );
}
