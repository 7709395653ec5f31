package com.t4l.util;

import java.awt.Component;
import java.awt.dnd.DropTarget;
import java.lang.ref.WeakReference;

/**
 * Hands a component to code that keeps what it is given, such as a DropTarget, through a weak
 * reference. Setting a drop target on it sets it on the component it stands for.
 */
public class WeaklyReferencedComponent extends Component {
  final WeakReference ref;

  public WeaklyReferencedComponent(Component c) {
    ref = new WeakReference(c);
  }

  public synchronized void setDropTarget(DropTarget dt) {
    Component c = (Component)ref.get();
    if (c != null)
      c.setDropTarget(dt);
  }
}
