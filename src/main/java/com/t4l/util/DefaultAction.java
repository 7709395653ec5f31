/*
 * An action that forwards each actionPerformed call to a listener set after construction, and
 * prints a notice when no listener is set. ActionList creates these in makeAction.
 */
package com.t4l.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;

class DefaultAction extends AbstractAction {
  ActionListener actionListener;

  public DefaultAction() {
    super();
  }

  public DefaultAction(String name) {
    super(name);
  }

  public DefaultAction(String name, Icon icon) {
    super(name, icon);
  }

  public void setActionListener(ActionListener action) {
    actionListener = action;
  }

  public void actionPerformed(ActionEvent event) {
    if (actionListener != null) {
      actionListener.actionPerformed(event);
    } else {
      System.out.println("The action \"" + getValue(Action.NAME) + "\" was selected, but no ActionListener was assigned to interpret this action.");
    }
  }

  /**
   * Shows the short description, which makeAction sets to the tooltip, and falls back to the name.
   */
  public String toString() {
    String s = (String) getValue(Action.SHORT_DESCRIPTION);
    if(s == null)
      s = (String) getValue(Action.NAME);
    return s;
  }
}
