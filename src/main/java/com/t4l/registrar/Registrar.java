package com.t4l.registrar;

import com.t4l.OSTricks;
import com.t4l.util.Strings;
import com.t4l.window.WindowManager;

import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;

/**
 * The base of the registrars: a product's name, images and registration rules, and the dialog
 * that asks the user for a registration code.
 */
public abstract class Registrar {
  RegistrationDialog dialog;

  public abstract String getApplicationName();

  /** The window icon of the registration dialog. */
  public abstract Image getIcon();

  /** The picture shown beside the text of the registration dialog. */
  public abstract BufferedImage getImage();

  /** The page opened, with the code appended, when the user chooses to register online. */
  public abstract String getCompletionURL();

  /**
   * Checks the code and, when commit is true, stores the result. Returns null when the code is
   * accepted, else the reason it is not.
   */
  public abstract String register(String code, String name, boolean commit);

  public abstract boolean isRegistered();

  /** True when the program may not be used until a code is accepted. */
  public abstract boolean isLockedDown();

  public abstract boolean canRegister();

  /** The text of the registration dialog. */
  public abstract String getText();

  public abstract String normalize(String code);

  public abstract boolean showRegisterOnline(String code);

  public String registrationDialogTitle() {
    String title = Strings.Get("Registrar.DialogTitle");
    return title == null ? getApplicationName() : getApplicationName() + " " + title;
  }

  /**
   * A product can be bought when a purchase page is known.
   */
  public boolean isPurchasable() {
    String url = Strings.Get("Registrar.BuyURL");
    return url != null && url.length() > 0;
  }

  public void buyCode() {
    if (isPurchasable())
      OSTricks.openURL(Strings.Get("Registrar.BuyURL"));
  }

  /**
   * Shows the registration dialog, built on first use, in the middle of the screen.
   */
  public void showDialog() {
    if (dialog == null) {
      dialog = new RegistrationDialog(this);
      WindowManager.centerWindow(dialog);
    }
    dialog.setVisible(true);
    dialog.toFront();
  }

  public JFrame getDialog() {
    return dialog;
  }

  /** True when the user asked, in the dialog, to complete the registration online. */
  public boolean registerOnline() {
    return dialog != null && dialog.registerOnline();
  }
}
