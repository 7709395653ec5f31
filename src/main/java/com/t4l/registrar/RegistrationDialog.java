/*
 * Shows a registration window where the user can enter a code, buy one, quit, or keep using a
 * trial, and leaves every code check to the owning Registrar. Each edit to the text field runs
 * updateButtons, which calls register(text, null, false) and treats a null result as an accepted
 * code; that result decides which buttons are enabled and whether the register-online checkbox
 * appears. Clicking Register repeats the check and then calls register with true. The clipboard is
 * read once at construction and again on each window activation, and the field is prefilled when
 * the clipboard holds an accepted code. The overridden hide does nothing while the registrar
 * reports it is locked down.
 */
package com.t4l.registrar;

import com.t4l.OSTricks;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.SimpleTextBox;
import com.t4l.datatransfer.ClipboardManager;
import com.t4l.i18n.LocalizedFormattedTextField;
import com.t4l.swing.ImagePanel;
import com.t4l.swing.SimpleTextBoxComponent;
import com.t4l.util.Strings;
import com.t4l.window.WindowManager;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class RegistrationDialog extends JFrame
{

  /**
   * A constant gate on the checkbox branches in updateButtons; because it is true, those branches
   * run whenever the checkbox exists.
   */
  static final boolean ENABLED = true;

  /** The Registrar that owns this dialog */
  Registrar registrar;

  /** The component used to display the image and text blurb */
  JPanel splash;
  /**
   * Lays out the registrar's text blurb beside the splash image, wrapped to a width of 300.
   */
  SimpleTextBoxComponent stbc;

  /** Text field and label stuff */
  JLabel label;
  JTextField textField;

  /** Button stuff */
  JButton buyButton, quitButton, tryButton, registerButton;
  /**
   * Created only when the registrar is purchasable and has a non-empty completion URL; otherwise
   * it stays null, which is why each use checks for null first.
   */
  JCheckBox registerOnline;

  /**
   * Sends every kind of document change to updateButtons, so the button states follow each
   * keystroke, paste or programmatic setText.
   */
  DocumentListener listener = new DocumentListener() {
    public void changedUpdate(DocumentEvent e)
    {
      updateButtons();
    }

    public void insertUpdate(DocumentEvent e)
    {
      updateButtons();
    }

    public void removeUpdate(DocumentEvent e)
    {
      updateButtons();
    }
  };

  /**
   * One listener serves all four buttons and tells them apart by comparing the event source by
   * identity.
   */
  ActionListener buttonListener = new ActionListener() {
    public void actionPerformed(ActionEvent e)
    {
      Object src = e.getSource();
      if(src == quitButton)
      {
        registrar.register("", "", true);
        WindowManager.tryToQuit(false, false);
      }
      else if(src == tryButton)
      {
        // Goes through the overridden hide, so while the registrar is locked down, Try leaves the
        // window open.
        RegistrationDialog.this.hide();
      }
      else if(src == buyButton)
      {
        registrar.buyCode();
      }
      else if(src == registerButton)
      {
        String text = textField.getText();
        // The button is enabled only after this same check passes, but the check runs again here.
        // If it fails, the committing call is skipped, yet the online step and hide still run.
        String msg = registrar.register(text, null, false);

        boolean happy = (msg == null);

        if(happy)
        {
          String r = registrar.register(text, null, true);

          // When the committing call returns a message, the method returns early, so no online
          // page opens and the window stays up.
          if(r != null)
          {
            System.err.println("Something is wrong: " + r);
            return;
          }
        }

        if(registerOnline != null && registerOnline.isSelected())
        {
          String url = registrar.getCompletionURL();

          // The completion URL serves as a prefix with the raw field text appended, e.g. a URL
          // ending in "?code=" with "ABC12" typed gives "...?code=ABC12".
          OSTricks.openURL(url + textField.getText());
        }

        RegistrationDialog.this.hide();
      }
    }
  };

  /**
   * False when no completion URL was configured, because the checkbox is then never created.
   */
  public boolean registerOnline()
  {
    return registerOnline != null && registerOnline.isSelected();
  }

  /**
   * Every path that closes the window, Try and Register included, comes through here, so
   * isLockedDown keeps the window showing.
   */
  public void hide()
  {
    if(registrar.isLockedDown())
      return;

    super.hide();
  }

  public RegistrationDialog(Registrar registrar)
  {
    super(registrar.registrationDialogTitle());

    if(!OSTricks.usingMac)
      setIconImage(registrar.getIcon());

    // Uses the constructor parameter because the registrar field is not assigned until the next
    // statement.
    splash = new ImagePanel(registrar.getImage());

    this.registrar = registrar;

    JPanel panel = new JPanel(new GridBagLayout());

    label = new JLabel(Strings.Get("Registrar.RegCodeLabel"));

    String text = registrar.getText();

    // Falls back to the label's font when the look and feel defines no font for formatted text
    // fields.
    Font font = UIManager.getFont("FormattedTextField.font");

    if(font == null)
    {
      font = label.getFont();
    }

    SimpleTextBox stb
      = new SimpleTextBox(font, text, Color.black, true);

    stb.setHorizontalAlignment(0.0f);
    stb.setVerticalAlignment(0.5f);
    stbc = new SimpleTextBoxComponent(stb, 300.0f);

    // The cast below requires LocalizedFormattedTextField to be a JFormattedTextField; any
    // exception thrown while building the field or attaching its listener is ignored.
    try
    {
      {
        textField = new LocalizedFormattedTextField();
        textField.setColumns(25);
      }

      ((JFormattedTextField)textField).setFocusLostBehavior(JFormattedTextField.COMMIT);

      // Fires when a value is committed, which includes focus loss because of the COMMIT
      // behaviour. The != test compares references, so setText runs only when normalize returns a
      // different String object and not when it hands back its input.
      textField.addPropertyChangeListener("value", new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt)
        {
          String s = ((JFormattedTextField)textField).getText();
          String normalized = registrar.normalize(s);
          if(normalized != s)
          {
            ((JFormattedTextField)textField).setText(normalized);
          }
        }
      }
      );

    }
    catch(Exception e)
    {
    }

    // First row of the inner panel: the splash image in column 0 and the text blurb in column 1,
    // each with 6-pixel insets.
    GridBagConstraints c = new GridBagConstraints();

    c.gridx = 0;
    c.gridy = 0;
    c.fill = GridBagConstraints.BOTH;
    c.weightx = 0;
    c.weighty = 1;
    c.insets = new Insets(6, 6, 6, 6);

    // The content pane holds two cells: the inner panel at row 0 and the button row below it.
    getContentPane().setLayout(new GridBagLayout());
    panel.add(splash, c);
    c.gridx++;
    stbc.setBorder(new EmptyBorder(6, 6, 6, 6));
    panel.add(stbc, c);

    // Second row: the label anchored east in column 0, then the text field filling horizontally in
    // column 1.
    c.gridx = 0;
    c.gridy++;
    c.weightx = 0;
    c.weightx = 1;
    c.fill = GridBagConstraints.NONE;
    c.anchor = GridBagConstraints.EAST;

    // The code-entry row appears only for purchasable registrars. The text field is still built in
    // every case, because updateButtons and the listeners read it.
    if(registrar.isPurchasable())
    {
      panel.add(label, c);
      c.gridx++;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.anchor = GridBagConstraints.WEST;
      panel.add(textField, c);

      String url = registrar.getCompletionURL();
      if(url != null && url.length() > 0)
      {
        registerOnline = new JCheckBox(Strings.Get("Registrar.RegisterOnlineCheckBox"));
        registerOnline.setSelected(false);
        registerOnline.setEnabled(false);
        registerOnline.setVisible(false);
        c.gridy++;
        // The blank label is sized to the checkbox and shares the checkbox's cell, so the row
        // keeps room for the checkbox while it is hidden.
        JLabel blank = new JLabel(" ");
        blank.setPreferredSize(registerOnline.getPreferredSize());
        panel.add(blank, c);
        panel.add(registerOnline, c);
      }
    }

    // Resets the constraints for the content pane: the inner panel sits centered at row 0 with
    // 10-pixel insets and does not stretch.
    c.gridx = 0;
    c.gridy = 0;
    c.weightx = 1;
    c.weighty = 1;
    c.fill = GridBagConstraints.NONE;
    c.anchor = GridBagConstraints.CENTER;
    c.insets = new Insets(10, 10, 10, 10);
    getContentPane().add(panel, c);

    c.gridy++;
    c.gridx = 0;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.insets = new Insets(6, 6, 6, 6);
    c.weightx = 1;
    // The button row spans all remaining columns and fills the width, below the inner panel.
    c.gridwidth = GridBagConstraints.REMAINDER;

    JPanel buttonRow = new JPanel(new GridBagLayout());
    getContentPane().add(buttonRow, c);

    quitButton = new JButton(Strings.Get("Registrar.QuitButton"));

    tryButton = new JButton(Strings.Get("Registrar.TryItButton"));
    tryButton.setToolTipText(Strings.Get("Frames.tryButtonTip"));

    buyButton = new JButton(Strings.Get("Registrar.BuyItButton"));
    buyButton.setToolTipText(Strings.Get("Frames.buyButtonTip"));

    registerButton = new JButton(Strings.Get("Registrar.ContinueButton"));

    c = new GridBagConstraints();
    c.insets = new Insets(6, 6, 6, 6);

    c.gridx = 0;
    c.gridy = 0;
    c.fill = GridBagConstraints.NONE;
    c.weightx = 0;

    // Left to right the buttons are Buy (purchasable only), Quit, Try, and Continue (purchasable
    // only). gridx advances only after a button is added, so no empty cells are left.
    if(registrar.isPurchasable())
    {
      buttonRow.add(buyButton, c);
      c.gridx++;
    }

    buttonRow.add(quitButton, c);
    c.gridx++;

    buttonRow.add(tryButton, c);
    c.gridx++;

    if(registrar.isPurchasable())
    {
      buttonRow.add(registerButton, c);
    }

    // Attached before the two setText calls below so that their insert and remove events reach
    // updateButtons and set the initial button states before pack.
    textField.getDocument().addDocumentListener(listener);

    // Force text field's document's event to be fired ...
    textField.setText(" ");
    textField.setText("");

    MiscAWT.equalizeButtons(new JComponent [] { buttonRow } );

    pack();

    tryButton.addActionListener(buttonListener);
    quitButton.addActionListener(buttonListener);
    buyButton.addActionListener(buttonListener);
    registerButton.addActionListener(buttonListener);

    setResizable(false);

    // When registration is not possible, the field is disabled and emptied, which leaves Register
    // disabled. The constructor then returns before the clipboard prefill and the activation
    // listener are installed.
    if(!registrar.canRegister())
    {
      textField.setEnabled(false);
      textField.setText("");
      return;
    }

    // Checks the clipboard once now; the activation listener below repeats the check, so a code
    // copied while the window was in the background is picked up when it returns to front.
    considerClipboardText();

    addWindowListener(new WindowAdapter() {
      public void windowActivated(WindowEvent e)
      {
        considerClipboardText();

        // On Mac, bring the window to the front unless running OS X 10.2.
        if(OSTricks.usingMac && System.getProperty("os.version").indexOf("10.2") == -1)
        {
          toFront();
        }
      }
    });
  }

  /**
   * Reads plain text from the clipboard, trims it and normalizes it. Text longer than 50
   * characters is ignored. The field is set only when the check call returns null, and the
   * document listener then enables Register. Any exception from reading or checking is swallowed
   * and leaves the field untouched.
   */
  protected void considerClipboardText()
  {
    try
    {
      Object obj = ClipboardManager.getClipboardContents(new String[] { "plain text" });

      String s = registrar.normalize(MiscAWT.getString(obj).trim());

      if(s.length() > 50)
        return;

      String msg = registrar.register(s, null, false);
      if(msg == null)
      {
        textField.setText(s);
      }
    }
    catch(Exception e)
    {
    }
  }

  /**
   * Remembers the checkbox selection while the checkbox is hidden. Its starting value of true
   * means the checkbox is checked the first time it appears.
   */
  private boolean lastState = true;

  /**
   * For an accepted code, Buy and Try are disabled and Register becomes the default button, so
   * Enter triggers it. For any other text, Buy is enabled, Try is enabled only when not locked
   * down, Register is disabled and no default button is set.
   */
  public void updateButtons()
  {
    String text = textField.getText();
    String msg = registrar.register(text, null, false);
    boolean happy = msg == null;
    if(happy)
    {
      buyButton.setEnabled(false);
      tryButton.setEnabled(false);
      quitButton.setEnabled(true);
      registerButton.setEnabled(true);
      registerButton.setDefaultCapable(true);
      getRootPane().setDefaultButton(registerButton);

      // When this returns false for an accepted code, the checkbox is left exactly as it was.
      if(registrar.showRegisterOnline(text))
      {
        if(registerOnline != null && ENABLED)
        {
          // The checkbox is revealed only from its hidden and disabled state, so further
          // keystrokes on a valid code do not reset the user's choice to lastState.
          if(!registerOnline.isVisible() && !registerOnline.isEnabled())
          {
            registerOnline.setVisible(true);
            registerOnline.setEnabled(true);
            registerOnline.setSelected(lastState);
          }
        }
      }
    }
    else
    {
      buyButton.setEnabled(true);
      tryButton.setEnabled(!registrar.isLockedDown());
      quitButton.setEnabled(true);
      registerButton.setEnabled(false);
      getRootPane().setDefaultButton(null);

      if(registerOnline != null && ENABLED)
      {
        // The selection is saved only while the checkbox is enabled, meaning shown, so a second
        // invalid edit does not overwrite lastState with the false forced below.
        if(registerOnline.isEnabled())
        {
          lastState = registerOnline.isSelected();
        }
        registerOnline.setSelected(false);
        registerOnline.setVisible(false);
        registerOnline.setEnabled(false);
      }
    }
  }
}
