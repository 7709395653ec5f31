/*
 * On Mac, swaps in a button model that drops setSelected calls made within one second of the
 * previous accepted call. It toggles selection when the item is released while armed, then fires
 * the action event.
 */
package com.t4l.swing;

import com.t4l.OSTricks;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;

public class BetterCheckBoxMenuItem extends javax.swing.JCheckBoxMenuItem {
  public static boolean debugging = false;
  
  public BetterCheckBoxMenuItem() {
    if (OSTricks.usingMac)
      setModel(new ToggleButtonModel());
  }
  public BetterCheckBoxMenuItem(String name) {
    super(name);
    if (OSTricks.usingMac)
      setModel(new ToggleButtonModel());
  }
  public void setSelected(boolean b) {
    // Skips unchanged values so no duplicate events fire.
    if (b == isSelected()) return;
    super.setSelected(b);
  }
  
  public static class ToggleButtonModel extends javax.swing.DefaultButtonModel {
    public boolean isSelected() {
      if (debugging) {
        System.out.println("\t intercept isSelected()");
      }
      if (getGroup() != null) {
        return getGroup().isSelected(this);
      } else {
        return (stateMask & SELECTED) != 0;
      }
    }
    /**
     * Time of the last accepted setSelected call, kept per model.
     */
    long lastCalled = 0;
    
    public void setSelected(boolean b) {
      if (debugging) {
        System.out.println("\t intercept setSelected("+b+")");
      }
      long t = System.currentTimeMillis();
      // Throttles changes. If a call is accepted at 5000, one at 5600 is dropped and one at 6100
      // is accepted.
      if ((t - lastCalled) < 1000) {
        if (debugging) {
          System.out.println("Dropping setSelected("+b+")");
        }
        return;
      }
      
      lastCalled = t;
      if (getGroup() != null) {
        // use the group model instead
        getGroup().setSelected(this, b);
      } else {
        if(b) {
          stateMask |= SELECTED;
        } else {
          stateMask &= ~SELECTED;
        }
      }
      
      fireStateChanged();
      // The item event reports the selection after the change, read back through isSelected so a
      // group's answer is used.
      fireItemStateChanged(
              new ItemEvent(
              this,
              ItemEvent.ITEM_STATE_CHANGED,
              this,
              isSelected() ? ItemEvent.SELECTED : ItemEvent.DESELECTED) );
    }
    
    public void setPressed(boolean b)
    {
      if (debugging) {
        System.out.println("\t intercept setPressed("+b+")");
      }
      // Ignores repeats of the same pressed state and any press while disabled.
      if((isPressed() == b) || !isEnabled())
      {
        return;
      }
      
      if(!b && isArmed())
      {
        // The toggle goes through the throttled setSelected, so a second release within a second
        // leaves the selection unchanged, though the action below still fires.
        setSelected(!isSelected());
      }
      
      if(b)
      {
        stateMask |= PRESSED;
      }
      else
      {
        stateMask &= ~PRESSED;
      }
      fireStateChanged();
      if(!isPressed() && isArmed())
      {
        fireActionPerformed(
                new ActionEvent(
                this,
                ActionEvent.ACTION_PERFORMED,
                getActionCommand()));
      }
      
    }
    
  }
}
