/*
 * Puts a single start/export button on the slide sorter's panel and runs the sorter's slide show
 * when it is pressed. The button's enabled state is set in two places: a listener on the settings'
 * "EXPORT_ENABLED" property and updateComponents, which checks the canvas count. Whichever of them
 * runs last decides the state. updateComponents also switches the label between export and start
 * to match the output format. The editor offers itself only in slide mode, and only when the
 * output is not web.
 */
package com.t4l.slideshow.editor;

import com.t4l.Application;
import com.t4l.Tech4Learning;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.EditingPanel;
import com.t4l.editor.BasicEditor;
import com.t4l.i18n.LocalizedToolbarButton;
import com.t4l.ib.ImageBlender;
import com.t4l.slideshow.SlideSorter;
import com.t4l.slideshow.VisualCanvasSlideShowSettings;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;

import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JToolBar;

public class SlideShowExecuteEditor extends BasicEditor {
  
  SlideSorter slideSorter;

  /**
   * The button starts with the export key. updateComponents later replaces it with the export or
   * start key to match the current output format.
   */
  LocalizedToolbarButton goButton = new LocalizedToolbarButton( Tech4Learning.getIcon("slideshow/editor/resources/panelStart.png"), null, null, 5, false, false, Strings.getDefaultStrings(), "SlideShow.Export" );

  /**
   * Each press goes straight to the sorter, which does the work.
   */
  ActionListener executeListener = new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      slideSorter.doSlideShow();
    }
  };

  /**
   * Fires only for "EXPORT_ENABLED" changes, because the constructor registers it under that
   * property name. A later updateComponents call can override the state it sets.
   */
  PropertyChangeListener propertyListener = new PropertyChangeListener() {
    public void propertyChange(PropertyChangeEvent event) {
      goButton.setEnabled( slideSorter.getSlideShowSettings().isExportEnabled() );
    }
  };
  
  
  public SlideShowExecuteEditor(ApplicationFrame frame, EditingPanel ep, SlideSorter s) {
    super(frame);
    
    this.slideSorter = s;

    // In low-resolution mode the inherited panel uses a centered flow layout with no horizontal
    // gap and a 2-pixel vertical gap.
    if (Application.LOW_RESOLUTION_MODE) simplePanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0,2));

    JToolBar toolbar = new JToolBar();
    // The grid has one row of three cells, but only one button is added.
    toolbar.setLayout(new GridLayout(1,3,5,5));
    toolbar.setFloatable(false);
    toolbar.setBackground( ImageBlender.LIGHT_ORANGE );
    toolbar.add(goButton);
    
    MiscAWT.tintPanel( toolbar, ImageBlender.LIGHT_ORANGE );

    // The panel border is 20 pixels above and 5 below by default. In low-resolution mode both
    // become 0, so the panel takes less vertical space.
    int topGap = 20;
    int bottomGap = 5;
    if (Application.LOW_RESOLUTION_MODE) { topGap = 0; bottomGap = 0; }
    simplePanel.setBorder( BorderFactory.createEmptyBorder( topGap, 5, bottomGap, 5) );
    simplePanel.add( toolbar );

    goButton.addActionListener(executeListener);
    
    // Listening on the settings object ties this button to export-enabled changes made anywhere.
    s.getSlideShowSettings().addPropertyChangeListener("EXPORT_ENABLED", propertyListener );
  }


  
  /**
   * The mode is checked for null before equals is called. A null mode, any other mode, or web
   * output means the editor is not offered.
   */
  public boolean acceptsSelection() { 
    // web output has nothing to execute
    return appFrame.getMode() != null &&
           appFrame.getMode().equals( "MDI_APPLICATION_FRAME_SLIDE_MODE" ) &&
           slideSorter.getSlideShowSettings().getOutputFormat() != VisualCanvasSlideShowSettings.WEB_OUTPUT_FORMAT; 
  }


  
  public boolean acceptsObject(DocumentNode obj) { return true; }
  


  public void updateComponents() {
    // Only file and screen output change the label, and setKey is followed by updateLocale so the new
    // text shows. Any other value leaves the previous key in place.
    switch( slideSorter.getSlideShowSettings().getOutputFormat() ) {
      case VisualCanvasSlideShowSettings.FILE_OUTPUT_FORMAT:
        goButton.setKey( "SlideShow.Export" );
        goButton.updateLocale( Locale.getDefault() );
        break;

      case VisualCanvasSlideShowSettings.SCREEN_OUTPUT_FORMAT:
        goButton.setKey( "SlideShow.Start" );
        goButton.updateLocale( Locale.getDefault() );
        break;
    }
    
    // Runs after the label switch. With zero canvases the button is disabled whatever the output
    // format is. With one or more it is enabled.
    goButton.setEnabled( slideSorter.getCanvasCount() > 0 );
  }
  
	
}
