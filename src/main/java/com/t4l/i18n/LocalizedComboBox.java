/*
 * Shows combo box entries translated through a Strings lookup while keeping the raw entries, so
 * the list can be re-translated when the locale changes. Each added item is stored unchanged in
 * itemKeys, and plain strings are put in the model as their lookup result, or as themselves when
 * the lookup returns null. On a locale change the tool tip is refreshed, and if any stored item is
 * Localizable the model is rebuilt with events muted and the earlier selection restored. Action
 * listeners are wrapped so an exception thrown by one is printed instead of propagated.
 */
package com.t4l.i18n;

import com.t4l.io.NaturalStringComparator;
import com.t4l.util.Strings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.text.JTextComponent;

public class LocalizedComboBox
	extends JComboBox 
	implements Localizable
{
    Strings strings;
    String key;
    /**
     * Raw items in the order addItem received them; the model holds their displayed form, so the
     * two lists differ in content and, when sorting, in order.
     */
    ArrayList itemKeys = new ArrayList();
    /**
     * When true, items are ordered by displayed text at construction and again on every rebuild.
     */
    boolean alwaysSort = false;
    
	public LocalizedComboBox(Strings strings, String key) {
		this(strings,key,null,false);
    }
	public LocalizedComboBox(Strings strings, String key, String[] items){
		this(strings,key,items,false);
	}
	public LocalizedComboBox(String toolTipKey){
		strings = Strings.DEFAULT;
		setToolTipText(new LocalizedString.Basic(strings, toolTipKey));
	}
	public LocalizedComboBox(){
		strings = Strings.DEFAULT;
	}
	public LocalizedComboBox(ComboBoxModel model){
		super(model);
		strings = Strings.DEFAULT;
	}
	public LocalizedComboBox(Strings strings, String key, boolean alwaysSort) {
		this(strings,key,null,alwaysSort);
    }
	/**
	 * The caller's items array is sorted in place when alwaysSort is set; strings must be non-null
	 * because its locale is read at the end.
	 */
	public LocalizedComboBox(Strings strings, String key, String[] items, boolean alwaysSort){
		this.strings = strings;
		this.key = key;
		this.alwaysSort = alwaysSort;
		if(items != null){
			if(alwaysSort){
				Arrays.sort(items, comparator);
			}
			for(int i=0; i<items.length; i++){
				addItem(items[i]);
			}
		}
		updateLocale(strings.getLocale());
	}
	/**
	 * getActionListeners therefore returns wrappers rather than the listeners passed in, which
	 * removeActionListener has to allow for.
	 */
	public void addActionListener(ActionListener l){
		super.addActionListener(new ExceptionSafeActionListener(l));	
	}
	public void removeActionListener(ActionListener l){
		if(l != null && getAction() == l){
			super.removeActionListener(l);
			return;
		}
		// Removes only the first wrapper whose wrapped listener is l by identity, so a listener
		// added twice needs two calls.
		ActionListener[] listeners = getActionListeners();
		for(int i=0; i<listeners.length; i++){
			if(listeners[i] instanceof ExceptionSafeActionListener && ((ExceptionSafeActionListener)listeners[i]).l == l){
				super.removeActionListener(listeners[i]);
				return;
			}
		}
		// Reached when no wrapper matched, covering listeners registered on the superclass without
		// going through addActionListener.
		super.removeActionListener(l);
	}
	public void addItem(Object item){
		// The raw item is recorded before its displayed form enters the model, so updateItems can
		// translate it again later.
		itemKeys.add(item);
		_addItem(item);
	}
	public void removeItem(Object item){
		itemKeys.remove(item);
		// The model holds the translated text, so the item is translated with the current locale
		// before removal.
		super.removeItem(getDisplayedItem(item));
	}
	public void removeAllItems(){
		itemKeys.clear();
		super.removeAllItems();
	}
	private Object getDisplayedItem(Object item){
		if(item instanceof String){
			String localizedValue = strings != null ? strings.get((String)item) : Strings.Get((String)item);
			if(localizedValue != null){
				return localizedValue;
			}
		}
		return item;
	}
	private void _addItem(Object item){
		if(item instanceof String && !(item instanceof LocalizedString)){
			String localizedValue = null;
			if(strings != null){
				localizedValue = strings.get((String)item);
			}else{
				localizedValue = Strings.Get((String)item);
			}
			if(localizedValue == null){
				localizedValue = (String) item;
			}
			super.addItem(localizedValue);
		}else{
			super.addItem(item);
		}
	}
	/**
	 * Sorts by what the user sees: strings by their translation, LocalizedString by its current
	 * text, text components and labels by their text, anything else by toString, compared with
	 * NaturalStringComparator.
	 */
	Comparator comparator = new Comparator(){
		NaturalStringComparator stringComparator = new NaturalStringComparator();
		public int compare(Object obj1, Object obj2) {
			String s1 = get(obj1);
			String s2 = get(obj2);
			return stringComparator.compare(s1,s2);
		}
		public String get(Object obj){
			if(obj instanceof String){
				return (String)getDisplayedItem(obj);
			}else if(obj instanceof LocalizedString){
				return ((LocalizedString)obj).getLocalizedText();
			}else if(obj instanceof JTextComponent){
				return ((JTextComponent)obj).getText();
			}else if(obj instanceof JLabel){
				return ((JLabel)obj).getText();
			}
			// A null item reaches this line and throws NullPointerException.
			return obj.toString();
		}
	};
	/**
	 * True only while updateItems runs; both fire methods check it so clearing and refilling the
	 * model notifies no listener.
	 */
	boolean suspended = false;
	/**
	 * When set, it takes precedence over the key+"Tip" lookup.
	 */
	LocalizedString toolTipText;
	public void setToolTipText(LocalizedString text){
		toolTipText = text;
		updateToolTipText();
	}
	private void updateToolTipText(){
		if(toolTipText != null){
			setToolTipText(toolTipText.getLocalizedText());
		}else if(key != null){
			// For key "color" this reads "colorTip"; a null result leaves the existing tip in
			// place.
			String localizedTip = strings.get(key+"Tip");
			if(localizedTip != null){
				setToolTipText(localizedTip);
			}
		}	
	}	
	public void updateLocale(Locale l){
		if(strings != null){
			// The locale is set on strings first because the tip and item lookups below read
			// through it.
			strings.setLocale(l);
		}
    	updateToolTipText();
		updateItems();
	}
    private void updateItems() {
		// events are suppressed while the items are rebuilt
		suspended = true;
		try {
			// The model is rebuilt only when at least one stored item is Localizable; otherwise it
			// is left as it is.
			int localizedKeys = 0;
			Iterator iter = itemKeys.iterator();
			while (iter.hasNext()) {
				if (iter.next() instanceof Localizable) {
					localizedKeys++;
				}
			}
			if (localizedKeys > 0) {
				// Captured before clearing because removeAllItems drops the selection;
				// setSelectedItem puts it back after refilling.
				Object value = getSelectedItem();
				super.removeAllItems();
				Object[] array = new Object[itemKeys.size()];
				int ctr = 0;
				Iterator fillIter = itemKeys.iterator();
				while (fillIter.hasNext()) {
					Object item = fillIter.next();
					if (item instanceof Localizable) {
						Locale locale = strings.getLocale();
						((Localizable)item).updateLocale(locale);
					}
					array[ctr++] = item;
				}
				// Only the copied array is sorted, so itemKeys keeps insertion order.
				if (alwaysSort) {
					Arrays.sort(array, comparator);
				}
				for (int i = 0; i < array.length; i++) {
					_addItem(array[i]);
				}
				setSelectedItem(value);
			}
		} finally {
			// Cleared in finally so a failure while rebuilding cannot leave events muted for good.
			suspended = false;
		}
	}
    protected void fireActionEvent(){
    	if(suspended){
    		return;
    	}
    	super.fireActionEvent();
    }
    protected void fireItemStateChanged(ItemEvent e){
		if (suspended) {
			return;
		}
    	super.fireItemStateChanged(e);
    }
	/**
	 * Catches Exception only, so Errors still propagate; l is reachable from removeActionListener
	 * for identity matching.
	 */
	class ExceptionSafeActionListener implements ActionListener {
		ActionListener l;
		public ExceptionSafeActionListener(ActionListener l) {
			this.l = l;
		}
		public void actionPerformed(ActionEvent e) {
			try{
				l.actionPerformed(e);
			}catch(Exception e2){
				e2.printStackTrace();
			}
		}
	}
}
