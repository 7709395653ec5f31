package com.t4l.spell;

import com.swabunga.spell.engine.Configuration;
import com.swabunga.spell.engine.SpellDictionary;
import com.swabunga.spell.engine.SpellDictionaryHashMap;
import com.swabunga.spell.engine.Word;
import com.swabunga.spell.event.SpellCheckEvent;
import com.swabunga.spell.event.SpellCheckListener;
import com.swabunga.spell.event.SpellChecker;
import com.swabunga.spell.event.StringWordTokenizer;
import com.t4l.OSTricks;
import com.t4l.action.LockedException;
import com.t4l.awt.MiscAWT;
import com.t4l.debug.Debugger;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedTextField;
import com.t4l.io.BetterFile;
import com.t4l.io.MiscIO;
import com.t4l.job.Job;
import com.t4l.job.JobManager;
import com.t4l.text.Paragraph;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.ReplaceTextAction;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.zip.ZipInputStream;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Checks the spelling of text boxes against the dictionary of the current language and the
 * user's own dictionary, asking the user about each misspelling in a dialog. The shared checker
 * also marks misspellings as the user types.
 */
public class SpellCheck implements SpellCheckListener {
	private static boolean ACTIVE=false;
	VisualTextBox text;

	SpellChecker spellCheck = null;

	static SpellDictionary dict =null;

	Frame owner;
	
	DocumentManager docManager;
	
	private SpellDialog dlg=null;

	/** Whether text boxes may mark misspellings as the user types. */
	public static boolean INLINE_SPELLCHECK_ALLOWED = true;

	/** The checker shared by inline checks; built on the first call to getSpellChecker(). */
	private static SpellChecker sharedChecker = null;

	/** Counts dictionary loads, so only the most recently started load installs its dictionary. */
	private static volatile int loadGeneration = 0;

	/** What the check under way has found; its status becomes 1 if the user cancels. */
	private SpellCheckSummary summary;


	public static String SPELL_IGNOREUPPERCASE= "spellcheck.ignoreuppercase";
	public static String SPELL_IGNOREMIXEDCASE="spellcheck.ignoremixedcase";
	public static String SPELL_IGNOREINTERNETADDRESSES="spellcheck.ignoreinternetaddesses";
	public static String SPELL_IGNOREDIGITWORDS="spellcheck.ignoredigitwords";
	public static String SPELL_IGNORESENTENCECAPITALIZATION="spellcheck.ignoresentencecapitalization";


	static String macDict=System.getProperty("user.home")+"/Library/Application Support/Tech4Learning/custom.dic";	
	static String winDict=System.getProperty("user.home")+File.separator+"Application Data"+File.separator+"Tech4Learning"+File.separator+"custom.dic";
	
	int startOffset=0; //if we're only spell checking part of the text, we will need to offset this value

	String ORG_STRING = Strings.Get("SpellCheck.OriginalLabel");
	String WORD_STRING = Strings.Get("SpellCheck.WordLabel");
	String SUG_STRING = Strings.Get("SpellCheck.SuggestionsLabel");
	String CHANGE = Strings.Get("SpellCheck.ChangeButton");
	String CHANGE_ALL = Strings.Get("SpellCheck.ChangeAllBUtton");
	String IGNORE = Strings.Get("SpellCheck.IgnoreButton");
	String IGNORE_ALL = Strings.Get("SpellCheck.IgnoreAllButton");
	String ADD_WORD = Strings.Get("SpellCheck.AddWordButton");
	String CANCEL = Strings.Get("SpellCheck.CancelButton");

	public static boolean isActive() {
		return ACTIVE;
	}

	/**
	 * Get dictionary from file system.
	 */
	static SpellDictionary getDict(File file) throws IOException {
		ZipInputStream in = new ZipInputStream(new FileInputStream(file));
		try {
		// the dictionary is read from the first entry of the zip
		in.getNextEntry();
		return getDict(in);
		} finally {
		in.close();
		}
	}

	/**
	 * Get dictionary from URL.
	 */
	static SpellDictionary getDict(URL url) throws IOException {
		InputStream in = url.openStream();
		try {
			return getDict(in);
		} finally {
			in.close();
		}
	}

	/**
	 * Get dictionary from stream. Used by above two methods.
	 */
	static SpellDictionary getDict(InputStream is) throws IOException {
		return new SpellDictionaryHashMap(new InputStreamReader(is));
	}
	


	/**
	 * The dictionary is loaded once per process on a background job, after a short delay. ACTIVE
	 * becomes true only when loading succeeds; after a failure an error dialog is shown and ACTIVE
	 * stays false.
	 */
	public static void initialize() {
		//do this in a background thread
		if (dict!=null) return;
		final int gen=loadGeneration;
		com.t4l.job.Job job=new com.t4l.job.Job() {
			public int getPriority() {return 0;}
			public void run() {
				try {Thread.sleep(500);} catch (Exception ex) {Thread.yield();}
				long s=System.currentTimeMillis();
				try{
					File f=MiscIO.getMediaDirectory("Dictionaries");
					File file=null;
					String locale=Strings.loadedPreference;
					// Locales without their own dictionary, and the default and English locales,
					// use en_US.dic.
					if (locale!=null && !locale.equals(Strings.LOCALE_DEFAULT) && !locale.equals(Strings.LOCALE_ENGLISH))
					{
						if (locale.equals(Strings.LOCALE_ENGLISH_UK))
							file=new File(f,"en_UK.dic");
						else if (locale.equals(Strings.LOCALE_FRENCH))
							file=new File(f,"fr.dic");
						else if (locale.equals(Strings.LOCALE_SPANISH))
							file=new File(f,"es.dic");
						else
							file=new File(f,"en_US.dic");
					}
					else file=new File(f,"en_US.dic");
					
					
					SpellDictionary loaded=getDict(file);
					synchronized (SpellCheck.class) {
						if (gen!=loadGeneration) return;
						dict=loaded;
						ACTIVE=true;
					}
				}
				catch (Exception ex) {
					ErrorManager.showErrorDialog(Strings.Get("SpellCheck.MissingDictionary")+" "+ex.getLocalizedMessage());
				} 
				
			
			if (Debugger.isDebugging()) System.out.println("Spell Checker Dictionary Loaded: "+(System.currentTimeMillis()-s)+"ms");
			}};
		
		JobManager.background.addJob(job);
	}

	/**
	 * Create new spell check
	 */
	public SpellCheck(DocumentManager docManager) {
		this.docManager=docManager;
		owner = docManager.getRootFrame();
	}

	public SpellCheckSummary check(VisualTextBox text) {
		this.text = text;
		return check();
	}

	
	
	
	/**
	 * Creates the parent folders and an empty file on first use. Returns null unless the file can
	 * be both read and written, and the caller then checks without a user dictionary.
	 */
	public static File getUserDictionary(){
		String path=winDict;
		
		if (OSTricks.usingMac) path=macDict;
		
		File d=new BetterFile(path);
		if (!d.exists()){
			try {
			File pd=d.getParentFile();
			pd.mkdirs();
			d.createNewFile();
			}
			catch (IOException io){
				System.err.println("Unable to create a custom dictionary at: "+path);
				io.printStackTrace();
			}
			
		}
		if (d.canRead() && d.canWrite()) return d;
		else return null;
	}
	

	/**
	 * Spell check a piece of text.
	 */
	public SpellCheckSummary check() {
		if (text == null)
			throw new IllegalArgumentException(Strings.Get("SpellCheck.MissingTextObjectError"));
		
		dlg=new SpellDialog(owner,Strings.Get("SpellCheck.DialogTitle"),true);
		
		// A new checker is built for each run, so the preferences and the user dictionary are read
		// again each time.
		spellCheck = new SpellChecker(dict);
		
		Configuration config = spellCheck
				.getConfiguration();

		// Defaults when no preference is stored: internet addresses, mixed-case words and
		// all-uppercase words are ignored; words with digits and sentence capitalization are
		// checked.
		config.setBoolean("SPELL_IGNOREDIGITWORDS", PreferenceManager.roaming.getBoolean(SPELL_IGNOREDIGITWORDS, false));
		config.setBoolean("SPELL_IGNOREINTERNETADDRESS", PreferenceManager.roaming.getBoolean(SPELL_IGNOREINTERNETADDRESSES, true));
		config.setBoolean("SPELL_IGNOREMIXEDCASE", PreferenceManager.roaming.getBoolean(SPELL_IGNOREMIXEDCASE, true));
		config.setBoolean("SPELL_IGNORESENTENCECAPTILIZATION", PreferenceManager.roaming.getBoolean(SPELL_IGNORESENTENCECAPITALIZATION, false));
		config.setBoolean("SPELL_IGNOREUPPERCASE", PreferenceManager.roaming.getBoolean(SPELL_IGNOREUPPERCASE, true));


		File userDict=getUserDictionary();

		if (userDict!=null){
			
			try {
				SpellDictionaryHashMap customDict=new SpellDictionaryHashMap(userDict);
				
				spellCheck.setUserDictionary(customDict);	

			}
			catch (FileNotFoundException f){
				System.err.println("File not found setting user directory to "+userDict.getAbsolutePath());
			}
			catch (IOException io){
				System.err.println("IO error setting user directory to "+userDict.getAbsolutePath());
			}
	
			
		}


		
		
		spellCheck.addSpellCheckListener(this);

		String str = text.getTextBox().getText();
		// Reset on every run so an earlier selection's offset does not carry over to a full-text
		// check.
		startOffset=0;
		
		//this clause is only for when we're only spell checking a part of the text object
		int[] sel=text.getSelection();
		// Only a non-empty selection narrows the check; otherwise the whole text is checked from
		// offset 0.
		if (sel[1]>sel[0]){ //something is selected
			str=str.substring(sel[0],sel[1]);
			startOffset=sel[0];
		}
		
		StringWordTokenizer tokenizer = new StringWordTokenizer(str);
		
		summary = new SpellCheckSummary();
		int exitStatus = spellCheck.checkSpelling(tokenizer);
		dlg.dispose();
		// SpellChecker.SPELLCHECK_CANCEL means the user cancelled in the dialog.
		if (exitStatus==SpellChecker.SPELLCHECK_CANCEL) {
			summary.status = SpellCheckSummary.STATUS_CANCELLED;
		}
		return summary;
	}





	public void spellingError(SpellCheckEvent event) {
		event.getSuggestions();
		// Offsets from the event are relative to the checked string, so the selection start is
		// added back. For example, a selection starting at 10 with the word at 3 within it gives
		// start 13.
		int start=this.startOffset+event.getWordContextPosition();
		int end=start+event.getInvalidWord().length();
		
		dlg.show(event);
		
		short res=event.getAction();
		summary.misspellings++;
		// REPLACE replaces this one occurrence, REPLACEALL every occurrence. Any other action
		// leaves the text untouched.
		if (res==SpellCheckEvent.IGNORE || res==SpellCheckEvent.IGNOREALL){ //ignore or ignore all
			//do nothing
		}
		else if (res==SpellCheckEvent.REPLACE){ //replace
			summary.replacements++;
			String replaceWord=event.getReplaceWord();
			
			// The dialog is modal, so show() blocks until the user presses a button or closes the
			// window; only then does the event hold the chosen action.
			AttributedString newText=replaceText(this.text.getAttributedString(),replaceWord,start,end);
			
			
			MiscAWT.getString(newText).length();

			DocumentEditor docEditor=docManager.getSelectedDocumentEditor();
			try {
			// The action is given the range the new word occupies after the edit, from start to
			// start plus the replacement's length, not the old end.
			ReplaceTextAction action=new ReplaceTextAction(docEditor, text,newText,start,start+replaceWord.length(),null);
				docEditor.getActionManager().perform(action);
				}
				catch (LockedException l){
					summary.replacements--;
					// the checker's text now holds the new word while the document keeps the old one
					startOffset+=event.getInvalidWord().length()-replaceWord.length();
				}
				
		}
		
		else if (res==SpellCheckEvent.REPLACEALL) //replace all
			{
				summary.replacements++;
				AttributedString newText=replaceAllText(event.getInvalidWord(),this.text.getAttributedString(),new AttributedString(event.getReplaceWord()));
				
				DocumentEditor docEditor=docManager.getSelectedDocumentEditor();
				try {
				// Passing -1 for both offsets hands the action the whole rewritten text instead of
				// a single range.
				ReplaceTextAction action=new ReplaceTextAction(docEditor, text,newText,-1,-1,null);
				docEditor.getActionManager().perform(action);
					}
					catch (LockedException l){}
				}

		
	}
	

	private static boolean insideWord(String s, int start, int len){
		int end=start+len;
		return (start>0 && Character.isLetterOrDigit(s.charAt(start-1))) || (end<s.length() && Character.isLetterOrDigit(s.charAt(end)));
	}

	private AttributedString replaceAllText(String needle, AttributedString old, AttributedString replace){
		String text=MiscAWT.getString(old);
		String find=MiscAWT.getString(needle);
		String replacementText=MiscAWT.getString(replace);

		// The plain text and the attributed string are spliced the same way on each pass, so an
		// index found in one is valid in the other.
		for (int i=0;i<text.length();){
			int found=text.indexOf(find,i);
			if(found==-1) i=text.length();
			else if (insideWord(text,found,find.length())) i=found+1;
			else {
			text=text.substring(0,found)+replacementText+text.substring(found+find.length(),text.length());
		      // The iterator is taken from the current, already spliced string, so the attributes
		      // come from the occurrence being replaced.
		      AttributedCharacterIterator aci=old.getIterator();
		      AttributedString p1=null;
		      AttributedString p2=null;
		      aci.setIndex(found);
		      // The replacement takes the formatting of the first character of the occurrence it
		      // replaces.
		      replace=new AttributedString(replacementText,aci.getAttributes());
			if (found>0) p1=new AttributedString(aci,0,found);
			if (found+find.length()!=aci.getEndIndex()) p2=new AttributedString(aci,found+find.length(),aci.getEndIndex());
			
			//splice it back together
			if (p1==null) old=replace; else old=MiscAWT.concatenate(p1,replace);
			if (p2!=null) old=MiscAWT.concatenate(old,p2);
			
			//loop again;
			i=found+replacementText.length();
			}
		}
		return old;
	}
	
	/**
	 * Replaces a specific portion of the old AttributedString with a new string, retaining the formatting of the old one.
	 * @param old an attributed string that has some formatting applied
	 * @param str the new string that will replace the text in the range from start to end
	 * @param start the offset of the beginning of the range of text to replace
	 * @param end the offset of the end of the range of text to replace
	 * @return a new attributed string replacing text from start to end with str, retaining the formatting from old.
	 */
	private AttributedString replaceText(AttributedString old, String str, int start, int end){
		// An empty range inserts nothing, even when str is not empty.
		if (start==end) return old; //what's the point of doing anything else?
		
		String org=MiscAWT.getString(old);
		AttributedCharacterIterator aci=old.getIterator();
		aci.setIndex(start);
		// The new text takes the formatting of the character at start. The head before start and
		// the tail from end onward keep their own formatting.
		AttributedString replace=new AttributedString(str,aci.getAttributes());
		
		aci.setIndex(0);

		
		
		AttributedString p1=(start!=0? MiscAWT.concatenate(new AttributedString(aci,0,start),replace) : replace);

		// The tail is added only when end is before the end of the text. For "helo world" with
		// start 0, end 4 and str "hello", the result is "hello world".
		AttributedString returnValue=(end<org.length()? MiscAWT.concatenate(p1,new AttributedString(aci,end,org.length())) : p1);
		
		return returnValue;
	}
	
	/**
	 * The checker used to mark misspellings as the user types: the loaded dictionary, the user's
	 * dictionary, and the words ignored in this session. Call only when isActive().
	 */
	public static synchronized SpellChecker getSpellChecker() {
		if (sharedChecker == null) {
			sharedChecker = new SpellChecker(dict);
			File userDict = getUserDictionary();
			if (userDict != null) {
				try {
					sharedChecker.setUserDictionary(new SpellDictionaryHashMap(userDict));
				}
				catch (IOException io) {
					System.err.println("IO error setting user directory to "+userDict.getAbsolutePath());
				}
			}
		}
		return sharedChecker;
	}

	/**
	 * Adds the word to the user's dictionary file, so it is never reported again.
	 */
	public static void learn(String word) {
		getSpellChecker().addToDictionary(word);
	}

	/**
	 * Stops reporting the word for the rest of this session.
	 */
	public static void ignore(String word) {
		getSpellChecker().ignoreAll(word);
	}

	/**
	 * Returns the suggestions as strings written in the word's case: all capitals for a word in
	 * capitals, a capital first letter for a capitalized word.
	 */
	public static List matchCapitalization(String word, List suggestions) {
		boolean allUpper = word.length() > 1 && word.equals(word.toUpperCase());
		boolean firstUpper = word.length() > 0 && Character.isUpperCase(word.charAt(0));
		List matched = new Vector();
		for (int i = 0; i < suggestions.size(); i++) {
			Object o = suggestions.get(i);
			String s = (o instanceof Word) ? ((Word)o).getWord() : o.toString();
			if (allUpper) {
				s = s.toUpperCase();
			} else if (firstUpper && s.length() > 0) {
				s = Character.toUpperCase(s.charAt(0)) + s.substring(1);
			}
			matched.add(s);
		}
		return matched;
	}

	/**
	 * Returns a copy of the paragraph with the text from start to end replaced; the new text takes
	 * the formatting of the character at start.
	 */
	public static Paragraph replaceText(Paragraph p, AttributedString newText, int start, int end) {
		String s = MiscAWT.getString(newText);
		Paragraph replaced = new Paragraph(p);
		replaced.insert(start, s);
		replaced.delete(start + s.length(), end + s.length());
		return replaced;
	}

	/**
	 * Loads the dictionary of the new language.
	 */
	public static synchronized void updateLocale(Locale l) {
		loadGeneration++;
		dict = null;
		sharedChecker = null;
		ACTIVE = false;
		initialize();
	}

	public void explain(AttributedString s){
		String s2=MiscAWT.getString(s);
		System.out.println("String \""+s2+"\", last char='"+s2.charAt(s2.length()-1)+"'");
	}



/**
 * Inner class, so its labels use the localized strings of the enclosing spell check.
 */
class SpellForm extends JPanel
implements ActionListener, ListSelectionListener 
{
        JButton changeButton;
        JButton changeAllButton;
        JButton ignoreButton;
        JButton ignoreAllButton;
        JButton addWordButton;
        JButton cancelButton;
        JLabel wrongWordLabel;
        JTextField checkText;
        JList suggestList;    
        protected SpellCheckEvent spellEvent;   
 		protected EventListenerList listenerList = new EventListenerList();

    public SpellForm() {
        super();
        
        // Current word and suggestions display
        wrongWordLabel = new JLabel();
        checkText = new LocalizedTextField();
        suggestList = new JList();
        suggestList.addListSelectionListener(this);
        
        // Separators
        JSeparator vSep = new JSeparator(JSeparator.VERTICAL);
        
        GridBagLayout gbl = new GridBagLayout();
        setLayout(gbl);
        GridBagConstraints gbc = new GridBagConstraints();
        
        // Lay out labels
        gbc.anchor = GridBagConstraints.EAST;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridheight = 1;
        gbc.gridwidth = 1;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets = new Insets(6, 6, 6, 6);
        gbc.ipadx = 0;
        gbc.ipady = 0;
        gbc.weightx = 0.0D;
        gbc.weighty = 0.0D;
        add(new JLabel(ORG_STRING), gbc);
        
        // Misspelled word lays out next to its label
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridx = 1;
        gbc.weightx = 1.0;
        add(wrongWordLabel, gbc);
        
        // Separator after labels and table
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridheight = 3;
        gbc.gridx = 2;
        gbc.weightx = 0.0D;
        add(vSep, gbc);
        
        // Button panel 
        gbc.gridx = 3;
        add(this.buttonsPanel(), gbc);
        
        // Place text box below
        gbc.anchor = GridBagConstraints.EAST;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridheight = 1;
        gbc.gridx = 0;
        gbc.gridy = 1;
        add(new JLabel(WORD_STRING), gbc);
        
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridx = 1;
        add(checkText, gbc);
        
        
        // Lay out the word suggestions label
        gbc.anchor = GridBagConstraints.NORTHEAST;
        gbc.fill = GridBagConstraints.NONE;        
        gbc.gridx = 0;
        gbc.gridy = 2;
        add(new JLabel(SUG_STRING), gbc);
        
        // Get suggestion scroll pane ready
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridx = 1;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        JScrollPane scrollPane = new JScrollPane(suggestList);
        add(scrollPane, gbc);

    }
    
    private JPanel buttonsPanel() {
    	JPanel panel = new JPanel(new GridBagLayout());
    	changeButton = new JButton(CHANGE); 
    	changeAllButton = new JButton(CHANGE_ALL); 
        ignoreButton = new JButton(IGNORE); 
        ignoreAllButton = new JButton(IGNORE_ALL);
        addWordButton = new JButton(ADD_WORD);
        cancelButton = new JButton(CANCEL);
        changeButton.addActionListener(this);
        changeAllButton.addActionListener(this);
        ignoreButton.addActionListener(this);
        ignoreAllButton.addActionListener(this);
        addWordButton.addActionListener(this);
        cancelButton.addActionListener(this);
       
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridheight =1;
        gbc.gridwidth = 1;
        gbc.gridx =0;
        gbc.gridy = 0;
        gbc.insets =new Insets(3,3,3,3);
        gbc.ipadx = 0;
        gbc.ipady = 0;
        gbc.weightx = 0.0D;
        gbc.weighty = 0.0D;
        panel.add(changeButton, gbc);
        gbc.gridy++;
        panel.add(changeAllButton, gbc);
        gbc.gridy++;
        panel.add(new JSeparator(JSeparator.HORIZONTAL), gbc);
        gbc.gridy++;
        panel.add(ignoreButton, gbc);
        gbc.gridy++;
        panel.add(ignoreAllButton, gbc);
        gbc.gridy++;
        panel.add(new JSeparator(JSeparator.HORIZONTAL), gbc);
        gbc.gridy++;
        panel.add(addWordButton, gbc);
        gbc.gridy++;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1.0D;
        gbc.weighty = 1.0D;
        panel.add(new JPanel(), gbc);
        gbc.gridy++;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 0.0D;
        gbc.weighty = 0.0D;
        panel.add(cancelButton, gbc);
        
        return panel;
    }
    
    public void actionPerformed(ActionEvent e) {

        Object obj = e.getSource();
        if (obj.equals(ignoreButton)) {
            spellEvent.ignoreWord(false);
        } else if (obj.equals(ignoreAllButton)) {
            spellEvent.ignoreWord(true);
        } else if (obj.equals(changeButton)) {
            spellEvent.replaceWord(checkText.getText(),false);
        } else if (obj.equals(changeAllButton)) {
            spellEvent.replaceWord(checkText.getText(),true);
        } else if (obj.equals(addWordButton)) {
            String inField= checkText.getText();
            Object selObj = suggestList.getSelectedValue();
            String selected = (selObj==null?"":selObj.toString());
            // If the field still holds the selected suggestion, the user has not typed a word of
            // their own, so the original misspelled word is added. An empty field with nothing
            // selected also adds the misspelled word.
            String addString = inField.equals(selected)?spellEvent.getInvalidWord():inField;
            
            spellEvent.addToDictionary(addString);
        } else if (obj.equals(cancelButton)) {
            spellEvent.cancel();
        }
        // Listeners are notified after the event has been updated; the dialog listens here and
        // hides itself, which lets the spell checker go on.
        fireActionEvent(e);
    }

    public void valueChanged(ListSelectionEvent e) {
        // Intermediate events during a drag are skipped. A cleared selection leaves the field as
        // it was.
        if (!e.getValueIsAdjusting()) {
            Object selectedValue = suggestList.getSelectedValue();
            if (selectedValue != null)
                checkText.setText(selectedValue.toString());
        }
    }

    
	public void addActionListener(ActionListener l) {
		listenerList.add(ActionListener.class, l);
	}


	public void removeActionListener(ActionListener l) {
		listenerList.remove(ActionListener.class, l);
	}

	protected void fireActionEvent(ActionEvent e) {
		Object[] listeners = listenerList.getListenerList();

		// Process the listeners last to first, notifying
		// those that are interested in this event
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == ActionListener.class) {
				((ActionListener)listeners[i + 1]).actionPerformed(e);
			}          
		}
	}
	
	public void setSpellEvent(SpellCheckEvent event) {

		this.spellEvent=event;
		
        DefaultListModel m = new DefaultListModel();
        
        List sug = event.getSuggestions();
        for (int i=0; i<sug.size(); i++) {
            m.addElement(sug.get(i));
        }
        suggestList.setModel(m);

        wrongWordLabel.setText(event.getInvalidWord());

        // select top element
        if (m.size()>0) {
            // Selecting the first entry also fires valueChanged, which fills the field. The next
            // line sets the same word directly.
            suggestList.setSelectedIndex(0);
            checkText.setText(((Word)m.get(0)).getWord());
        } else {
            // With no suggestions, the field shows the misspelled word, so Change leaves it
            // unchanged unless the user edits it.
            checkText.setText(event.getInvalidWord());
        }
    }

}


/**
 * Modal dialog for spelling.
 */
class SpellDialog extends JDialog implements ActionListener, WindowListener
{
	// Form for spell checking 
	private SpellForm form;
	private SpellCheckEvent event;
	
	public SpellDialog(Frame owner, String title, boolean modal) {
		super(owner, title, modal);
		this.form = new SpellForm();
		this.event = null;        
		getContentPane().add(form);
		form.addActionListener(this);
		this.addWindowListener(this);
		pack();
		pack();
	    setLocationRelativeTo(null);
	}
	
	public void show(SpellCheckEvent e) {
		this.event = e;
		form.setSpellEvent(e);
		setVisible(true);
	}		

	public void actionPerformed(ActionEvent arg0) {
		setVisible(false);
	}
	
	public void windowOpened(WindowEvent arg0) {}
	/**
	 * Closing the window counts as Cancel, so the spell checker does not wait on an event the user
	 * never answered.
	 */
	public void windowClosing(WindowEvent e) {
		if (event != null)
			event.cancel();
	}
	public void windowClosed(WindowEvent e) {}

	public void windowIconified(WindowEvent arg0) {}
	public void windowDeiconified(WindowEvent arg0) {}
	public void windowActivated(WindowEvent arg0) {}
	public void windowDeactivated(WindowEvent e) {}

}
}
