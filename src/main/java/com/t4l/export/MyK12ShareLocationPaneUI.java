/*
 * Builds the Swing layout for a pane that browses a K12Share account: a user header row, a
 * card-layout content area holding the location browser, an accessory information panel, and a
 * footer with settings and commit buttons. The constructor installs the browser UI and sidebar,
 * then on the event thread selects the sidebar's "online" location, making a new one if none
 * exists. Each change in the browser's location history starts an UpdateUserThread off the event
 * thread; it reads the current location's user and then, back on the event thread, fills or blanks
 * the user and information panels. installUI must create the footer before installGUI runs,
 * because installGUI adds that footer to the panel.
 */
package com.t4l.export;

import com.obberex.inspector.InspectorGridBagLayout;
import com.obberex.plaf.LocationBrowserUI;
import com.obberex.plaf.LocationPaneUI;
import com.obberex.plaf.TileLocationBrowserUI;
import com.obberex.swing.DecoratedPanel;
import com.obberex.swing.DialogFooter;
import com.obberex.swing.io.IOLocation;
import com.t4l.OSTricks;
import com.t4l.awt.MiscAWT;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.io.location.EmptyLocation;
import com.t4l.io.location.SidebarLocation;
import com.t4l.io.location.cloud.K12ShareConnection;
import com.t4l.io.location.cloud.K12ShareLocation;
import com.t4l.io.novel.LocalizedRenderer;
import com.t4l.io.novel.NovelSidebar;
import com.t4l.online.User;
import com.t4l.util.Strings;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Draws the GUI for MyK12ShareLocationPane, a shell in which MyK12ShareLocationBrowser is used
 * to display the user's "files" (folders and novels).
 */
public class MyK12ShareLocationPaneUI extends LocationPaneUI {

    /**
     * The card layout has a single card, the browser under the name "browser", so that card is the
     * one shown.
     */
    protected CardLayout contentLayout;
    protected JPanel contentPanel;
    /**
     * Null until installUI builds it; installGUI places it in the bottom row.
     */
    DialogFooter footer;

    /**
     * One row with the user's name on the left and the organization on the right. Both labels
     * start as a single space rather than empty text, so the row keeps a line's height before any
     * user is known.
     */
    public class UserPanel extends JPanel {

        JLabel nameLabel = new JLabel(" ");
        JLabel organizationLabel = new JLabel(" ");

        public UserPanel() {
            super(new GridBagLayout());
            InspectorGridBagLayout layout = new InspectorGridBagLayout(this);
            layout.addRow(nameLabel, null, false, organizationLabel);
        }
    }

    /**
     * Reads the user on the thread that runs it and hands every Swing change to the event thread.
     * Any exception while reading is logged and returns early, so the panels keep their previous
     * contents.
     */
    private class UpdateUserThread implements Runnable {

        public void run() {
            User user;
            try {
                IOLocation location = browser.getLocationHistory().getLocation();
                // Any location that is not a K12ShareLocation yields a null user, which blanks
                // both panels below.
                if(location instanceof K12ShareLocation) {
                    user = ((K12ShareLocation)location).getConnection().getUser();
                } else {
                    user = null;
                }
            } catch(Exception e) {
                ErrorManager.println(e);
                return;
            }
            // All label and field writes happen inside this Runnable, on the event thread.
            MiscAWT.runInEventDispatchThread(true, new Runnable() {

                public void run() {
                    if(user != null) {
                        userPanel.nameLabel.setText(user.getDisplayName());
                        userPanel.organizationLabel.setText(user.getOrganization().getName());
                        // goToHomePage reads this field to decide whether to add the auth key to
                        // the URL.
                        informationPanel.user = user;
                        informationPanel.homePageField.setText(user.getPublicURL());
                        // Moves the caret to the start so the beginning of a long URL is what the
                        // 30-column field shows.
                        informationPanel.homePageField.setCaretPosition(0);
                        informationPanel.publicKeyField.setText(user.getPublicKey());
                    } else {
                        // Resets to the same single-space text the labels start with, keeping the
                        // row's height.
                        userPanel.nameLabel.setText(" ");
                        userPanel.organizationLabel.setText(" ");
                        informationPanel.user = null;
                        informationPanel.homePageField.setText("");
                        informationPanel.publicKeyField.setText("");
                    }
                }
            }
        );
        }
    }

    private AbstractButton settingsButton = new JButton();
    NovelSidebar sidebar;
    K12ShareConnection connection;
    private UserPanel userPanel;
    private InformationPanel informationPanel;
    /**
     * Set by initializeConnection; the settings button passes it to sidebar.editLocation, so it is
     * null if the button is used before that Runnable has run.
     */
    private SidebarLocation k12ShareSidebarLoc;

    public MyK12ShareLocationPaneUI(MyK12ShareLocationPane locationPane) {
        super(locationPane);
        locationPane.putClientProperty("sidebarPreferenceKey", "save");
        browser.setUI(new MyK12ShareLocationBrowserUI(browser));
        sidebar = new NovelSidebar(locationPane);

        // Fires on every history change; reading the user is pushed off the event thread each
        // time.
        browser.getLocationHistory().addChangeListener(
            new ChangeListener() {

                public void stateChanged(ChangeEvent e) {
                    MiscAWT.runOffEventDispatchThread(false, new UpdateUserThread());
                }
            });

        // Deferred to the event thread; an IOException from initializeConnection is only printed.
        MiscAWT.runInEventDispatchThread(false,
            new Runnable() {

                public void run() {
                    try {
                        initializeConnection();
                    } catch(java.io.IOException e) {
                        e.printStackTrace();

                    }
                }
            }
        );
    }

    public void initializeConnection() throws IOException {
        k12ShareSidebarLoc = null;
        SidebarLocation[] locations = sidebar.getSidebarLocations();
        k12ShareSidebarLoc = getK12Location(Arrays.asList(locations));
        //Make sure we have a K12Share instance, and then select it
        sidebar.list.setSelectedValue(k12ShareSidebarLoc, true);
    }

    /**
     * Linear scan that returns the first location whose type is "online"; calling equals on the
     * literal handles a null type without throwing. For an empty list, or one holding only other
     * types, it returns a new SidebarLocation typed "online", which is not added to the given
     * list.
     */
    private static SidebarLocation getK12Location(List locations) {
        for(int i = 0; i < locations.size(); i++) {
            SidebarLocation loc = (SidebarLocation)locations.get(i);
            if("online".equals(loc.getType())) {
                return loc;
            }
        }
        SidebarLocation loc = new SidebarLocation();
        loc.setType("online");
        return loc;
    }

    @Override
    public void installUI(JComponent c) {
        settingsButton.setText(Strings.Get("MyK12SharePane.Settings"));
        commitButton.setText(Strings.Get("MyK12SharePane.OK"));

        // Edits whatever k12ShareSidebarLoc holds when the button is clicked, not when the
        // listener is attached.
        settingsButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                sidebar.editLocation(k12ShareSidebarLoc);
            }

        });
        // The settings button goes in the first component group and the commit button in the
        // second.
        footer = new DialogFooter(new JComponent[] { settingsButton }, new JComponent[] { commitButton }, false, commitButton);
        // Runs after footer is built, so the footer already exists by the time installGUI adds it.
        super.installUI(c);
    }

    @Override
    public void uninstallUI(JComponent c) {
        super.uninstallUI(c);
    }

    /**
     * Lays out four rows in column 1: user panel (row 0), browser content (row 1), information
     * accessory (row 2) and footer (row 3, starting at column 0). One GridBagConstraints object is
     * reused, so each field keeps its last value until reassigned: fill BOTH and weightx 1 carry
     * into the accessory and footer rows.
     */
    protected void installGUI(JComponent panel) {
        this.contentLayout = new CardLayout();
        this.contentPanel = new JPanel(contentLayout);

        GridBagConstraints c = new GridBagConstraints();
        panel.setLayout(new GridBagLayout());
        panel.setPreferredSize(new Dimension(540, 450));
        // Replaces the constraints created above, so the first instance is discarded.
        c = new GridBagConstraints();

        {
            c.gridx = 0;
            c.gridy = 0;
            c.weighty = 0;
            c.weightx = 1;
            c.anchor = GridBagConstraints.WEST;
            c.insets = new Insets(6, 10, 6, 10);
            userPanel = new UserPanel();
            // These repeat or override the values set above; the ones in force for the user panel
            // are gridx 1, weighty 0 and HORIZONTAL fill.
            c.weightx = 1;
            c.weighty = 0;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.gridx = 1;
            panel.add(userPanel, c);
        }

        // The VERTICAL fill set here is overridden by BOTH a few lines below before any component
        // is added.
        c.gridwidth = 1;
        c.fill = GridBagConstraints.VERTICAL;
        c.weightx = 1;
        c.weighty = 1;
        c.gridx = 1;
        // Moves from row 0 to row 1; weighty 1 lets this row take all extra height.
        c.gridy++;
        c.fill = GridBagConstraints.BOTH;
        c.insets = new Insets(0, 6, 0, 6);

        panel.add(contentPanel, c);

        informationPanel = new InformationPanel();

        JPanel accessoryPanel = new JPanel(new GridBagLayout());
        accessoryPanel.setBorder(new EmptyBorder(new Insets(5, 20, 5, 20)));

        c.gridx = 1;
        // Row 2 with weighty 0, so extra height still goes to the content row above.
        c.gridy++;
        c.weighty = 0;
        c.insets = new Insets(0, 0, 0, 0);
        panel.add(accessoryPanel, c);

        // Row 3; REMAINDER with gridx 0 lets the footer span from the first column to the end of
        // the row.
        c.gridy++;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.gridx = 0;
        c.insets = new Insets(10, 10, 10, 10);
        panel.add(footer, c);

        browser.setPreferredSize(new Dimension(320, 240));
        browser.setMinimumSize(new Dimension(300, 200));
        contentPanel.add(browser, "browser");

        LocationBrowserUI browserUI = browser.getUI();
        // Only a tile-based browser UI exposes a JList; its existing renderer is wrapped rather
        // than replaced.
        if(browserUI instanceof TileLocationBrowserUI) {
            JList list = ((TileLocationBrowserUI)browserUI).getList();
            list.setCellRenderer(new LocalizedRenderer(list.getCellRenderer()));
        }

        // The same constraints object is reused for the accessory panel's own GridBagLayout, so
        // gridwidth REMAINDER and weightx 1 carry over from the footer.
        c.gridx = 0;
        c.gridy = 0;
        c.fill = GridBagConstraints.BOTH;
        c.insets = new Insets(10, 10, 0, 10);
        accessoryPanel.add(this.informationPanel, c);
    }

    protected String getNewFolderName() {
        return null;
    }

    /**
     * Returns the default directory of this pane's LocationBrowser.
     *
     * @return an empty location.
     */
    public IOLocation getDefaultDirectory() {
        return new EmptyLocation();
    }

    /**
     * Shows the user's home page URL with a button that opens it, plus the public key; both fields
     * are read-only and are filled by UpdateUserThread.
     */
    public class InformationPanel extends DecoratedPanel {

        protected User user;

        private JLabel homePageLabel = new LocalizedLabel("MyK12SharePane.HomePageLabel");
        private JTextField homePageField = new JTextField(30);
        private JButton homePageButton = new LocalizedButton("MyK12SharePane.GoToHomePage");
        private JLabel publicKeyLabel = new LocalizedLabel("MyK12SharePane.PublicKeyLabel");
        private JTextField publicKeyField = new JTextField(10);

        public InformationPanel() {
            super(new GridBagLayout());
            setShadowAngle((float)(Math.PI / 2));//angle of the light on the shadow
            setShadowMaxBlend(0.08f);//the maximum RGB blend for the shadow gradient (inner value)
            setHighlightMaxBlend(0.08f);//the maximum RGB blend for the highlight gradient (inner value)
            setShadowStrokeCount(2);//the # of drawing strokes (and up to this many pixels in width) for the shadow
            setHighlightStrokeCount(2);//the # of drawing strokes (and up to this many pixels in width) for the highlight
            setCornerSize(4);
            // The alpha byte 0x33 makes the border about 20% opaque black.
            setBorderPaint(new Color(0x33000000, true));

            setBackground(DecoratedPanel.blendColors(UIManager.getColor("Panel.background"), Color.black, 0.05f));

            homePageField.setEditable(false);
            homePageButton.setOpaque(false);
            homePageButton.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    goToHomePage();
                }
            });
            publicKeyField.setEditable(false);
            // Gives the key field a 100-pixel minimum width at its preferred height, so
            // GridBagLayout can't shrink it to nothing.
            publicKeyField.setMinimumSize(new Dimension(100, publicKeyField.getPreferredSize().height));

            InspectorGridBagLayout layout = new InspectorGridBagLayout(this);
            layout.addRow(homePageLabel, homePageField, true, homePageButton);
            layout.addRow(publicKeyLabel, publicKeyField, false);
        }

        /**
         * Does nothing when the field is empty. Otherwise, when a user is set, the URL is passed
         * through addAuthKey before being opened with OSTricks.openURL.
         */
        private void goToHomePage() {
            if(homePageField.getText().length() > 0) {
                String url = homePageField.getText();
                if(informationPanel.user != null) {
                    url = MyK12ShareLocationBrowserUI.addAuthKey(informationPanel.user, url);
                }
                OSTricks.openURL(url);
            }
        }
    }
}
