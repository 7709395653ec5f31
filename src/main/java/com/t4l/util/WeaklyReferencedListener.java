/*
 * Wraps any listener object and forwards change, key, drag-gesture, drag-source and drop-target
 * events to it, each only when the object implements that event's interface. The object is held
 * through a WeakReferenceKey, so a source holding the wrapper does not keep the listener alive;
 * once it is collected every event is silently dropped. Equality and hashing come from that key,
 * which lets a second wrapper of the same listener find and remove the first one from a listener
 * list.
 */
package com.t4l.util;

import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Passes events on to a listener it holds only weakly, so registering it does not keep the
 * listener's owner alive. Once the listener is collected, events are dropped. Two wrappers are
 * equal when they wrap the same listener.
 */
public class WeaklyReferencedListener implements ChangeListener, KeyListener, DragGestureListener,
    DragSourceListener, DropTargetListener {
  /**
   * Equality follows the referent's identity, and the hash stays fixed after the referent is
   * collected.
   */
  final WeakReferenceKey ref;

  public WeaklyReferencedListener(Object listener) {
    ref = new WeakReferenceKey(listener);
  }

  public boolean equals(Object obj) {
    // Equal only while the listener is alive: after it is collected, the keys' referents are both
    // null and a wrapper then equals only itself.
    return obj instanceof WeaklyReferencedListener && ref.equals(((WeaklyReferencedListener)obj).ref);
  }

  public int hashCode() {
    return ref.hashCode();
  }

  public void stateChanged(ChangeEvent e) {
    // The reference is read once into a local, so the listener can't be collected between the
    // check and the call; instanceof is false for null, which covers both a collected listener and
    // one not implementing ChangeListener.
    Object l = ref.get();
    if (l instanceof ChangeListener)
      ((ChangeListener)l).stateChanged(e);
  }

  public void keyTyped(KeyEvent e) {
    Object l = ref.get();
    if (l instanceof KeyListener)
      ((KeyListener)l).keyTyped(e);
  }

  public void keyPressed(KeyEvent e) {
    Object l = ref.get();
    if (l instanceof KeyListener)
      ((KeyListener)l).keyPressed(e);
  }

  public void keyReleased(KeyEvent e) {
    Object l = ref.get();
    if (l instanceof KeyListener)
      ((KeyListener)l).keyReleased(e);
  }

  public void dragGestureRecognized(DragGestureEvent e) {
    Object l = ref.get();
    if (l instanceof DragGestureListener)
      ((DragGestureListener)l).dragGestureRecognized(e);
  }

  /**
   * Source-side drag events arrive here; the drop-target overload of dragEnter below is picked by
   * the event's type.
   */
  public void dragEnter(DragSourceDragEvent e) {
    Object l = ref.get();
    if (l instanceof DragSourceListener)
      ((DragSourceListener)l).dragEnter(e);
  }

  public void dragOver(DragSourceDragEvent e) {
    Object l = ref.get();
    if (l instanceof DragSourceListener)
      ((DragSourceListener)l).dragOver(e);
  }

  public void dropActionChanged(DragSourceDragEvent e) {
    Object l = ref.get();
    if (l instanceof DragSourceListener)
      ((DragSourceListener)l).dropActionChanged(e);
  }

  /**
   * Drag-source exit; the overload taking DropTargetEvent serves the target side.
   */
  public void dragExit(DragSourceEvent e) {
    Object l = ref.get();
    if (l instanceof DragSourceListener)
      ((DragSourceListener)l).dragExit(e);
  }

  public void dragDropEnd(DragSourceDropEvent e) {
    Object l = ref.get();
    if (l instanceof DragSourceListener)
      ((DragSourceListener)l).dragDropEnd(e);
  }

  /**
   * Target-side drag events go only to a listener that implements DropTargetListener, even if it
   * is also a DragSourceListener.
   */
  public void dragEnter(DropTargetDragEvent e) {
    Object l = ref.get();
    if (l instanceof DropTargetListener)
      ((DropTargetListener)l).dragEnter(e);
  }

  public void dragOver(DropTargetDragEvent e) {
    Object l = ref.get();
    if (l instanceof DropTargetListener)
      ((DropTargetListener)l).dragOver(e);
  }

  public void dropActionChanged(DropTargetDragEvent e) {
    Object l = ref.get();
    if (l instanceof DropTargetListener)
      ((DropTargetListener)l).dropActionChanged(e);
  }

  public void dragExit(DropTargetEvent e) {
    Object l = ref.get();
    if (l instanceof DropTargetListener)
      ((DropTargetListener)l).dragExit(e);
  }

  /**
   * When the listener is gone or isn't a DropTargetListener, the drop is neither accepted nor
   * rejected here.
   */
  public void drop(DropTargetDropEvent e) {
    Object l = ref.get();
    if (l instanceof DropTargetListener)
      ((DropTargetListener)l).drop(e);
  }
}
