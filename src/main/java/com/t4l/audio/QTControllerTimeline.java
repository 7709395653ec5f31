package com.t4l.audio;

import com.obberex.Timeline;
import com.t4l.action.ActionManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import quicktime.QTSession;
import quicktime.app.time.TaskAllMovies;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.std.movies.Movie;

/**
 * Panel pairing a play/stop button with a Timeline that follows a QuickTime Movie. User seeks on
 * the timeline move the movie, and the updater moves the timeline to the movie's time.
 */
public class QTControllerTimeline extends JPanel {

  // A Movie object represents a movie opened through the QuickTime Java API.
  Movie movie;

  // A Timeline widget, with lots of button features.
  Timeline timeline;

  /**
   * When you launch "QTControllerTimeline.main()" the following happens:<br>
   * <ol>
   * <li>The preference manager is initialized.<br>
   *
   * <li>A popup FileDialog (Open dialog) will appear, asking you to choose an
   * audio file.<br>
   *
   * <li>QuickTime Java will be initialized.<br>
   *
   * <li>A QTControllerTimeline JComponent will be initialized for the Movie
   * opened from the chosen file.<br>
   *
   * <li>The QTControllerTimeline instance is put into a JFrame
   * and displayed.<br>
   * </ol>
   */
  public static void main(String arg[]) {

    PreferenceManager.initialize("Test.prefs", null);

    /* Create a JFrame and a FileDialog, and let the user pick a file. */
    JFrame frame = new JFrame();
    FileDialog fileDialog = new FileDialog(frame);
    // A FileDialog built on a Frame is modal, so show() returns only after the user picks or
    // cancels. On cancel getFile() is null, and opening the movie below fails into the catch.
    fileDialog.show();

//Create a QTControllerTimeline for the chosen file,
//and add it to the frame.
    try {
      // QuickTime Java needs an open session before a QTFile or Movie can be created.
      QTSession.open();

      /* Create a QTFile for the chosen file, then open a Movie object
       * from it. */
      QTFile qtFile = new QTFile(fileDialog.getDirectory() + File.separator
          + fileDialog.getFile());

      System.out.println(qtFile + " " + qtFile.exists());
      
      //Get an OpenMovieFile object.
      OpenMovieFile openMovieFile = OpenMovieFile.asRead(qtFile);
      
      // Get a Movie object
      Movie movie = Movie.fromFile(openMovieFile);
      QTControllerTimeline qtl = new QTControllerTimeline(movie);
      frame.getContentPane().add(qtl);

    } catch (Exception e) {
      // On any failure the frame is still packed and shown, just without a controller in it.
      e.printStackTrace();
    }

    // Pack the frame, based on preferred sizes, and then set visibility to true
    // so the
    // end-user can see the frame.
    frame.pack();
    frame.setVisible(true);
  }

  // Play button.
  JButton play = new JButton(Strings.Get("QTControllerTimeline.StartButton"));
  JLabel label = new JLabel();

  // Stops the timed updater and releases the movie.
  // Called by the updater once this panel is no longer showing.
  public void dispose() {
    // Stopping the updater first keeps it from running again against the null movie.
    ActionManager.stopRunnable(updater);
    try {
      TaskAllMovies.removeMovie();
    } catch (Exception e) {
      e.printStackTrace();
    }
    movie = null;
  }

  /**
   * When an instance of "QTControllerTimeline" is created, the Movie object and
   * Timeline widget are held until the panel is disposed.<br><br>
   *
   * Consequently, you need to remove all references to a QTControllerTimeline
   * instance from your application when it's done being displayed, if you want
   * the garbage collector to release the resources held.
   */
  public QTControllerTimeline(Movie movie) {


    //Keep the movie this panel controls.
    this.movie = movie;

    //Create a timeline.
    timeline = new Timeline(1, 100, 5, 25, 25);
    //Give the timeline a preferred width of 200px.
    timeline.setPreferredSize(new Dimension(200,
        timeline.getPreferredSize().height));

    //Lay out the play button next to the timeline.
    setLayout(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    c.gridx = 0;
    c.gridy = 0;
    c.weightx = 0;
    c.weighty = 1;
    // The button spans two rows so it stays beside the timeline.
    c.gridheight = 2;

    add(play, c);

    // Add an action listener to the play button.
    play.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        try {
          // The field is read on each click. After dispose() it is null, and the exception from
          // getRate() is caught below. A paused movie at its end is rewound before the rate is
          // set, so Play restarts it instead of stopping at once.
          Movie movie = QTControllerTimeline.this.movie;
          //If the movie is paused, then make it go.
          if (movie.getRate() == 0.0F) {
            //If the movie is at the end, move it back to the beginning.
            if (movie.getTime() == movie.getDuration())
              movie.setTimeValue(0);
            movie.setRate(1.0F);
            play.setText(Strings.Get("QTControllerTimeline.StopButton"));
            play.setToolTipText(Strings.Get("QTControllerTimeline.StopButtonTip"));
            //Otherwise, if the movie is playing, pause it.
          } else {
            movie.setRate(0.0F);
            play.setText(Strings.Get("QTControllerTimeline.PlayButton"));
            play.setToolTipText(Strings.Get("QTControllerTimeline.PlayButtonTip"));
          }
        } catch (Exception e2) {
          e2.printStackTrace();
        }
      }
    });


    

    //Increase the x-coord, and activate grow.
    c.gridx++;
    c.weightx = 1;
    c.weighty = 1;
    c.gridheight = 1;
    add(timeline, c);

    //increase the y-coord
    c.gridy++;
    c.anchor = GridBagConstraints.EAST;
    c.weightx = 0;
    timeline.setTimeIndicator(label);

    timeline.addChangeListener(new ChangeListener() {
      /**
       * When the user jumps the playhead on the timeline, change the time value
       * of the Movie.
       */
      public void stateChanged(ChangeEvent e) {
        // This is nonzero while the updater sets the index from the movie. Without this check,
        // every tick would stop the movie and seek it to where it already is.
        if (adjustingTimeline > 0)
          return;
        try {
          //stop movie playback
          Movie movie = QTControllerTimeline.this.movie;
          //pause
          movie.stop();
          //move to the new Quicktime movie time value.
          float p = (float) timeline.getIndex() / timeline.getTotalTicks();
          // Example: index 25 of 100 ticks gives p = 0.25, and a duration of 600 gives time value
          // 150. The int cast truncates toward zero.
          movie.setTimeValue((int) (movie.getDuration() * p));
        } catch (Exception e2) {
          //if there is a problem, print the stack trace.
          e2.printStackTrace();
        }
      }
    });
    timeline.setSelectable(false);

      // Registers with QuickTime's shared task that services all open movies, so playback and the
      // movie time advance.
      TaskAllMovies.addMovieAndStart();
    //Start a timed runnable which updates the timeline and checks to see if
    //the JComponent has been hidden.
    
      ActionManager.scheduleTimedRunnable(updater, 100);  }

  /**
   * This becomes true on the first updater run that finds the panel showing. From then on, a panel that is not showing
   * is disposed.
   */
  boolean hasShown = false;

  /**
   * A time-based dispatch system to catch the QTControllerTimeline
   * JComponent life cycle, as well as update the Timeline as the Quicktime
   * movie playhead progresses.
   */
  Runnable updater = new Runnable() {
    
    // If the JPanel is being removed from the frame,
    // then stop the repeated dispatch of this Runnable object.
    public void run() {

      // We must check if "hasShown" is true.  If the JPanel hasn't
      //been displayed yet, then we keep checking on every run
      //whether it is showing.  Otherwise, if it ISN'T showing
      //then we know it was removed by the application.
      if (isShowing() == false && hasShown) {
        dispose();
        return;
      }

      if (isShowing())
        hasShown = true;

      // A counter to keep the change listener from moving the movie
      // while the timeline is updated from the movie's time.
      adjustingTimeline++;
      // The counter is raised before setIndex so the change listener ignores updater-driven
      // changes. It is lowered in finally even if a QuickTime call throws.
      try {

        // Example: time 300 of duration 600 gives p = 0.5, which is index 50 on a 100-tick
        // timeline. The index is left alone while the user drags, so a drag isn't overridden.
        Movie movie = QTControllerTimeline.this.movie;
        // First, based on the movie time and duration, compute the
        // percentage in the movie.
        float p = (float) movie.getTime() / movie.getDuration();
        //Given the total ticks, compute the same point in that range.
        int index = (int) (p * timeline.getTotalTicks());

        //If the user isn't dragging the timeline, then move the selection cursor to the new position.
        if (!timeline.isValueAdjusting())
          timeline.setIndex(index);

        // If the movie reached the end while playing, pause it.
        if (movie.getTime() == movie.getDuration())
          if (movie.getRate() != 0.0F) {
            // Pausing at the end makes the button read Play, and the next click rewinds the movie.
            movie.setRate(0.0F);
          }

        // The button text is refreshed on every tick, so it follows rate changes from any source,
        // including the pause above.
        float rate = movie.getRate();
        // If the movie is paused, make the button say "Play".
        if (rate == 0.0F) {
          play.setText(Strings.Get("QTControllerTimeline.PlayButton"));
          play.setToolTipText(Strings.Get("QTControllerTimeline.PlayButtonTip"));
          // Otherwise, make the button say stop/pause.
        } else {
          play.setText(Strings.Get("QTControllerTimeline.StopButton"));
          play.setToolTipText(Strings.Get("QTControllerTimeline.StopButtonTip"));
        }

      } catch (Exception e) {
        e.printStackTrace();
      }
      //Always release the counter.
      finally {
        adjustingTimeline--;
      }

    }
  };

  //See the explanation in the Runnable instance above.
  private int adjustingTimeline = 0;
}
