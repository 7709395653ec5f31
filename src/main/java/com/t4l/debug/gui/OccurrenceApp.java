/*
 * Desktop window that reads text logs, pulls out the stack lines listed under each AWT-EventQueue
 * thread entry, and merges them into an OccurrenceTree that counts shared stack prefixes. Picking
 * one file with the button lists every non-directory sibling accepted by txtFilter as a check box,
 * with the picked file ticked. Each change of a tick clears the tree and re-adds every checked
 * file. The File menu opens more independent windows.
 */
package com.t4l.debug.gui;

import com.t4l.io.SuffixFileFilter;

import java.awt.FileDialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;

public class OccurrenceApp extends JFrame {
    /**
     * Builds the first window on the event dispatch thread, as Swing components require.
     */
    public static void main(String[] args) {
        SwingUtilities.invokeLater(new Runnable() { 
            public void run() {
                OccurrenceApp app = new OccurrenceApp();
                app.pack();
                app.setVisible(true); 
            }
        });
    }

    OccurrenceTree tree = new OccurrenceTree();
    JScrollPane scrollPane = new JScrollPane(tree);
    JPanel fileList = new JPanel(new GridBagLayout());
    JButton addFile = new JButton("Add AWT Thread Dumps From Log");
    JMenu fileMenu = new JMenu("File");
    JMenuItem newWindowItem = new JMenuItem("New Window");
    
    public OccurrenceApp() {
        getContentPane().setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1;
        c.weighty = 0;
        c.insets = new Insets(5,5,5,5);
        // The layout is three rows in one column: the button, the check box list stretched across,
        // and the tree's scroll pane, which takes all spare height because only it has a nonzero
        // weighty.
        getContentPane().add(addFile, c);
        c.gridy++;
        c.fill = GridBagConstraints.HORIZONTAL;
        getContentPane().add(fileList, c);
        c.gridy++;
        c.weighty = 1.0;
        c.weightx = 1.0;
        c.fill = GridBagConstraints.BOTH;
        getContentPane().add(scrollPane, c);
        
        addFile.setToolTipText("Select a TXT file with an AWT thread dump.");
        addFile.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) { addFile(); }
        });
        
        JMenuBar menubar = new JMenuBar();
        setJMenuBar(menubar);
        menubar.add(fileMenu);
        fileMenu.add(newWindowItem);
        newWindowItem.addActionListener(new ActionListener()  {
            public void actionPerformed(ActionEvent e) {
                OccurrenceApp app = new OccurrenceApp();
                app.pack();
                app.setVisible(true);
            }
        });
    }
    
    private SuffixFileFilter txtFilter = new SuffixFileFilter("txt");
    public void addFile() {
        FileDialog dialog = new FileDialog(this);
        dialog.setFilenameFilter(txtFilter);
        dialog.setVisible(true);
        String fileName = dialog.getFile();
        // A cancelled dialog gives a null file name, and nothing changes.
        if(fileName == null) return;
        File file = new File(dialog.getDirectory() + dialog.getFile());
        
        // Old check boxes are thrown away, so the list only shows the folder of the latest pick.
        fileList.removeAll();
        File parent = file.getParentFile();
        File [] children = parent.listFiles((FileFilter)txtFilter);
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.anchor = GridBagConstraints.WEST;
        c.gridy = 0;
        for(int i=0;i<children.length;i++) {
            if(!children[i].isDirectory()) {
                // A box starts ticked only when its File equals the one picked in the dialog.
                JCheckBox box = new JCheckBox(children[i].getName(), children[i].equals(file));
                // The client property links each box back to its File for updateFileList.
                box.putClientProperty("file", children[i]);
                fileList.add(box, c);
                box.addActionListener(fileCheckBoxListener);
                c.gridy++;
            }
        }
        updateFileList();
        // Revalidating after the components are swapped lets the new check boxes get laid out and
        // drawn.
        getContentPane().invalidate();
        getContentPane().validate();
        getContentPane().repaint();
    }
    
    private ActionListener fileCheckBoxListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            updateFileList();
        }
    };
    
    /**
     * Rebuilds from scratch instead of adding or removing one file, because the tree keeps only
     * merged counts and has no way to subtract one file's stacks.
     */
    private void updateFileList() {
        clearTree();
        for(int i=0;i<fileList.getComponentCount();i++) {
            if(fileList.getComponent(i) instanceof JCheckBox) {
                JCheckBox box = (JCheckBox)fileList.getComponent(i);
                if(box.isSelected()) {
                    File file = (File)box.getClientProperty("file");
                    addFile(file);
                }
            }
        }
    }
    
    private void clearTree() {
        DefaultTreeModel model = (DefaultTreeModel)tree.getModel();
        DefaultMutableTreeNode root = (DefaultMutableTreeNode)model.getRoot();
        // Removes through the model, last child first, so indices stay valid and the view is
        // notified.
        for(int i=root.getChildCount()-1;i>=0;i--) {
            model.removeNodeFromParent((MutableTreeNode)root.getChildAt(i));
        }
    }
    
    private void addFile(File textFile) {
        Vector list = getEDT(textFile);
        for(int i=0;i<list.size();i++) {
            String [] lines = (String[])list.get(i);
            tree.add(lines);
        }
    }
    
    /**
     * Drops everything up to and including the first ']'; a line without one gives indexOf -1 and
     * comes back unchanged.
     */
    private static String stripTimeStamp(String s) {
        int i = s.indexOf(']');
        return s.substring(i+1);
    }
    
    /**
     * Returns a Vector of String arrays, one per AWT-EventQueue block, each holding that block's
     * lines that start with two tabs, in file order; a read error leaves whatever was collected
     * before it.
     */
    protected static Vector getEDT(File file) {
        Vector list = new Vector();
        BufferedReader in = null;
        try {
            in = new BufferedReader(new FileReader(file));
            String s = in.readLine();
            Vector edtStack = null;
            while(s != null) {
                s = stripTimeStamp(s);
                // A header line opens a block, the lines after it that start with two tabs belong
                // to it, and the first other line closes it. For example, "[x]\tThread:
                // AWT-EventQueue-0", "[x]\t\tat A.b" and "[x]\tThread: main" give one array
                // holding "\t\tat A.b".
                if(s.startsWith("\tThread: AWT-EventQueue")) {
                    edtStack = new Vector();
                } else if(edtStack != null) {
                    if(s.startsWith("\t\t")) {
                        edtStack.add(s);
                    } else {
                        list.add(edtStack.toArray(new String[edtStack.size()]));
                        edtStack = null;
                    }
                }
                s = in.readLine();
            }
            // Keeps a block that runs to the end of the file.
            if(edtStack != null) {
                list.add(edtStack.toArray(new String[edtStack.size()]));
            }
        } catch(IOException e) {
            e.printStackTrace();
        } finally {
            if(in != null) {
                try {
                    in.close();
                } catch(IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return list;
    }
}
