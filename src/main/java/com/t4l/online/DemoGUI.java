/*
 * A Swing test window for the K12Share client: a three-column grid of buttons sits beside a
 * scrolling text area, and each wired button calls one K12Share method and prints the result
 * there. Most buttons go through invokeShareOnlineMethod, which looks the method up by name and
 * parameter classes via reflection, invokes it on the shared instance and formats the result with
 * showText; a few listeners call the instance directly. main builds the window and then the
 * K12Share instance, both on the event thread. The shared state lives in static fields; userType
 * stays null until the login button succeeds, and later listeners pass it on. The parse helpers
 * read map keys made of a two-character level prefix, a delimiter, a name, a delimiter and a
 * three-character suffix.
 */
package com.t4l.online;

import com.t4l.Application;
import com.t4l.dshields.StringUtils;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.SuffixFileFilter;
import com.t4l.prefs.PreferenceManager;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * The DemoGUI class enables testing of the ShareOnline REST API.<br><br>
 * <b>Important Notes</b>: <br>
 * 1) The "login and whoAmI" button should usually be invoked first.
 *    Once it successfully executes, the remaining Buttons 
 *    may be clicked in any order.<br>
 * 2) Method execution occurs as follows:<br>
 *    &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;1. Java Reflection is used to look up the ShareOnline method 
 *           from the method name and parameter classes.<br>
 *    &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;2. The found method is invoked on the ShareOnline instance.<br> 
 *    &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;3. The return value is converted to a String and displayed 
 *           in the DemoGUI text area.<br> 
 */
public class DemoGUI {

	// Class level instantiation assuming just one user
	private static final String username = "demo.user@mail.example";
	/**
	 * Together with username and orgId, handed unchanged to the K12Share constructor in
	 * createShareOnlineInstance, so the single shared instance works with this one set of
	 * credentials.
	 */
	private static final String password = "PASSWORD_PLACEHOLDER";
	private static final String orgId = "1";
	
	/**
	 * Null until createAndDisplayGUI finishes; then used as the parent window for the selection
	 * and file dialogs.
	 */
	private static JFrame windowFrame = null;
	private static JTextArea textArea = null;
	/**
	 * Assigned only in createShareOnlineInstance; it stays null if construction throws, because
	 * that Throwable is only printed.
	 */
	static private K12Share shareOnline = null;
	private static User userInfo = null;
	/**
	 * Copied from User.getType() by the login listener and passed as the "type" value in
	 * changeFolder and to the Project constructors, so it is null before a successful login.
	 */
	private static String userType = null;
	private static String rawResponse = null;
	
	/**
	 * The last map returned through invokeShareOnlineMethod with convertToMap set; the parse
	 * helpers print it to the console.
	 */
	private static LinkedHashMap retVals = null;
	private static final int PREFIX_LENGTH = 2;
	private static final int DELIMITER_LENGTH = 1;
	private static final int MIN_KEY_NAME_LEN = 1;
	private static final int SUFFIX_LENGTH = 3;
	/**
	 * The shortest key whose name part is non-empty: 2 + 1 + 1 + 1 + 3 = 8 characters.
	 */
	private static final int MIN_KEY_LENGTH = PREFIX_LENGTH + DELIMITER_LENGTH
			+ MIN_KEY_NAME_LEN + DELIMITER_LENGTH + SUFFIX_LENGTH;

	
	/**
	 * Invokes the specified method from the specified class.  The class must be a method
	 * in the ShareOnline class.  
	 * @param methodName The name of the method to find and invoke using Java Reflection.
	 * @param params The parameters to pass to the found method 
	 * @param paramsClasses The parameter classes to pass to the found and invoked method.  
	 * @param convertToMap A boolean indicating whether to convert the results object to a map
	 *                     and, if so, append that mapped value to the JTextArea. A false value
	 *                     results in a direct conversion of the results value to a string.<br>
	 * @param appendToTextArea a boolean indicating whether to clear the Text Area and then
	 *                         write the output from the method call OR whether the output should 
	 *                         simply be appended to the Text Area.<br>
     */
	protected static void invokeShareOnlineMethod(String methodName, 
			                          Object[] params,
			                          Class[] paramsClasses,
			                          boolean convertToMap,
			                          boolean appendToTextArea) {
	    // Rejected before any text is shown or any parameter is rewritten.
	    if ((null == methodName) || (1 > methodName.length())) {
	    	throw new IllegalArgumentException("In the DemoGUI.invokeShareOnlineMethod(), " +
    		 "the input argument \"methodName\" is null or an empty string");
	    }
	    StackTraceElement trElem = null;
	    LinkedHashMap paramsMap = null;
		// With convertToMap, params must hold an even number of key, value elements; for example
		// {"catId","7","fileId","9"} becomes a two-entry map, and the call is made with {map,
		// true}.
		if (convertToMap && (params.length > 0)) { 
			paramsMap = new LinkedHashMap();
			for (int i=0; i<params.length; i=i+2) {
				paramsMap.put(params[i],params[i+1]);
			}
			params = new Object[] {paramsMap, true};
		} else if (convertToMap) {
			params = new Object[] {true};
		}
		String msg = new StringBuffer(
		   "HTTP POST to ShareOnline.").append(methodName).append("() initiated...\n\n").toString();
		// Announces the call first, replacing or extending the text area, so the result is later
		// appended beneath this line.
		showText(msg,appendToTextArea);
		Class classRef = null;
		Method methodRef = null;
		Object retObj = null;
		// This local shadows the static field of the same name; the static is updated explicitly
		// once a map result arrives.
		LinkedHashMap retVals = null;
		String result = null;
		try {
			classRef = K12Share.class;
			// getMethod matches only public methods whose declared parameter types equal
			// paramsClasses exactly, so a boolean parameter needs Boolean.TYPE, and a supertype
			// parameter is not matched by a subclass class.
			methodRef = classRef.getMethod(methodName, paramsClasses);
			if (null == methodRef) {
				// Element 1 is normally this method's own frame, which getClassMethodLine uses to
				// prefix the message with its location.
				trElem = Thread.currentThread().getStackTrace()[1];
				msg = new StringBuffer(
				 StringUtils.getClassMethodLine(DemoGUI.class,trElem))
				 .append("the methodRef returned from classRef.getMethod() is null").toString();
				System.out.println(msg);
				throw new RuntimeException(msg);
			}
			// Primitive parameters are unboxed from the wrapper objects; any exception thrown
			// inside the K12Share method, such as an IOException, arrives wrapped in
			// InvocationTargetException.
			retObj = methodRef.invoke(shareOnline,params);
			if (null == retObj) {
				trElem = Thread.currentThread().getStackTrace()[1];
				msg = StringUtils.breakIntoLines(new StringBuffer(
				  StringUtils.getClassMethodLine(DemoGUI.class,trElem))
				 .append("null return value from method call ")
				 .append("to ShareOnline.").append(methodName).append("()").toString());
				System.out.println(msg);
				// Appended directly rather than through showText, so no blank-line separator is
				// inserted before it.
				textArea.append(msg);
				return;
			} else {
				System.out.println(new StringBuffer(
				  "In DemoGUIactionListener.actionPerformed()...\n   the value of retObj.toString(): \n")
				  .append(retObj.toString()).append("\n").toString());
			} 
		} catch (ExceptionInInitializerError er) {
			// ExceptionInInitializerError extends LinkageError, so it has to be caught first; the
			// reverse order would make this clause unreachable and fail to compile.
			System.out.println(er.getMessage());
			er.printStackTrace();
		} catch (LinkageError er) {
			System.out.println(er.getMessage());
			er.printStackTrace();
		} catch (NoSuchMethodException ex) {
			System.out.println(ex.getMessage());
			ex.printStackTrace();
		} catch (InvocationTargetException ex) {
			System.out.println(ex.getMessage());
			ex.printStackTrace();
		} catch (IllegalAccessException ex) {
			System.out.println(ex.getMessage());
			ex.printStackTrace();
		} catch (Exception ex) {
			System.out.println(ex.getMessage());
			ex.printStackTrace();
		}
		// Every exception above is only printed to the console, so a failed call is reported in
		// the text area here and goes no further.
		if (null == retObj) {
			showText(new StringBuffer("Call to ShareOnline.").append(methodName)
			  .append("() failed; see the console for details").toString(), true);
			return;
		}
		if (convertToMap) {
		    // The cast assumes a map-style method returns a LinkedHashMap; a ClassCastException
		    // here is not caught by the handlers above.
		    retVals = (LinkedHashMap) retObj; 
			DemoGUI.retVals = retVals;
			result = shareOnline.getLinkedHashMapValues(retVals);
			showText(result, true);
		} else {
			// showText chooses between plain, array and reflective field formatting based on the
			// object's runtime type.
			showText(retObj, true);
		}

	}

	/**
	 * Strings are shown as they are; an array shows its own toString line and then each element on
	 * its own line, indented by three spaces; any other object is listed field by field with
	 * reflectionToString. Appended text is preceded by two newlines, while otherwise the area is
	 * replaced.
	 */
	private static void showText(Object object, boolean appendToTextArea) {
		String msg = "";
		if (object instanceof String) {
			msg = (String) object;
		} else if (object instanceof Object[]) {
			StringBuilder msgBuilder = new StringBuilder();
			msgBuilder.append(object.toString());
			msgBuilder.append('\n');
			for (int i=0; i< ((Object[])object).length; i++ ) {
				msgBuilder.append("   ");
				msgBuilder.append(((Object[])object)[i]);
				msgBuilder.append('\n');
			}
			msg = msgBuilder.toString();
		} else {
			msg = ToStringBuilder.reflectionToString(object, ToStringStyle.MULTI_LINE_STYLE);
		}
		if (appendToTextArea) {
			textArea.append(new StringBuffer("\n\n").append(msg).toString());
		} else {
			textArea.setText(msg);
		}
	}

	/**
	 * Shows a question dialog offering arChoices, parented on windowFrame; the selection is cast
	 * to String, so the choices must be Strings. Returns the trimmed choice, or null on cancel or
	 * an empty choice.
	 */
	private static String postUserSelectionDialog(String dlogTitle,
			String dlogMessage, Object[] arChoices) {
		String s = (String) JOptionPane.showInputDialog(windowFrame,
				dlogMessage, dlogTitle, JOptionPane.QUESTION_MESSAGE, null,
				arChoices, "");
		if ((s != null) && (s.length() > 0)) {
			return s.trim();
		}
		return null;
	}
	
	/**
	 * Compares only the name part of the key, so entry keys must be Strings; keys shorter than
	 * MIN_KEY_LENGTH have the name "" and match only an empty target.
	 */
	private static boolean entryNameMatches(String targetStr, Map.Entry entry) {
		if (targetStr.equals(getKeyName((String)entry.getKey()))) return true;
		else return false;
	}
	
	private static String getRecursionLevel(String key) {
		if (null == key) {
			throw new IllegalArgumentException("key argument is null");
		}
		// The first two characters of the key; a key shorter than PREFIX_LENGTH makes substring
		// throw StringIndexOutOfBoundsException.
		return key.substring(0,PREFIX_LENGTH);
	}

	/**
	 * Never returns null: short keys give "", and every result is echoed to the console.
	 */
	private static String getKeyName(String key) {
		int idx = 0;
		String retVal = "";
		if (null == key) {
			throw new IllegalArgumentException("key argument is null");
		}
		int len = key.length();
		if (MIN_KEY_LENGTH > len) {
			retVal = "";
		} 
		else {
			// strip the recursion level prefix and the type suffix
			idx=PREFIX_LENGTH+DELIMITER_LENGTH;
			// For an 11-character key, idx is 3 and the end is 11 - 4 = 7, so the name is
			// characters 3 to 6, four characters long.
			retVal = key.substring(idx,len-(SUFFIX_LENGTH+DELIMITER_LENGTH));
		} 
		System.out.println(new StringBuffer(
		    "In getKeyName, return value is: \"").append(retVal).append("\"").toString());
		return retVal;
	}

	// uses iterator i to obtain all the entries in a category despite those entries being arranged by an alternating
	//    pair of map entries with the raw response
	private static Map.Entry[] getEntriesInCategory(
			Iterator i, 
			Iterator i2,
			String CategoryKey,
			ArrayList elementKeys) {
		// Called just after i has returned a Category entry, with i2 one entry ahead; both
		// iterators advance together, so the caller resumes after the examined entries. At most
		// elementKeys.size() entries are examined, counting every entry looked at rather than
		// matches, and the loop also stops once the entry after the current one has a different
		// level prefix. Matching entries fill the array in order, and unfilled slots stay null.
		// Running out of entries mid-category makes next() throw NoSuchElementException.
		String recursionLevelStr = null;
		String nextRecursionLevel = null;
		String key = null;
		String key2 = null;
		int idx = 0;
		int ctr = 0;
		Map.Entry entry = null;
		Map.Entry entry2 = null;
		Map.Entry[] mapEntries = new Map.Entry[elementKeys.size()];
		// The first loop pass uses these entries as they are; only later passes advance the
		// iterators, which is why idx is tested before it is incremented.
		entry = (Map.Entry) i.next();
		entry2 = (Map.Entry) i2.next();
		key = (String) entry.getKey();
		key2 = (String) entry2.getKey();
		// stop when i2 reaches another recursion level or all element keys have been checked
		recursionLevelStr = getRecursionLevel(key);
		nextRecursionLevel = recursionLevelStr;
		// recursionLevelStr is fixed by the first examined key, and nextRecursionLevel is the
		// level of the key that i2 holds.
		while ((idx<elementKeys.size()) && recursionLevelStr.equals(nextRecursionLevel)) {
			if (0 < idx++) {
				entry = (Map.Entry) i.next();
				key = (String) entry.getKey();
				entry2 = (Map.Entry) i2.next();
				key2 = (String) entry2.getKey();
			} 
			// note: getKeyName strips off the recursion level prefix
			//       and the type suffix
			if (elementKeys.contains(getKeyName(key))) {
				mapEntries[ctr++]=entry;
			}
			nextRecursionLevel = getRecursionLevel(key2);
		}
		return mapEntries;
	}

	private static String[][] parseResponseForFolders(LinkedHashMap lHashMap) {
		int arrayCtr = 0;
		Iterator i = null;
		Iterator i2 = null;
		Map.Entry entry = null;
		Map.Entry entry2 = null;
		Map.Entry[] categoryEntries = null;
		String key = null; 
		String keyName = null;
		Set set = null;
		Set set2 = null;
		if (null == lHashMap) {
			throw new IllegalArgumentException("The lHashMap argument is null");
		}
		// Two rows per map entry, each row being {keyName, value}; rows that are never filled stay
		// null, and callers must stop at the first null row.
		String[][] arStr = new String[(lHashMap.size()*2)][2];
		String CategoryKey = "Category";
		String CatNameKey = "name";
		String CatIDkey = "id";
		String ParentIDkey = "parentId";
		// parentId is gathered by getEntriesInCategory, but only name and id entries are written
		// to arStr.
		String[] catElements = { CatNameKey, CatIDkey, ParentIDkey };
		ArrayList elementKeys = new ArrayList(Arrays.asList(catElements));
		System.out.println("\nIn DemoGUI.parseResponseForFolders()...");
		StringUtils.printStringHashMapToConsole(DemoGUI.retVals);
		set = lHashMap.entrySet();
		set2 = lHashMap.entrySet();
		i = set.iterator();
		i2 = set2.iterator();
		// keep i2 one entry ahead of i
		arrayCtr = 0;
		// Advancing i2 once keeps the pair (entry, entry2) adjacent; an empty map is rejected
		// here.
		if (i2.hasNext()) {
			i2.next();
		} else {
			throw new IllegalArgumentException("Not enough entries in the lHashMap argument");
		}
		// The loop ends when i2 runs out, so the final map entry is never examined as a Category
		// key.
		while (i2.hasNext() && i.hasNext()) {
			entry = (Map.Entry) i.next();
			entry2 = (Map.Entry) i2.next();
			if (entryNameMatches(CategoryKey, entry)) {
				System.out.println("\nIn parseResponseForFolders()...in the while() loop...before call to getEntriesInCategory()...");
				System.out.println(new StringBuffer("entry: \"").append(entry).append("\"").toString());
				// This consumes entries from both iterators, so the outer scan continues after the
				// category's fields rather than rescanning them.
				categoryEntries = getEntriesInCategory(i,i2,CategoryKey,elementKeys);
				for (int j = 0; (j < categoryEntries.length) && (null != categoryEntries) && (null != categoryEntries[j]); j++) {
					key = (String) categoryEntries[j].getKey();
					keyName = getKeyName(key);
					if (null == keyName) {
						break;
					} else if (keyName.equals(CatNameKey)) {
						arStr[arrayCtr][0] = keyName;
						// Values are cast to String, so the map must hold String values for these
						// fields.
						arStr[arrayCtr][1] = (String) categoryEntries[j].getValue();
						arrayCtr++;
					} else if (keyName.equals(CatIDkey)) {
						arStr[arrayCtr][0] = keyName;
						arStr[arrayCtr][1] = (String) categoryEntries[j].getValue();
						arrayCtr++;
					}
				}
			}
		}
		return arStr;
	}

	/**
	 * Returns the trimmed value of the first entry whose name part is "id", in map order, or null
	 * when none exists; a null map throws NullPointerException at entrySet.
	 */
	private static String parseResponseForFileId(LinkedHashMap lHashMap) {
		int arrayCtr = 0;
		Iterator i = null;
		Map.Entry entry = null;
		Set set = null;
		String CatIDkey = "id";
		System.out.println("\nIn DemoGUI.parseResponseForFolders()...");
		StringUtils.printStringHashMapToConsole(DemoGUI.retVals);
		set = lHashMap.entrySet();
		i = set.iterator();
		arrayCtr = 0;
		
		while (i.hasNext()) {
			entry = (Map.Entry) i.next();
			if (entryNameMatches(CatIDkey, entry)) {
					return ((String)entry.getValue()).trim();
			}
		}
		return null;
	}

	
	
	/*
         * Returns a file filter which filters on the supported file extensions.
         *
         * Note: This function only filters on a file's extension.  It does not 
         * attempt to parse a file that, although it has a supported extension, is 
         * not actually formatted correctly or is corrupted in some way.
         */
	public static FilenameFilter getSupportedFilenameFilter() {
            FilenameFilter filter = null;
            filter = new SuffixFileFilter(new String[]{

					"css",
					"gif",
					"htm",
					"html",
					"jpg",
					"jpeg",
					"js",
					"map",
					"pdf",
					"png",
					"swf",
					"txt" });
			return filter;
	}
	
	/**
	 * <b>addButton</b>
	 * Adds a button to the specified container with the specified text as the button's text&nbsp;<b>
	 * as well as</b>&nbsp;the specified ActionListener.<br>
	 * 
	 * @param pane the Container to add the button to.
	 * @param buttonTitle the text to display on the button.
	 * @param listener the ActionListener to be added to the button.
	 */
	private static void addButton(Container pane, String buttonTitle, ActionListener listener) {
		// Delegates creation and sizing to the two-argument overload, then wires the listener.
		JButton button = addButton(pane,buttonTitle);
		button.addActionListener(listener);
	}
      
	/**
	 * <b>addButton</b>
	 * Adds a button to the specified container with the specified text as the button's text.<br>
	 * 
	 * @param pane The Container to add the button to.
	 * @param buttonTitle The text to display on the button.
	 */
	private static JButton addButton(Container pane, String buttonTitle) {
		JButton button = new JButton(buttonTitle);
		// Setting all four sizes to 160 by 44 gives every button the same preferred size;
		// GridLayout uses the largest preferred size for its cells when the frame is packed.
		Dimension size = new Dimension(160,44);
		button.setSize(size);
		button.setMinimumSize(size);
		button.setMaximumSize(size);
		button.setPreferredSize(size);
		pane.add(button);
		return button;
	}
      
	/**
	 * <b>addButtonsToPanel</b>
	 * Adds the ShareOnline method buttons to the specified Container.<br>
	 * 
	 * @param parent The Container to add the method buttons to.<br>
	 */
    private static void addButtonsToPanel(Container parent) {
    	// Zero rows with three columns lets the grid grow by rows, so the call order below fixes
    	// button positions left to right, top to bottom.
    	parent.setLayout(new GridLayout(0,3));
    	addButton(parent,"login and whoAmI", new LoginActionListener());
    	// An empty params array with convertToMap false yields an empty class array, which selects
    	// the no-argument overload.
    	addButton(parent,"testConnection", new DemoGUIactionListener("testConnection", new Object[0],false));
    	addButton(parent,"logout", new DemoGUIactionListener("logout", new Object[0],false));
    	addButton(parent,"getLanguages", new DemoGUIactionListener("getLanguages", new Object[0],false));
    	addButton(parent,"getGradeLevels", new DemoGUIactionListener("getGradeLevels", new Object[0],false)); 
    	addButton(parent,"getSubjects", new DemoGUIactionListener("getSubjects", new Object[0],false));
    	// Explicit classes are needed here: Boolean.FALSE has the runtime class Boolean.class,
    	// which would not match a primitive boolean parameter, whereas Boolean.TYPE does.
    	addButton(parent,"createProject", new DemoGUIactionListener("createProjectEntry", new Object[] {"Project From DemoGUI",new Language("1","1","en"),"share.swf",Boolean.FALSE},new Class[] {String.class,Language.class,String.class,Boolean.TYPE},false));
    	addButton(parent,"listCategories", new DemoGUIactionListener("listCategories", new Object[0],false));
   		// A null argument has no runtime class, so mapObjectsToClasses could not derive
   		// Category.class; it must be given explicitly.
   		addButton(parent,"listDirectory", new DemoGUIactionListener("listDirectory", new Object[] {null},new Class[] {Category.class},false));
   		addButton(parent,"listDirectory(Sub)", new DemoGUIactionListener("listDirectory", new Object[] {new Category("15","1","This_New_Folder","User","")},new Class[] {Category.class},false));
    	addButton(parent,"createCategory", new CreateCategoryListener());
   		addButton(parent,"deleteCategory", new DeleteCategoryListener());
		addButton(parent,"uploadProject", new UploadProjectListener());
    	addButton(parent,"downloadProject");
    	addButton(parent,"downloadAsZIP");
    	addButton(parent,"copyProject");
    	addButton(parent,"listAllProjects",new DemoGUIactionListener("listAllProjects", new Object[] {},false));
		addButton(parent,"deleteProject", new DeleteProjectListener());
		addButton(parent,"openProject", new OpenProjectListener());
    	// Integer.TYPE selects int parameters; the boxed Integer values are unboxed by
    	// Method.invoke.
    	addButton(parent,"listRecentProjects",new DemoGUIactionListener("listRecentProjects", new Object[] {new Integer(30),new Integer(20)}, new Class[] {Integer.TYPE,Integer.TYPE},false));
    	addButton(parent,"renameProject");
    	addButton(parent,"renameFolder");
   		addButton(parent,"listActivities",new DemoGUIactionListener("listActivities", new Object[] {new Integer(20),"2010-01-01","startDate"},new Class[] {Integer.TYPE,String.class,String.class},false));
    	addButton(parent,"getPreview");
    	addButton(parent,"getProjectComments");
    	addButton(parent,"");
   		addButton(parent,"getAccountStorage",new DemoGUIactionListener("getAccountStorage", new Object[] {},false));
    	addButton(parent,"changeFolder", new ChangeFolderActionListener());
    	addButton(parent,"clearDemoTextArea", new ClearTextAreaListener());
    }
    
    /**
	 * <b>addTextAreaToScrollPanel</b>
	 * Adds a scrollable text area to the specified Container.<br>
	 * 
	 * @param parent The Container panel to add the Text Area to.<br>
	 */
    private static void addTextAreaToScrollPanel(Container parent) {
        // Assigns the static field that showText and every listener write to, with 36 rows and 46
        // columns.
        textArea = new JTextArea(36,46);
        JScrollPane scrollPane = new JScrollPane(textArea); 
		parent.add(scrollPane);
		scrollPane.setVisible(true);
    }

    // Set the frame's size to the specified size and center it on the screen
    private static void setFrameSizeAndCenterOnscreen(JFrame windowFrame, Dimension size) {
        windowFrame.setSize(size);
        windowFrame.setMinimumSize(size);
        windowFrame.setMaximumSize(size);
        windowFrame.setPreferredSize(size);

        // Determine the new location of the window
        Toolkit tk = Toolkit.getDefaultToolkit();
        Dimension screenSize = tk.getScreenSize();
        int screenHeight = screenSize.height;
        int screenWidth = screenSize.width;
        // Example: 1140 by 640 on a 1920 by 1080 screen gives (960 - 570, 540 - 320) = (390, 220).
        windowFrame.setLocation(screenWidth / 2 - size.width / 2,
        		                screenHeight / 2 - size.height / 2);
    }

    /**
     * Builds the button grid and text panel side by side in a one-row, two-column grid. The fixed
     * preferred size means pack keeps the 1140 by 640 size set earlier.
     */
    private static void createAndDisplayGUI() {

        //Create and set up the window.
        JFrame windowFrame = new JFrame("ShareOnline Demo GUI");
        windowFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        Dimension size = new Dimension(1140,640);
        setFrameSizeAndCenterOnscreen(windowFrame,size);
        
        // create panel for the window
        JPanel buttonPanel = new JPanel();
        addButtonsToPanel(buttonPanel);

        JPanel scrollPanel = new JPanel();
        addTextAreaToScrollPanel(scrollPanel);

        JPanel comboPanel = new JPanel(new GridLayout(1,2));
        comboPanel.add(buttonPanel);
        comboPanel.add(scrollPanel);
        
        windowFrame.add(comboPanel);
        
        //Display the window.
        windowFrame.pack();
        windowFrame.setVisible(true);

        // set the copy of the frame to be used on subsequent button presses
        DemoGUI.windowFrame = windowFrame;
        
    }

	/**
	 * Any Throwable from the constructor is reduced to a console message, leaving shareOnline null
	 * for the buttons.
	 */
	public static void createShareOnlineInstance() {
               Application app = new MockWebBlender();
			   String subdomain = "dev";
               String hostURL = "share-portal.example";
               String rootElem = "ShareOnline";
               try {
					shareOnline = new K12Share(app,subdomain,hostURL,rootElem,username,password,orgId);
				   if (null == shareOnline) {
					   throw new RuntimeException(
								  "Failed to instantiate the ShareOnline class from the DemoGUI method createShareOnlineInstance()");
				   }
					
    		   } catch (Throwable t) {
    			   System.out.println(t.getMessage());
    		   }
	}

	/**
	 * Mirrors the parameter rewriting in invokeShareOnlineMethod: a lone Boolean.class for no
	 * pairs, LinkedHashMap plus Boolean for pairs, and otherwise the runtime classes. The boxed
	 * Boolean.class means map-style K12Share methods must declare a Boolean parameter, not a
	 * primitive boolean.
	 */
	private static Class[] getParamClasses(Object[] params, boolean convertToMap) {
			if (convertToMap && (params.length == 0)) {
				return new Class[] {
						Boolean.class };
			} else if (convertToMap) {
				return new Class[] { LinkedHashMap.class, Boolean.class };
			} else {
				return mapObjectsToClasses(params);
			}

        }
    
	/**
	 * Uses exact runtime classes, so any null element throws NullPointerException, and primitive
	 * parameter types can never be produced.
	 */
	private static Class[] mapObjectsToClasses(Object[] objects) {
		Class[] classes = new Class[objects.length];
		for (int i=0; i<objects.length; i++) {
			classes[i] = objects[i].getClass();
		}
		return classes;
	}

	/**
	 * @param arg
	 */
	public static void main(String[] arg) {
		// Runs before any Swing work is queued.
		PreferenceManager.initialize("DemoGUI", "DemoGUIHidden");

		// The window is built before the K12Share instance, and both happen on the event thread;
		// button events queue behind this task, so they cannot run before the instance exists.
		Runnable r = new Runnable() {
			public void run() {
				createAndDisplayGUI();
				createShareOnlineInstance();
			}
		};
		SwingUtilities.invokeLater(r);
	}
        
    public static class ChangeFolderActionListener implements ActionListener {
    	public void actionPerformed(ActionEvent e) {
    		String answer = null;
    		answer = JOptionPane.showInputDialog("Please enter catId, fileId [separated by a comma]:");
    		if ((null == answer) || (1 > answer.trim().length())) {
    			return;
    		}
    		
    		// splitPreserveAllTokens keeps empty fields: "12, 34" gives "12" and " 34", which are
    		// trimmed below, while "12," gives an empty second token that fails the check. Tokens
    		// after the second are ignored.
    		String[] tokens = org.apache.commons.lang.StringUtils.splitPreserveAllTokens(answer,',');
            // Missing values raise a RuntimeException out of the listener rather than a dialog.
            if (!(2 <= tokens.length) || !(1 <= tokens[0].trim().length()) || !(1 <= tokens[1].trim().length())) {
         	   throw new RuntimeException("There are missing parameter(s) to changeFolder");
            }
         	// Key, value pairs become the map argument, so K12Share.assignProjectToFolder is
         	// looked up with a LinkedHashMap and a Boolean parameter.
         	Object[] arChangeFolderParams = new Object[] { "catId", tokens[0].trim(),
            		                                           "fileId", tokens[1].trim(),
            		                                           "type", userType };
    		invokeShareOnlineMethod("assignProjectToFolder", 
    				                arChangeFolderParams,
    				                getParamClasses(arChangeFolderParams,true),
    				                true,
    				                false);
    }
    }
        
    public static class ClearTextAreaListener implements ActionListener {
    	public void actionPerformed(ActionEvent e) {
    		textArea.setText("");
    	}
    }
        
    public static class DeleteProjectListener implements ActionListener {
    	public void actionPerformed(ActionEvent e) {
    		String projectId = null;
    		projectId = JOptionPane.showInputDialog("Please enter the Project ID:");
    		if ((null == projectId) || (1 > projectId.trim().length())) {
    			return;
    		}
    		System.out.println(new StringBuffer("projectId returned from DLOG = \"").append(projectId).append("\"").toString());
   	
    		// Only the emptiness check trims; the Project receives the ID exactly as typed, with
    		// userType from login.
    		Object[] arDeleteProjectParams = new Object[] {  new Project(projectId,userType,"Project From DemoGUI",null,null,null,null,null,null,false,"share.swf") };
    							  
			// The classes come from the runtime class, so K12Share.deleteProject must declare
			// exactly a Project parameter.
			invokeShareOnlineMethod("deleteProject", 
									arDeleteProjectParams,
									getParamClasses(arDeleteProjectParams,false),
									false,false);
    	}
    }

    public static class OpenProjectListener implements ActionListener {
    	public void actionPerformed(ActionEvent e) {
    		String projectId = null;
    		projectId = JOptionPane.showInputDialog("Please enter the Project ID:");
    		if ((null == projectId) || (1 > projectId.trim().length())) {
    			return;
    		}
    		System.out.println(new StringBuffer("projectId returned from DLOG = \"").append(projectId).append("\"").toString());
           	try {
				// Called directly rather than by reflection; the result replaces the text area,
				// and only an IOException is caught.
				Object response = shareOnline.openProject(new Project(projectId,userType,"Dummy", null,null,null,null,null,null,false,"share.swf"));
				showText(response,false);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
    	}
    }
        
    public static class DownloadProjectListener implements ActionListener {
    	public void actionPerformed(ActionEvent e) {
    		Object[] arDownloadProjectParams = new Object[] {  
    				"activityId", "0",
    				"fileId", "",
    				"name", "",
    				"type", "" };
    	}
    }

    public static class UploadProjectListener implements ActionListener {
    	public void actionPerformed(ActionEvent e) {
    		textArea.setText("UploadProject to ShareOnline initiated...\n\n");
    		textArea.append("First, Select a Project to Upload...\n");
    		// A null result or an empty file name is treated as a cancelled dialog.
    		File file = MiscFileDialog.openFileDialog(null, windowFrame,getSupportedFilenameFilter(),"Select a Project to Upload");
    		if ((null != file) && !file.getName().equals("")) {
        			System.out.println(new StringBuffer("\nYou have selected \"").append(file.getName()).append("\" at the path...").toString());
        			System.out.println(new StringBuffer("    ").append(file.getPath()).toString());
        			System.out.println();
        			textArea.append(new StringBuffer("\nYou have selected \"").append(file.getName()).append("\" at the path...\n").toString());
        			textArea.append(new StringBuffer("    ").append(file.getPath()).append("\n").toString());
    		} else {
    			textArea.append("User Cancelled Dialog Box\n");
    			return;
    		}

    		Project project = null;
			try {
				// The project entry must be created first, because the upload below is addressed
				// to the Project this call returns.
				project = shareOnline.createProjectEntry(file.getName().trim(),new Language("1","1","english"),"share.swf",false); 
			} catch (IOException e1) {
				e1.printStackTrace();
			}
    		// A failed create leaves project null, which stops the listener with a
    		// RuntimeException before any upload is attempted.
    		if (null == project) {
    			throw new RuntimeException("Failed to obtain return values from the Portal");
    		} 
    		
			showText(project, true);
    		System.out.println(new StringBuffer("\nThe fileId returned from create is: \"").append(project.getId()).append("\"\n").toString());

    		System.out.println("In DemoGUI.UploadProjectListener...");
    		System.out.println();
    		Object response = null;        			
			try {
				response = shareOnline.uploadFileImmediately(project,file.getName().trim(),"testDirectory",file);
				showText(response, true);
			} catch (IOException e2) {
				e2.printStackTrace();
				showText(e2.toString(), true);
			}
        }
    }

    public static class DeleteCategoryListener implements ActionListener {
    	public void actionPerformed(ActionEvent e) {
    		Category[] allCategories;
			try {
				// The categories are fetched before the prompt so the entered text can be matched
				// against their names.
				allCategories = shareOnline.listCategories();
			} catch (IOException e1) {
				e1.printStackTrace();
				return;
			}
    		String nameToDelete = JOptionPane.showInputDialog("Please enter the name or ID to delete:");
    		if (nameToDelete == null || nameToDelete.trim().length() == 0) 
    			return;
    		// Used when no name matches exactly (the comparison is untrimmed); the entered text
    		// becomes the first constructor argument.
    		Category toDelete = new Category(nameToDelete, null, null, null, null);
    		for (int i = 0; i < allCategories.length; i++) {
    			if (nameToDelete.equals(allCategories[i].getName())) {
    				toDelete = allCategories[i];
    				break;
    			}
    		}
    		System.out.println(new StringBuffer().append(toDelete).append(" was chosen\n").toString());
    		// Reuses the generic reflective path, so deleteCategory is looked up with the runtime
    		// class of toDelete and its result replaces the text area.
    		DemoGUIactionListener dmgListener = new DemoGUIactionListener(
											 "deleteCategory", 
											new Object[] { toDelete }, 
											false);
    		dmgListener.actionPerformed(e);
    	}
    }

    public static class CreateCategoryListener implements ActionListener {
    	public void actionPerformed(ActionEvent e) {
    		String nameStr = null;
    		nameStr = JOptionPane.showInputDialog("Please enter a new Folder Name:");
    		if ((null == nameStr) || (1 > nameStr.trim().length())) {
    			return;
    		}
	    	// Explicit classes are required because two arguments are null; only the folder name
	    	// is supplied, trimmed.
	    	DemoGUI.invokeShareOnlineMethod("createCategory", 
						new Object[] { null, nameStr.trim(),null },
						new Class[] {
						   Category.class,
					       String.class,
					       String.class },
											   false,
											   false);
            return;
    	}
    }

    public static class LoginActionListener implements ActionListener {
    	public void actionPerformed(ActionEvent e) {
    		OnlineAppSession s = null;
    		try {
				// Login must succeed before whoAmI is tried; on an IOException neither user field
				// changes.
				s = shareOnline.login();
			} catch (IOException e2) {
				e2.printStackTrace();
				return;
			}
			// The session replaces the text area, and the user details are then appended beneath
			// it.
			showText(s, false);
			User me = null;
			try {
				me = shareOnline.whoAmI();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			if (null == me) {
				// A failed whoAmI ends the listener with this exception, leaving userInfo and
				// userType as they were.
				throw new RuntimeException(
				"In LoginActionListener.actionPerformed(), " + 
				"\nFailed to obtain the response from the Portal "+
				"-- DemoGUI.retVals is null");
			} else {
				showText(me, true);
		        DemoGUI.userInfo = me;
		        DemoGUI.userType = me.getType();
            }
    	}
    }

    /**
     * Holds one fixed call per button and passes it to invokeShareOnlineMethod on each click,
     * always replacing the text area. That method reassigns only its own params reference, so the
     * stored array is reused unchanged on later clicks.
     */
    public static class DemoGUIactionListener implements ActionListener {
    	private String methodName = null;
    	private Object[] params = null;
    	private Class[] paramClasses = null;
    	private boolean convertToMap = false;

    	public DemoGUIactionListener(String methodName, 
    			                     Object[] params,
    			                     Class[] paramClasses,
    			                     boolean convertToMap) {
    		this.methodName = methodName;
    		this.params = params;
    		this.paramClasses = paramClasses;
    		this.convertToMap = convertToMap;
    	}

    	public DemoGUIactionListener(String methodName, 
                                     Object[] params,
                                     boolean convertToMap) {
    		this(methodName,params,null,convertToMap);
    		// Derives the classes from the runtime types of params, so this constructor suits only
    		// non-null arguments whose declared types match their classes exactly.
    		paramClasses = getParamClasses(params,convertToMap);
    	}
    	
    	public void actionPerformed(ActionEvent e) {
    		invokeShareOnlineMethod(methodName, params, paramClasses, convertToMap, false);
    	}
    }
}
