/*
 * Manual test harness for DSJ. One path captures from a capture device into a WAV file. The other
 * writes a synthetic video of solid-colour frames through a Java source graph. The device table is
 * queried once, when the class loads, and every capture call shares it. main runs only the writing
 * test and then exits; the capture test is reached through the Record button frame that test
 * builds.
 */
package com.t4l.ds;

import com.t4l.OSTricks;
import com.t4l.error.ErrorManager;
import com.t4l.plaf.PrefToolTipUI;
import com.t4l.util.Strings;

import de.humatic.dsj.DSCapture;
import de.humatic.dsj.DSFilterInfo;
import de.humatic.dsj.DSGraph;
import de.humatic.dsj.JavaSourceGraph;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.UIManager;

public class DSTest extends JFrame
  {
    /**
     * Queried during class initialization, so merely loading the class enumerates the capture
     * devices.
     */
    static DSFilterInfo[][] devices = DSCapture.queryDevices();

    private void test()
      {
        JButton record = new JButton("Record");
        record.addActionListener(new ActionListener()
          {
            public void actionPerformed(ActionEvent e)
              {
                // Records for five seconds, then ends the whole process.
                DSTest.testCap(5);
                System.exit(0);
              }
          });
        getContentPane().add(record);
        pack();
        setVisible(true);
      }

    public static void main(String[] args)
      {
        testWriting();
        System.err.println("Finished");
        System.exit(0);
      }

    /**
     * Params: length = duration of capture in seconds. If 0 or less, then this method does not
     * delay the thread calling it and the recording is stopped right away.
     */
    public static void testCap(int length)
      {
        String filename = "C:\\temp.wav";
        File tempFile = new File(filename);

        // Uses the first entry of the second device list; if that list is empty, this throws
        // ArrayIndexOutOfBoundsException.
        System.out.println("Default device=:" + devices[1][0].getName());
        System.out.println("    " + devices[1][0].getCLSID());
        DSCapture c = new DSCapture(4, DSFilterInfo.doNotRender(), false, devices[1][0],
            null);
        c.setCaptureFile(tempFile.getAbsolutePath(), DSFilterInfo.doNotRender(), DSFilterInfo.doNotRender(), false);
        c.record();
        if (length > 0)
          for (int i = 0; i < length; i++)
            {
              System.out.println("..." + i);
              // An interrupted sleep only yields, and the loop still counts that second, so the
              // capture can end early.
              try
                {
                  Thread.sleep(1000L);
                }
              catch (Exception e)
                {
                  Thread.yield();
                }
            }

        // When length is 0 or less, this runs right after record, giving an almost empty capture.
        c.stop();
        c.dispose();
      }

    protected static void setLookAndFeel()
      {
        boolean set = false;

        // On macOS the Quaqua look and feel is tried first; if it throws, the system look and feel
        // below is used instead.
        if (OSTricks.usingMac)
          {
            try
              {
                UIManager.setLookAndFeel("ch.randelshofer.quaqua.QuaquaLookAndFeel");
                set = true;
              }
            catch (Exception e)
              {
                e.printStackTrace();
              }
          }

        if (!set)
          {
            try
              {
                String lf = UIManager.getSystemLookAndFeelClassName();
                System.out.println("Setting UIManager look and feel to " + lf);
                UIManager.setLookAndFeel(lf);
              }
            catch (Throwable e)
              {
                System.err.println("Application: Couldn't use the system look and feel: " + e);
              }
          }
        // The OK button text is set in every case, even when both look-and-feel attempts failed.
        UIManager.put("OptionPane.okButtonText", Strings.Get("okButton"));
        try
          {
            // A failure here is logged and does not stop the rest of startup.
            PrefToolTipUI.initialize();
          }
        catch (Throwable t)
          {
            ErrorManager.println(t);
          }
      }

    public static void testWriting()
      {
        File destFile = new File("test.avi");
        int ctr = 1;
        // Picks the first free name: test.avi, then "test 1.avi", "test 2.avi" and so on, because
        // ctr is read before it is incremented.
        while (destFile.exists())
          {
            destFile = new File("test " + ctr++ + ".avi");
          }
        testWriting(destFile);
      }

    public static void testWriting(File destFile)
      {
        PropertyChangeListener pcl = new PropertyChangeListener()
          {
            public void propertyChange(PropertyChangeEvent e)
              {
              }

          };

        DSFilterInfo filterInfo = DSFilterInfo.createFileInfo(destFile.getAbsolutePath());
        // Requests a 320 by 240 graph at 25 frames per second; the rate actually used is read back
        // from the graph.
        JavaSourceGraph sourceGraph = DSGraph.createJavaSourceGraph(8, 1, 320, 240, 25.0f,
            destFile.getAbsolutePath(), filterInfo, true, pcl);
        float frameRate = sourceGraph.getFrameRate();
        System.err.println("Framerate = " + frameRate);
        for (int i = 0; i < 360; i++)
          {
            // The hue advances one degree of the colour wheel per pass; for example, i = 120 gives
            // hue 1/3, which is pure green.
            Color c = Color.getHSBColor(i / 360.0f, 1.0f, 1.0f);
            Graphics2D srcg2 = sourceGraph.getDrawingSurface();
            srcg2.setColor(c);
            // Fills the full frame size that was given to the graph.
            srcg2.fillRect(0, 0, 320, 240);

            // Write one second's worth of frames for each color
            for (int f = 0; f < frameRate; f++)
              {
                // The inner loop compares the int f with a float rate, so a fractional rate rounds
                // up: at 29.97 the loop runs for f = 0 to 29, which is thirty frames.
                sourceGraph.submitFrame();
                sourceGraph.step(1);
              }
          }

        // 360 colours at about one second each give roughly six minutes of video.
        sourceGraph.stop();
        sourceGraph.dispose();
      }

  }
