/*
 * Lets the user choose between web, video file and screen output for the slide show, using three
 * buttons in one ButtonGroup. A click writes the chosen format into the sorter's slide show
 * settings. updateComponents reads the format back and marks the matching button as selected, so
 * the settings are the single source of truth. The constructor registers this editor on the
 * frame's content pane under OUTPUT_FORMAT_EDITOR_KEY, so code holding the frame can find it. It
 * also lays out a bold label in the left column, the buttons in the right column, and a separator
 * on a second row. On Windows the buttons sit in a tinted, non-floatable toolbar. On other
 * platforms they sit in a plain panel, with borders turned off and shadowed rollover and pressed
 * icons.
 */
package com.t4l.slideshow.editor;

import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.ShadowIcon;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.EditingPanel;
import com.t4l.editor.BasicEditor;
import com.t4l.editor.Editor;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedToolbarButton;
import com.t4l.ib.ImageBlender;
import com.t4l.slideshow.SlideSorter;
import com.t4l.slideshow.VisualCanvasSlideShowSettings;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JToolBar;
import javax.swing.border.EmptyBorder;

public class SlideShowOutputFormatEditor extends BasicEditor {

  /**
   * Client-property key under which the constructor stores this editor on the frame's content
   * pane.
   */
  public static final String OUTPUT_FORMAT_EDITOR_KEY = "com.t4l.slideshow.output_format_editor";
  
  SlideSorter sorter;
  
  LocalizedToolbarButton webButton = new LocalizedToolbarButton( Tech4Learning.getIcon("slideshow/editor/resources/panelShareHTML.png"),
                                                                 null,
                                                                 null,
                                                                 5,
                                                                 false,
                                                                 true,
                                                                 Strings.getDefaultStrings(),
                                                                 "SlideShow.Web");

  LocalizedToolbarButton fileButton = new LocalizedToolbarButton( Tech4Learning.getIcon("slideshow/editor/resources/panelShareVideo.png"),
                                                                  null,                                                               
                                                                  null,                                                               
                                                                  5,                                               
                                                                  false,                                                              
                                                                  true,                                                               
                                                                  Strings.getDefaultStrings(),                                        
                                                                  "SlideShow.File");       
 
  LocalizedToolbarButton screenButton = new LocalizedToolbarButton( Tech4Learning.getIcon("slideshow/editor/resources/toolbarShow.png"),
                                                                    null,                                                               
                                                                    null,                                                               
                                                                    5,                                               
                                                                    false,                                                              
                                                                    true,                                                               
                                                                    Strings.getDefaultStrings(),                                        
                                                                    "SlideShow.Screen");                                                
    
  /**
   * A ButtonGroup allows at most one of its buttons to be selected at a time.
   */
  ButtonGroup buttons = new ButtonGroup();                      
                  
  // output formats: 0 = web, 1 = video file, 2 = screen
  ActionListener outputFormatListener = new ActionListener() {
    // The source is matched by reference against the three buttons, and any other source is
    // ignored. For example, clicking fileButton stores FILE_OUTPUT_FORMAT in the settings.
    public void actionPerformed(ActionEvent e) {
      if (e.getSource() == webButton) {
        sorter.getSlideShowSettings().setOutputFormat( VisualCanvasSlideShowSettings.WEB_OUTPUT_FORMAT );
      } else if (e.getSource() == fileButton) {
        sorter.getSlideShowSettings().setOutputFormat( VisualCanvasSlideShowSettings.FILE_OUTPUT_FORMAT );
      } else if (e.getSource() == screenButton) {
        sorter.getSlideShowSettings().setOutputFormat( VisualCanvasSlideShowSettings.SCREEN_OUTPUT_FORMAT );
      }
    }
  };
  


  public SlideShowOutputFormatEditor(ApplicationFrame frame, EditingPanel ep, SlideSorter s) {
    super(frame);
    this.sorter = s;
    
    ((JComponent) frame.getContentPane()).putClientProperty( OUTPUT_FORMAT_EDITOR_KEY, this );
    
    // The layout is two columns. Row 0 holds the label and the buttons, and row 1 holds a
    // separator spanning both columns.
    simplePanel.setLayout( new GridBagLayout() );
    
    GridBagConstraints gbc = new GridBagConstraints();
    
    LocalizedLabel methodLabel = new LocalizedLabel( Strings.getDefaultStrings(), "SlideShow.Method" );
    methodLabel.setFont( Editor.defaultFont.deriveFont( Font.BOLD ) );
    
    // The label goes in cell (0,0), anchored to the start of the line, with weight 1 for extra
    // horizontal space.
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.weightx = 1.0;
    gbc.anchor = GridBagConstraints.LINE_START;
    simplePanel.add( methodLabel, gbc );  
    
    // Grouping the buttons keeps their selection exclusive, and one shared listener handles all
    // three.
    buttons.add(webButton);
    buttons.add(fileButton);
    buttons.add(screenButton);
    
    webButton.addActionListener( outputFormatListener );
    fileButton.addActionListener( outputFormatListener );
    screenButton.addActionListener( outputFormatListener );
    
    // On both platforms the web button is set non-opaque with an empty border.
    webButton.setOpaque( false );
    webButton.setBorder( new EmptyBorder( 0, 0, 0, 0 ) );
    
    JPanel toolbarPanel = new JPanel();
    
    // On Windows the buttons go into a one-cell panel that holds a toolbar. From left to right
    // they are screen, file, then web, which is not the order of the format constants.
    if ( OSTricks.usingWindows ) {
      toolbarPanel.setLayout( new GridLayout(1, 1, 5, 5) );
      
      JToolBar toolbar = new JToolBar();
      toolbar.setLayout(new GridLayout(1,3,5,5));
      toolbar.setFloatable(false);
      toolbar.setBackground( ImageBlender.LIGHT_ORANGE );
      
      toolbar.add(screenButton);
      toolbar.add(fileButton);
      toolbar.add(webButton);
      
      MiscAWT.tintPanel( toolbar, ImageBlender.LIGHT_ORANGE );

      toolbarPanel.add(toolbar);
      
    } else {
      // On other platforms the buttons go directly into a one-row, three-column grid in the same
      // screen, file, web order.
      toolbarPanel.setLayout( new GridLayout(1, 3, 5, 5) );
      
      toolbarPanel.add(screenButton);
      toolbarPanel.add(fileButton);
      toolbarPanel.add(webButton);
      
      webButton.setBorderPainted( false );
      screenButton.setBorderPainted( false );
      fileButton.setBorderPainted( false );

      // Each rollover and pressed icon is a ShadowIcon built from the button's current icon, using
      // 0.4 for rollover and 0.6 for pressed.
      webButton.setRolloverIcon( new ShadowIcon(webButton.getIcon(), 0.4f) );
      webButton.setPressedIcon( new ShadowIcon(webButton.getIcon(), 0.6f) );

      screenButton.setRolloverIcon( new ShadowIcon(screenButton.getIcon(), 0.4f) );
      screenButton.setPressedIcon( new ShadowIcon(screenButton.getIcon(), 0.6f) );

      fileButton.setRolloverIcon( new ShadowIcon(fileButton.getIcon(), 0.4f) );
      fileButton.setPressedIcon( new ShadowIcon(fileButton.getIcon(), 0.6f) );
    }
    
    // The buttons take cell (1,0) with weight 2.0 against the label's 1.0. Extra width is shared
    // in proportion to the weights, so the buttons get two thirds of it and the label one third.
    gbc.gridx = 1;
    gbc.gridy = 0;
    gbc.weightx = 2.0;
    gbc.anchor = GridBagConstraints.CENTER;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.insets = normalInsets;
    simplePanel.add( toolbarPanel, gbc );
    
    // The separator's background is set to the panel's background colour.
    JSeparator separator = new JSeparator();
    separator.setBackground( simplePanel.getBackground());

    // The same constraints object is reused, so every field set earlier carries over unless it is
    // reset here. weightx goes back to 0, and REMAINDER makes the separator span the rest of row
    // 1.
    gbc.gridx = 0;
    gbc.gridy = 1;
    gbc.weightx = 0;
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    gbc.anchor = GridBagConstraints.CENTER;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.insets = normalInsets;
    simplePanel.add( separator, gbc );
  }

  
  
  /**
   * Unlike the execute editor, this one is offered in slide mode whatever the output format is, so
   * web output can still be changed.
   */
  public boolean acceptsSelection() { 
    return appFrame.getMode() != null &&
           appFrame.getMode().equals( "MDI_APPLICATION_FRAME_SLIDE_MODE" );
  }

  
  public boolean acceptsObject(DocumentNode obj) { return true; }
  


  /**
   * All three buttons are set unselected first. Then only the one whose constant equals the stored
   * format is set selected. If the value matches none of the three, no button is set selected
   * here.
   */
  public void updateComponents() {
    webButton.setSelected( false );
    fileButton.setSelected( false );
    screenButton.setSelected( false );
  
    if ( sorter.getSlideShowSettings().getOutputFormat() == VisualCanvasSlideShowSettings.WEB_OUTPUT_FORMAT ) {
      webButton.setSelected( true );
    } else if ( sorter.getSlideShowSettings().getOutputFormat() == VisualCanvasSlideShowSettings.FILE_OUTPUT_FORMAT ) {
      fileButton.setSelected( true );
    } else if ( sorter.getSlideShowSettings().getOutputFormat() == VisualCanvasSlideShowSettings.SCREEN_OUTPUT_FORMAT ) {
      screenButton.setSelected( true );
    }
  }
  
}
