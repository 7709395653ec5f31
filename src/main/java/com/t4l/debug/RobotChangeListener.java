/*
 * Records global mouse and key input as a timed text script kept in roaming preferences, or
 * replays such a script with java.awt.Robot. Setup runs once, on the first stateChanged call made
 * while the Debugger ROBOT_MASK flag is on. If no script is saved under prefKey, it installs a
 * toolkit-wide listener that appends each event to that preference; otherwise it parses the saved
 * script and replays it on a new thread. Both paths check ROBOT_MASK for each event, and a replay
 * that runs to the end clears the flag.
 */
package com.t4l.debug;

import com.t4l.prefs.PreferenceManager;

import java.awt.AWTEvent;
import java.awt.AWTException;
import java.awt.Component;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class RobotChangeListener implements ChangeListener {
    
    String savedPath;
    boolean ready = false;
    boolean record;
    String [] commands;
    /**
     * Timestamp of the first recorded event; every recorded time is an offset from it, and zero
     * means no event has been seen yet.
     */
    long baseTime;
    
    public RobotChangeListener() {
    }

    /**
     * Turns a mouse press, release, move or drag, or a key press or release, into a command of the
     * form "name offset args" and appends it, space separated, to the preference string; any other
     * event gives an empty command and is dropped.
     */
    private void recordEvent(AWTEvent event) {
        if(!Debugger.getMask(Debugger.ROBOT_MASK)) return;
        String command = "";
        if(event instanceof MouseEvent) {
            MouseEvent mouse = ((MouseEvent)event);
            Point point = mouse.getPoint();
            // Robot.mouseMove takes screen coordinates, so the component-relative point is
            // converted before it is stored.
            SwingUtilities.convertPointToScreen(point, (Component)mouse.getSource());
            if(baseTime == 0) baseTime = mouse.getWhen();
            if(mouse.getID() == MouseEvent.MOUSE_DRAGGED || mouse.getID() == MouseEvent.MOUSE_MOVED) {
                // The doubled space does no harm, since StringTokenizer skips repeated delimiters.
                // For example, a press of button 1 at when=1000 and then a move to (300,200) at
                // when=1250 store "mouse.press 0 1 mouse.move 250  300 200", which splits into
                // seven tokens.
                command = "mouse.move "+(mouse.getWhen() - baseTime)+" "+" "+point.x+" "+point.y;
            } else if(mouse.getID() == MouseEvent.MOUSE_PRESSED) {
                command = "mouse.press "+(mouse.getWhen() - baseTime)+" "+mouse.getButton();
            } else if(mouse.getID() == MouseEvent.MOUSE_RELEASED) {
                command = "mouse.release "+(mouse.getWhen() - baseTime)+" "+mouse.getButton();
            }
        } else if(event instanceof KeyEvent) {
            KeyEvent key = (KeyEvent)event;
            if(baseTime == 0) baseTime = key.getWhen();
            if(key.getID() == KeyEvent.KEY_PRESSED) {
                command = "key.press "+(key.getWhen() - baseTime)+" "+key.getKeyCode();
            } else if(key.getID() == KeyEvent.KEY_RELEASED) {
                command = "key.release "+(key.getWhen() - baseTime)+" "+key.getKeyCode();
            }
        }
        if(command.length() > 0) {
            // The whole script is read and rewritten on each event, so the preference always holds
            // the full recording so far.
            String existing = PreferenceManager.roaming.getString(prefKey, "");
            if(existing.length() > 0) existing += " ";
            existing += command;
            PreferenceManager.roaming.setString(prefKey, existing);
        }
    }
    
    String prefKey = "robot.path";
    static int idCtr=0;
    private void init() {
        // Later calls return here, so each instance creates at most one listener or one replay
        // thread.
        if(ready) return;
        ready = true;
        savedPath = PreferenceManager.roaming.getString(prefKey, null);
        // A missing preference selects record mode; a present one selects replay, and an empty one
        // replays nothing before the mask is cleared.
        if(savedPath == null) {
            record = true;
            AWTEventListener listener = new AWTEventListener() {
                public void eventDispatched(AWTEvent event) {
                    recordEvent(event);
                }
            };
            Toolkit.getDefaultToolkit().addAWTEventListener(listener, 
                    AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK | 
                    AWTEvent.KEY_EVENT_MASK);
        
        } else {
            StringTokenizer tokenizer = new StringTokenizer(savedPath);
            Vector list = new Vector();
            while(tokenizer.hasMoreTokens()) {
                list.add(tokenizer.nextToken());
            }
            // A command takes three tokens (name, offset, button or key code), or four for a move
            // (name, offset, x, y); the replay loop advances i by that count.
            commands = (String[])list.toArray(new String[list.size()]);
            // replays the recorded commands on a background thread
            Thread thread = new Thread() {
                public void run() {
                    try {
                        Robot robot = new Robot();
                        // Shadows the field, so offsets are replayed relative to the moment the
                        // thread starts rather than the recorded clock.
                        long baseTime = System.currentTimeMillis();
                        for(int i=0;i<commands.length;) {
                            long when = Long.parseLong(commands[i+1]);
                            // Waits until the command's offset has passed, sleeping again if sleep
                            // returns early; a negative remainder is clamped to zero.
                            while(System.currentTimeMillis() < baseTime + when) {
                                long delay = when - (System.currentTimeMillis() - baseTime);
                                if(delay < 0) delay = 0;
                                try {
                                    Thread.sleep(delay);
                                } catch(Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // Clearing ROBOT_MASK during a replay stops it before the next
                            // command, and the final setMask call is then skipped.
                            if(!Debugger.getMask(Debugger.ROBOT_MASK)) return;
                            if(commands[i].startsWith("mouse")) {
                                if(commands[i].endsWith("press")) {
                                    // The stored button number is mapped back to the button mask
                                    // that Robot expects.
                                    robot.mousePress(InputEvent.getMaskForButton(Integer.parseInt(commands[i+2])));
                                    i+=3;
                                } else if(commands[i].endsWith("release")) {
                                    robot.mouseRelease(InputEvent.getMaskForButton(Integer.parseInt(commands[i+2])));
                                    i+=3;
                                } else if(commands[i].endsWith("move")) {
                                    robot.mouseMove(Integer.parseInt(commands[i+2]), Integer.parseInt(commands[i+3]));
                                    i+=4;
                                } else {
                                    throw new RuntimeException("Unrecognized command \""+commands[i]+"\"");
                                }
                            } else if(commands[i].startsWith("key")) {
                                if(commands[i].endsWith("press")) {
                                    robot.keyPress(Integer.parseInt(commands[i+2]));
                                    i+=3;
                                } else if(commands[i].endsWith("release")) {
                                    robot.keyRelease(Integer.parseInt(commands[i+2]));
                                    i+=3;
                                } else {
                                    throw new RuntimeException("Unrecognized command \""+commands[i]+"\"");
                                }
                            } else {
                                throw new RuntimeException("Unrecognized command \""+commands[i]+"\"");
                            }
                        }
                    } catch(RuntimeException e) {
                        // Prints every token on its own line before rethrowing, so a parse failure
                        // can be matched against the script.
                        for(int i=0;i<commands.length;i++) System.err.println(commands[i]+" ");
                        System.err.println();
                        throw e;
                    } catch(AWTException e) {
                        e.printStackTrace();
                    }
                    // Reached after a full replay, or when the Robot could not be created; either
                    // way ROBOT_MASK ends up off.
                    Debugger.setMask(Debugger.ROBOT_MASK, false);
                }
            };
            thread.start();
        }
    }
    
    /**
     * Acts only while ROBOT_MASK is on; init ignores every call after the first.
     */
    public void stateChanged(ChangeEvent e) {
        if(Debugger.getMask(Debugger.ROBOT_MASK)) init();
    }
}
