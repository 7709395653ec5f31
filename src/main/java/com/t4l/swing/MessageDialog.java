package com.t4l.swing;

import com.t4l.debug.Debugger;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.UIManager;

/**
* <p>This class is used to display various styles of JOptionPane-like dialogs.  It
* sets the parent window of the dialog and offers a "don't display again" or an
* "always apply" option.  </p>
* 
* <p> The MessageDialog can save your users from the frustration of seeing the 
* same dialog displayed over and over and over again.  Using this class is very
* easy - simply give your message a key and this MessageDialog will make sure 
* users only see the message once. You can also give the option for the user to
* use the same answer every time the question is asked.</p>
*/
public class MessageDialog
{
	public static final String OK_TEXT_KEY = "MessageDialog.OK";
	public static final String CANCEL_TEXT_KEY = "MessageDialog.Cancel";
	public static final String NO_TEXT_KEY = "MessageDialog.No";
	public static final String YES_TEXT_KEY = "MessageDialog.Yes";
	
	public static final int YES_NO_OPTIONS = 0;
	public static final int CANCEL_NO_YES_OPTIONS = 1;
	public static final int NO_YES_OPTIONS = 2;
	public static final int CANCEL_OK_OPTIONS = 3;
	public static final int CANCEL_CHOOSEAGAIN_CONTINUE_OPTIONS = 4;
				
	public static final Icon INFORMATION_ICON = UIManager.getIcon("OptionPane.informationIcon");
	public static final Icon ERROR_ICON = UIManager.getIcon("OptionPane.errorIcon");
	public static final Icon QUESTION_ICON = UIManager.getIcon("OptionPane.questionIcon");
	public static final Icon WARNING_ICON = UIManager.getIcon("OptionPane.warningIcon");

	private static final String ERROR_TITLE = "MessageDialog.ErrorTitle";
	private static final String WARNING_TITLE = "MessageDialog.WarningTitle";
	
	private static JDialog currentDialog = null;  //the dialog currently on screen, if any
	private static boolean contructingDialog = false; //true when creating a dialog, but not yet showing it.
	
	/**
	 * Takes no options, so the panel shows a single OK button. Returns 0 for OK, -1 if the window
	 * is closed, or -1 once the box has been checked.
	 */
	public static int showWarningDialog( Window w, String warning, String dontwarnKey)
	{
		contructingDialog = true;
		return showDialog(w, getWarningTitleText(), MessageDialog.WARNING_ICON, warning, null, null, null, null, dontwarnKey, true);
	}
	
	public static int showWarningDialog( Window w, String warning, int optionsType)
	{
		String[] options = interpretOptions(optionsType);
		
		return showDialog(w, getWarningTitleText(), MessageDialog.WARNING_ICON, warning, null, options, null, null, null, true);
	}
	
	public static int showWarningDialog( Window w, String warning, String title, int optionsType)
	{
		String[] options = interpretOptions(optionsType);
		
		return showDialog(w, title, MessageDialog.WARNING_ICON, warning, null, options, null, null, null, true);
	}

	public static int showQuestionDialog( Window w, String question, int optionsType)
	{
		return showQuestionDialog(w, question, optionsType, null);
	}
	
	public static int showQuestionDialog( Window w, String question, int optionsType, String title)
	{
		if(title == null) title = Strings.Get("MessageDialog.QuestionTitle");
		String[] options = interpretOptions(optionsType);
		
		return showDialog(w, title, MessageDialog.QUESTION_ICON, question, null, options, null, null, null, true);
	}
	
	public static int showQuestionDialog( Dialog w, String question, int optionsType, String title)
	{
		if(title == null) title = Strings.Get("MessageDialog.QuestionTitle");
		String[] options = interpretOptions(optionsType);
		
		return showDialog(w, title, MessageDialog.QUESTION_ICON, question, null, options, null, null, null, true);
	}
	
	public static int showQuestionDialog( Window w, String question, String[] options, String title)
	{
		if(title == null) title = Strings.Get("MessageDialog.QuestionTitle");
		
		return showDialog(w, title, MessageDialog.QUESTION_ICON, question, null, options, null, null, null, true);
	}
	
	public static String getWarningTitleText()
	{
		return Strings.Get(WARNING_TITLE);
	}
	
	public static String getErrorTitleText()
	{
		return Strings.Get(ERROR_TITLE);
	}
	
	public static String getYesText()
	{
		return Strings.Get(YES_TEXT_KEY);
	}
	
	public static String getNoText()
	{
		return Strings.Get(NO_TEXT_KEY);
	}
	
	public static String getOkText()
	{
		return Strings.Get(OK_TEXT_KEY);
	}
	
	public static String getCancelText()
	{
		return Strings.Get(CANCEL_TEXT_KEY);
	}
	
	/**
	 * The returned order is the button order, and showDialog returns an index into it. For
	 * example, CANCEL_NO_YES_OPTIONS gives 0 for Cancel, 1 for No and 2 for Yes. Any other value
	 * throws.
	 */
	public static String[] interpretOptions(int optionsType)
	{
		switch(optionsType)
		{
			case YES_NO_OPTIONS:
				return new String[] { Strings.Get(YES_TEXT_KEY), Strings.Get(NO_TEXT_KEY) };
			case NO_YES_OPTIONS:
				return new String[] { Strings.Get(NO_TEXT_KEY), Strings.Get(YES_TEXT_KEY) };
			case CANCEL_NO_YES_OPTIONS:
				return new String[] { Strings.Get(CANCEL_TEXT_KEY), Strings.Get(NO_TEXT_KEY), Strings.Get(YES_TEXT_KEY) };
			case CANCEL_OK_OPTIONS:
				return new String[] { Strings.Get(CANCEL_TEXT_KEY), Strings.Get(OK_TEXT_KEY) };
			case CANCEL_CHOOSEAGAIN_CONTINUE_OPTIONS:
				return new String[] { Strings.Get(CANCEL_TEXT_KEY), Strings.Get("MessageDialog.ChooseAgain"), Strings.Get("MessageDialog.Continue") };
			default:
				throw new IllegalArgumentException( "Unrecognized options value: "+optionsType+".  This should be one of the static members of MessageDialog, such as YES_NO_OPTIONS.");
		}
	}

	public static void updateLocale(Locale loc)
	{
		// Loads the default string set before the locale set.
		Strings.getDefaultStrings(); //init the default strings
		Strings.updateLocale(loc); //init the local string set
	}

	/**
	 * Null options fall back to one OK button inside MessagePanel.
	 */
	public static void showErrorDialog(Window parent, String err)
	{
		showDialog(parent, Strings.Get(ERROR_TITLE), ERROR_ICON, err, null, null, null, null, null, true);
	}
	
	public static void showErrorDialog(Window parent, String err, String scrollingMsg)
	{
		showDialog(parent, getErrorTitleText(), ERROR_ICON, err, scrollingMsg, null, null, null, null, true);
	}
	
	public static void showErrorDialog(Dialog parent, String err, String scrollingMsg)
	{
		showDialog(parent, getErrorTitleText(), ERROR_ICON, err, scrollingMsg, null, null, null, null, true);
	}

	public static void showWarningDialog(Window parent, String warning)
	{
		showWarningDialog(parent, warning, false);
	}

	///If "Cancel" is offered and chosen, then this returns false.
	public static boolean showWarningDialog(Window parent, String warning, boolean cancelButton)
	{
		return showWarningDialog(parent, warning, null, null, cancelButton);
	}

	///Returns true if "OK" is selected, or if no cancelButton is offered.  If a
	///cancelButton is available and the user does not select "OK", this returns false.
	public static boolean showWarningDialog(Window parent, String warning, String scrollingMsg, String dontShowAgainKey, boolean cancelButton)
	{
		if(cancelButton)
		{
			// A stored "don't show again" entry is only kept after OK, so it counts as accepted.
			if(dontShowAgainKey != null && PreferenceManager.roaming != null && PreferenceManager.roaming.isDefined("messageDialog."+dontShowAgainKey))
			{
				return true;
			}
			int answer = MessageDialog.showDialog(
				parent, 
				Strings.Get(WARNING_TITLE), 
				MessageDialog.WARNING_ICON,
				warning,
				scrollingMsg,
				new String[] { Strings.Get(CANCEL_TEXT_KEY), Strings.Get(OK_TEXT_KEY) }, 
				null,
				null, dontShowAgainKey, true);

			// Anything other than OK counts as not accepted: Cancel (0) or closing the window (-1).
			if(answer == 1)
			{
				return true;
			}
			else
			{
				if(dontShowAgainKey != null)
				{
					// This call does not go through showDialog, so it adds the "messageDialog."
					// prefix itself to reach the same entry showDialog would have written.
					PreferenceManager.roaming.setString("messageDialog."+dontShowAgainKey, null);
				}
				return false;
			}
		}
		else
		{
			showDialog(
				parent, 
				Strings.Get(WARNING_TITLE), 
				MessageDialog.WARNING_ICON,
				warning,
				scrollingMsg,
				new String[] { Strings.Get(OK_TEXT_KEY) }, 
				null,
				null, 
				dontShowAgainKey, true);

			return true;
		}
	}

	public static void showMessageDialog(Window parent, String msg)
	{
		showDialog(parent, Strings.Get("MessageDialog.MessageTitle"), MessageDialog.INFORMATION_ICON, msg, null, new String[] { Strings.Get(OK_TEXT_KEY) }, null, null, null, true);
	}
	
	/**
	 * Removes every entry in the "messageDialog" family. That covers both "don't show again" and
	 * "always apply" answers.
	 */
	public static void clearAutomaticResponses()
	{
		Properties props = PreferenceManager.roaming.getFamily("messageDialog");
		Enumeration enuum = props.keys();
		while(enuum.hasMoreElements())
		{
			String key = enuum.nextElement().toString();
			PreferenceManager.roaming.remove(key);
		}
	}

	/**
	 * True if any remembered answer of either kind is stored.
	 */
	public static boolean areAutomaticResponsesDefined()
	{
		Properties props = PreferenceManager.roaming.getFamily("messageDialog");
		if (props.size() > 0) return true;
		return false;
	}
	
	
	/**
	* Displays a dialog
	* 
	* @param parent			The parent window for this dialog, or null.
	* 
	* @param title			The title of the dialog.
	* 
	* @param icon			The icon that appears on the left. You can use the constants
	*						such as MessageDialog.QUESTION_ICON
	* 
	* @param text			The text body that appears in the dialog
	* 
	* @param longText		The text body that appears in the scrollable list. If null, no
	*						ui element is displayed for this concept.
	* 
	* @param options		The names of the buttons that appear in the dialog.
	* 
	* @param font 			The font used on the body text. May be null.
	* 
	* @param dontShowAgainKey The key that tells the dialog to never show itself again.
	*						If this dialog has been shown once before with the "don't
	*						show again" box checked, then this function will immediately
	*						return the stored value.  May be null.
	* 
	* @param alwaysUseThisAnswerKey The key that tells the dialog to apply the same
	*						answer the user selected the previous time this dialog
	*						was displayed.  If this dialog has been shown once
	*						before with the "always apply this answer" box checked,
	*						then this function will immediately return that same value.
	*						May be null.
	* 
	* @param makeLastButtonDefault  If true, the last button listed becomes the
	*						default button and receives the focus.
	* 
	* @return 				the index of the button which was clicked to close the window.
	*/
	public static int showDialog(
		Window parent, String title, Icon icon,
		String text, String longText,
		String[] options, Font font,
		String alwaysUseThisAnswerKey,
		String dontShowAgainKey,
		boolean makeLastButtonDefault)
	{
		// Every public entry point marks construction before delegating, so isMessageShowing
		// reports true while the preference checks and layout run.
		contructingDialog = true;
		return showDialog(parent, title, icon, text, longText, 
			options, font, alwaysUseThisAnswerKey, dontShowAgainKey, makeLastButtonDefault, true);
	}

	public static int showDialog(
		Dialog parent, String title, Icon icon,
		String text, String longText,
		String[] options, Font font,
		String alwaysUseThisAnswerKey,
		String dontShowAgainKey,
		boolean makeLastButtonDefault)
	{
		contructingDialog = true;
		return showDialog(parent, title, icon, text, longText, 
			options, font, alwaysUseThisAnswerKey, dontShowAgainKey, makeLastButtonDefault, true);
	}



	/**
	 * Returns the index of the clicked button among the options, -1 if the window was closed, or a
	 * remembered answer without showing anything.
	 */
	public static int showDialog(
		Window parent, String title, Icon icon,
		String text, String longText,
		String[] options, Font font,
		String alwaysUseThisAnswerKey,
		String dontShowAgainKey,
		boolean makeLastButtonDefault,
		boolean equalizeButtons)
	{
		contructingDialog = true;
		
		if(dontShowAgainKey != null)
		{
			// Prefixing puts every stored answer in the "messageDialog" preference family, which
			// the clear and check methods look up. For example, key "saveWarn" is stored as
			// "messageDialog.saveWarn".
			dontShowAgainKey = "messageDialog."+dontShowAgainKey;
		}
		if(alwaysUseThisAnswerKey != null)
		{
			alwaysUseThisAnswerKey = "messageDialog."+alwaysUseThisAnswerKey;
		}

		//already answered this question and the user indicated "don't show again".
		if (
			(dontShowAgainKey != null) &&
			(PreferenceManager.roaming != null) &&
			(PreferenceManager.roaming.isDefined(dontShowAgainKey)))
		{
			// The "don't show again" check runs first, so it wins when both keys are stored.
			contructingDialog = false;
			return PreferenceManager.roaming.getInt(dontShowAgainKey, -1);
		}
		
		if (
			(alwaysUseThisAnswerKey != null) &&
			(PreferenceManager.roaming != null) && 
			(PreferenceManager.roaming.isDefined(alwaysUseThisAnswerKey)))
		{
			contructingDialog = false;
			return PreferenceManager.roaming.getInt(alwaysUseThisAnswerKey, -1);
		}
		
		JDialog dialog;
		// A one-element array lets the listener, which can only read final locals, pass back the
		// chosen index.
		final int[] returnValue = new int[1];
		// While another modal message is up, the new dialog is owned by that one instead of the
		// given parent, so it stays above it.
		if(currentDialog != null && currentDialog.isModal())
		{
			dialog = new JDialog(currentDialog, title, true);
			if(Debugger.isDebugging())
			{
				System.err.println("Showing a message while another message is showing.");
				Thread.dumpStack();
			}
		}
		else if ( (parent instanceof Frame) || (parent == null))
		{
			dialog = new JDialog((Frame)parent, title, true);
		}
		else if ( parent instanceof Dialog)
		{
			dialog = new JDialog((Dialog)parent, title, true);
		}
		else
		{
			throw new IllegalArgumentException("unsupported window type: "+parent.getClass().getName());
		}
		JDialog previousDialog = currentDialog;
		currentDialog = dialog;
		contructingDialog = false;
		// Stays -1 unless a button is clicked, so closing the window returns -1.
		returnValue[0] = -1;
		
		ActionListener listener = new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				// The index counts only JButtons in the button's parent, so the spacer panel
				// beside the buttons is skipped. The buttons are added in options order, which
				// makes this the options index.
				JButton button = (JButton)ev.getSource();
				Container comp = button.getParent();
				int count = 0;
				for(int i = 0; i < comp.getComponentCount(); i++)
				{
					Component component = comp.getComponent(i);
					if(component instanceof JButton)
					{
						if(component == button)
						{
							returnValue[0] = count;
						}
						else
						{
							count++;
						}
					}	
				}
				dialog.setVisible(false);
			}
		};
		
		MessagePanel mp = new MessagePanel(
			icon, 
			text, 
			longText, 
			font, 
			alwaysUseThisAnswerKey, 
			dontShowAgainKey, 
			options, 
			makeLastButtonDefault, 
			listener,
			equalizeButtons);
		
		dialog.getContentPane().add(mp);
		// Needs the dialog's root pane, so it must come after the panel is added.
		mp.updateDefaultButton(dialog.getRootPane());
		
		dialog.pack();
		dialog.pack();
		
		//restore a minimized parent before positioning the dialog relative to it.
		if (parent instanceof Frame)
		{
			if (((Frame)parent).getState() == Frame.ICONIFIED)
			{
				((Frame)parent).setState(Frame.NORMAL);
			}
		}
		dialog.setLocationRelativeTo(parent);
		dialog.setResizable(false);
		dialog.getContentPane().invalidate();
		dialog.getContentPane().validate();
		dialog.getContentPane().repaint();
		
		//short pause before showing the dialog.
		try { Thread.sleep(100); }
		catch(InterruptedException e) { }

		dialog.setVisible(true);  //blocks until the user selects an option

		// Restored after the modal dialog closes, so isMessageShowing and chaining follow the
		// message that was showing before this one, if any.
		currentDialog = previousDialog;
		
		// No answer is saved for a closed window, so the question is asked again next time.
		if(returnValue[0] != -1) //returnValue is -1 when the user clicks the "X" icon
		{
			if(dontShowAgainKey != null && mp.isDontShowAgainSelected())
			{
				PreferenceManager.roaming.setInt(dontShowAgainKey, -1);
			}
					
			if(alwaysUseThisAnswerKey != null && mp.isAlwaysApplySelected())
			{
				// Stores the clicked index, which later calls return without showing the dialog.
				PreferenceManager.roaming.setInt(alwaysUseThisAnswerKey, returnValue[0]);
			}
		}
		return returnValue[0];
	}

	/**
	 * Same as the Window version, but it never restores an iconified parent and does not reject
	 * other window types.
	 */
	public static int showDialog(
		Dialog parent, String title, Icon icon,
		String text, String longText,
		String[] options, Font font,
		String alwaysUseThisAnswerKey,
		String dontShowAgainKey,
		boolean makeLastButtonDefault,
		boolean equalizeButtons)
	{
		contructingDialog = true;
		
		if(dontShowAgainKey != null)
		{
			dontShowAgainKey = "messageDialog."+dontShowAgainKey;
		}
		if(alwaysUseThisAnswerKey != null)
		{
			alwaysUseThisAnswerKey = "messageDialog."+alwaysUseThisAnswerKey;
		}

		//already answered this question and the user indicated "don't show again".
		if (
			(dontShowAgainKey != null) &&
			(PreferenceManager.roaming != null) &&
			(PreferenceManager.roaming.isDefined(dontShowAgainKey)))
		{
			contructingDialog = false;
			return PreferenceManager.roaming.getInt(dontShowAgainKey, -1);
		}
		
		if (
			(alwaysUseThisAnswerKey != null) &&
			(PreferenceManager.roaming != null) && 
			(PreferenceManager.roaming.isDefined(alwaysUseThisAnswerKey)))
		{
			contructingDialog = false;
			return PreferenceManager.roaming.getInt(alwaysUseThisAnswerKey, -1);
		}
		
		JDialog dialog;
		final int[] returnValue = new int[1];
		if(currentDialog != null && currentDialog.isModal())
		{
			dialog = new JDialog(currentDialog, title, true);
			if(Debugger.isDebugging())
			{
				System.err.println("Showing a message while another message is showing.");
				Thread.dumpStack();
			}
		}
		else
		{
			dialog = new JDialog(parent, title, true);
		}
		JDialog previousDialog = currentDialog;
		currentDialog = dialog;
		contructingDialog = false;
		returnValue[0] = -1;
		
		ActionListener listener = new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				JButton button = (JButton)ev.getSource();
				Container comp = button.getParent();
				int count = 0;
				for(int i = 0; i < comp.getComponentCount(); i++)
				{
					Component component = comp.getComponent(i);
					if(component instanceof JButton)
					{
						if(component == button)
						{
							returnValue[0] = count;
						}
						else
						{
							count++;
						}
					}	
				}
				dialog.setVisible(false);
			}
		};
		
		MessagePanel mp = new MessagePanel(
			icon, 
			text, 
			longText, 
			font, 
			alwaysUseThisAnswerKey, 
			dontShowAgainKey, 
			options, 
			makeLastButtonDefault, 
			listener,
			equalizeButtons);
		
		dialog.getContentPane().add(mp);
		mp.updateDefaultButton(dialog.getRootPane());
		
		dialog.pack();
		dialog.pack();
		dialog.setLocationRelativeTo(parent);
		dialog.setResizable(false);
		dialog.getContentPane().invalidate();
		dialog.getContentPane().validate();
		dialog.getContentPane().repaint();
		
		//short pause before showing the dialog.
		try { Thread.sleep(100); }
		catch(InterruptedException e) { }

		dialog.setVisible(true);  //blocks until the user selects an option

		currentDialog = previousDialog;
		
		if(returnValue[0] != -1) //returnValue is -1 when the user clicks the "X" icon
		{
			if(dontShowAgainKey != null && mp.isDontShowAgainSelected())
			{
				PreferenceManager.roaming.setInt(dontShowAgainKey, -1);
			}
					
			if(alwaysUseThisAnswerKey != null && mp.isAlwaysApplySelected())
			{
				PreferenceManager.roaming.setInt(alwaysUseThisAnswerKey, returnValue[0]);
			}
		}
		return returnValue[0];
	}
	
	
	/**
	 *	Returns true if a MessageDialog is being constructed or is visible.
	 */
	public static boolean isMessageShowing()
	{
		// True from a showDialog call until its dialog closes or a stored answer is returned.
		return contructingDialog || (currentDialog != null);
	}
	
}
