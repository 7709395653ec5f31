/*
 * Stores a document node's properties in a map keyed by lower-cased strings, along with selected
 * and indicated flags and a per-instance numeric id. setValue and getValue normalize keys;
 * setValue fires a PropertyChangeEvent to registered listeners when a value actually changes. Keys
 * listed in transientProperties are left out of XML output, but writeObjectMapData serializes them
 * in a separate second map. writeObjectData and readObjectData must stay in step: two booleans,
 * then the value map, then the transient map. Values that aren't Serializable travel as XMLShell
 * placeholders, which resolveReferences decodes after reading. The loadKeys methods fill a map
 * from XML, given either as a StAX event stream or as an XMLTag tree.
 */
package com.t4l.tree;

import com.t4l.awt.SerializableShape;
import com.t4l.awt.ShapeUtils;
import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;
import com.t4l.html.Hyperlink;
import com.t4l.io.ResourceManager;
import com.t4l.io.TempFileResourceManager;
import com.t4l.obj.animation.ObjectAnimationSequence;
import com.t4l.prefs.PreferenceManager;
import com.t4l.raster.looks.Look;
import com.t4l.util.CollectionFactory;
import com.t4l.util.Strings;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLShell;
import com.t4l.xml.XMLTag;
import com.t4l.xml.XMLUtils;

import java.awt.Component;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Vector;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

public class DocumentAttributes {

	/**
	 * Null until the first setValue, loadKeys or assignValues call. Every method here that reads
	 * or writes it synchronizes on this map object, and assignValues swaps in a new map object.
	 */
	protected Map table = null;

	/**
	 * Holds lower-cased key names. The Vector itself isn't serialized; readObjectData rebuilds it
	 * through setTransientValue.
	 */
	protected transient Vector transientProperties;

	DocumentAttributes() { }

	/**
	 * Builds a new Hashtable of the entries whose stored key starts with keyPrefix. Returns null
	 * when there is no table and an empty table when nothing matches. The match is case-sensitive
	 * against the keys as stored.
	 */
	Hashtable getFamily(String keyPrefix) {
		if (table == null) {
			return null;
		}
		final Hashtable family = new Hashtable();
		synchronized (table) {
			final Set keys = table.keySet();
			for (final Iterator i = keys.iterator(); i.hasNext(); ) {
				final String key = i.next().toString();
				if (key.startsWith(keyPrefix)) {
					family.put(key, table.get(key));
				}
			}
		}
		return family;
	}

	long getUniqueID() {
		return uniqueID;
	}

	boolean isSelected() {
		return selected;
	}

	void setIndicated(boolean b) {
		indicated = b;
	}

	void setSelected(boolean b) {
		selected = b;
	}

	boolean isIndicated() {
		return indicated;
	}

	/**
	 * Copies s's entries into a fresh map. Self-assignment returns early because the fresh map
	 * would otherwise replace the source before it is read. With cloneRecognizedValues, the listed
	 * mutable types are copied so later edits don't reach s; any other value stays shared.
	 */
	void assignValues(DocumentAttributes s, boolean cloneRecognizedValues) {
		if (s == this) return;
		table = CollectionFactory.getHashMap();
		if (s.table != null) {
			synchronized (table) {
				table.putAll(s.table);
				if (cloneRecognizedValues) {
					Hashtable newValues = null;
					for (final Iterator i = s.table.keySet().iterator(); i.hasNext(); ) {
						final String key = (String) i.next();
						Object value = table.get(key);
						final Object oldValue = value;
						// Order matters: Rectangle2D, Area and GeneralPath are Shapes, so they
						// must be tested before the generic Shape branch. That branch turns any
						// other Shape, such as an Ellipse2D, into a GeneralPath copy.
						if (value instanceof Rectangle2D) {
							value = ((Rectangle2D) value).clone();
						}
						else if (value instanceof Area) {
							value = ((Area) value).clone();
						}
						else if (value instanceof GeneralPath) {
							value = ((GeneralPath) value).clone();
						}
						else if (value instanceof Look) {
							value = ((Look) value).clone();
						}
						else if (value instanceof Shape) {
							value = new GeneralPath((Shape) value);
						}
						else if (value instanceof ObjectAnimationSequence) {
							value = ((ObjectAnimationSequence) value).clone();
						}
						else if (value instanceof Hyperlink) {
							value = ((Hyperlink) value).clone();
						}
						else if (value instanceof Point2D) {
							value = ((Point2D) value).clone();
						}
						// Only values that a branch replaced are staged. Unrecognized values keep
						// the reference already copied by putAll.
						if (oldValue != value) {
							if (newValues == null) {
								newValues = new Hashtable();
							}
							newValues.put(key, value);
						}
					}
					if (newValues != null) {
						table.putAll(newValues);
					}
				}
			}
		}
		// Uses a new Vector, so a later setTransient call on either object doesn't change the
		// other's transient list.
		transientProperties = new Vector();
		if (s.transientProperties != null) {
			transientProperties.addAll(s.transientProperties);
		}
		// Drops the cached name so getName rereads NAME_KEY from the new table.
		clearCachedValues();
	}

	protected void clearCachedValues() {
		name = null;
	}

	boolean selected = false;
	static long uniqueCtr = 1L;
	/**
	 * Each instance takes the next counter value when it is constructed, so the first instance
	 * gets 1 and the second gets 2.
	 */
	long uniqueID = uniqueCtr++;
	boolean indicated = false;

	public static final String NAME_KEY = "name";

	/**
	 * Reads fields in exactly the order writeObjectData wrote them. The id isn't stored, so a
	 * fresh one is drawn. Transient entries pass through setTransientValue, which marks them
	 * transient and fires change events through setValue.
	 */
	void readObjectData(ObjectInputStream in) throws IOException, ClassNotFoundException {
		uniqueID = uniqueCtr++;
		this.selected = in.readBoolean();
		this.indicated = in.readBoolean();
		table = (Map) in.readObject();
		resolveReferences();
		final Map transients = (Map) in.readObject();
		// The counter x bounds the loop by the recorded size. A NoSuchElementException is logged
		// with x and size instead of being propagated.
		int size = transients.size();
		int x = 0;
		Iterator i = transients.keySet().iterator();
		try {
			while (i.hasNext() && x < size) {
				x++;
				final Object obj = i.next();
				if (obj instanceof String) {
					final String key = (String) obj;
					setTransientValue(key, transients.get(key));
				}
				else {
					// A non-String key is printed, then a NullPointerException or
					// ClassCastException is thrown. The catch below doesn't handle either, so both
					// leave the method.
					if (obj == null) {
						System.err.println("Transient key was null");
						throw new NullPointerException();
					}
					else {
						System.err.println("Transient key was a " + obj.getClass().getName() + ":\n" + obj);
						throw new ClassCastException();
					}
				}
			}
		}
		catch (final NoSuchElementException e) {
			System.err.println("x=" + x + " size=" + size);
			ErrorManager.println(e);
		}

	}

	/**
	 * Writes one property element per key, skipping transient keys, default Looks and "id". Keys
	 * are lower-cased before lookup. The caller holds the table lock; the nested synchronized
	 * block re-enters it.
	 */
	void outputTable(XMLStreamWriter writer, ResourceManager rm, Iterator keys, DocumentNode root) {
		while (keys.hasNext()) {
			String key = (String) keys.next();
			key = key.toLowerCase();
			Object value;
			synchronized (table) {
				value = table.get(key);
			}
			if (transientProperties != null && transientProperties.contains(key)) {
				continue;
			}
			String text = null;
			boolean handled = false;
			try {
				// A DocumentNode from another document leaves handled false and is encoded like
				// any other value. One from the same root is written as its numeric id.
				if (value instanceof DocumentNode) {
					if (root != null) {
						if (((DocumentNode) value).getDocument().getRoot() == root) {
							handled = true;
							writer.writeStartElement("property");
							writer.writeAttribute("key",key);
							writer.writeAttribute("type", "number");
							writer.writeCharacters("" + ((DocumentNode) value).getID());
							writer.writeEndElement();
						}
					}
				}
				if (value instanceof Look) {
					if (((Look) value).isDefault()) {
						handled = true;
					}
				}
				if (key.equals("id")) {
					handled = true;
				}
				if (!handled) {
					final Attribute[] attrs = new Attribute[]{XMLUtils.createAttribute("key", key)};
					XMLUtils.encode(writer, "property", attrs, value, rm);
				}
			}
			catch (final XMLStreamException e) {
				// A failure on one key is printed, and the loop continues with the next key.
				System.err.println("Error writing " + key + "=" + value);
				e.printStackTrace();
			}
		}

	}

	/**
	 * Plain-text counterpart of the method above; unlike it, this one doesn't skip "id". For
	 * example, key "parent" holding a same-document node with id 7 and offset "\t" prints
	 * "\t<key>parent</key>" then "\t<number>7</number>".
	 */
	void outputTable(PrintStream out, String offset, ResourceManager rm, Iterator keys, DocumentNode root) {
		while (keys.hasNext()) {
			String key = (String) keys.next();
			key = key.toLowerCase();
			Object value;
			synchronized (table) {
				value = table.get(key);
			}
			if (transientProperties != null && transientProperties.contains(key)) {
				continue;
			}
			String text = null;
			boolean handled = false;
			if (value instanceof Look) {
				if (((Look) value).isDefault()) {
					handled = true;
				}
			}
			if (value instanceof DocumentNode) {
				if (root != null) {
					if (((DocumentNode) value).getDocument().getRoot() == root) {
						handled = true;
						text = offset + "<key>" + key + "</key>" +
										"\n" + offset + "<number>" + ((DocumentNode) value).getID() + "</number>";
					}
				}
			}
			if (!handled) {

				text = offset + "<key>" + key + "</key>\n" + offset + XMLUtils.encode(value, rm);
			}
			// text is null only when the value was skipped as a default Look.
			if (text != null) {
				out.println(text);
			}
		}

	}

	/**
	 * Compares counts of non-transient entries first, computed as size minus transient count. For
	 * example, 5 entries with 2 transient against 3 entries with none gives 3 and 3, so the keys
	 * are compared next. Missing transient lists are created on both objects.
	 */
	boolean valuesEqual(DocumentAttributes obj, boolean transientValuesMustAlsoBeEqual) {
		if (transientProperties == null) transientProperties = new Vector();
		if (obj.transientProperties == null) obj.transientProperties = new Vector();

		int myCount = 0;
		int theirCount = 0;
		if (table != null) {
			synchronized (table) {
				myCount = table.size() - transientProperties.size();
			}
		}
		if (obj.table != null) {
			synchronized (obj.table) {
				theirCount = obj.table.size() - obj.transientProperties.size();
			}
		}
		if (myCount != theirCount) {
			return false;
		}
		// This return also covers a null table, whose count is 0, so the synchronized block below
		// never runs on null.
		if (myCount == 0) {
			return true;
		}
		synchronized (table) {
			final Set set = table.keySet();
			final Iterator iter = set.iterator();
			Object key;
			while (iter.hasNext()) {
				key = iter.next();
				if (!transientValuesMustAlsoBeEqual && isTransientKey(key.toString())) {
					continue;
				}
				if (!obj.table.containsKey(key)) {
					return false;
				}
				// Uses plain equals, not objectsEqual, so Shapes compare by their own equals here.
				if (!(table.get(key).equals(obj.table.get(key)))) {
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * A null table still writes two empty maps, so readObjectData always finds the same layout.
	 */
	void writeObjectData(ObjectOutputStream out) throws IOException {
		out.writeBoolean(this.selected);
		out.writeBoolean(this.indicated);
		if (table == null) {
			writeObjectMapData(out, CollectionFactory.getHashMap(), true);
			return;
		}
		synchronized (table) {
			writeObjectMapData(out, table, true);
		}

	}

	/**
	 * Splits entries into v, the persistent map, and t, the transient map, and drops null keys and
	 * values. A transient value is kept only if it is Serializable and not an AWT Component. A
	 * persistent value is stored as is when Serializable, as a SerializableShape when it is a
	 * Shape, and otherwise as an XMLShell.
	 */
	void writeObjectMapData(ObjectOutputStream out, Map map, boolean addTransient) throws IOException {
		final Map v = CollectionFactory.getHashMap();
		final Map t = CollectionFactory.getHashMap();
		final Iterator iter = map.entrySet().iterator();
		while (iter.hasNext()) {
			final Map.Entry entry = (Map.Entry) iter.next();
			Object key = entry.getKey();
			Object value = entry.getValue();
			if (key == null || value == null) {
				continue;
			}
			// This runs before the transient check, so a transient "parent" node is also stored as
			// its id.
			if (key.equals("parent")) {
				if (value instanceof DocumentNode) {
					value = new Long(((DocumentNode) value).getID());
				}
			}
			if (value instanceof DocumentNode) {
				if (Debugger.isDebugging()) {
					System.err.println(getName() + " writeObjectMapData Serializing Node for key:" + key);
				}
			}
			if (transientProperties != null && transientProperties.contains(key)) {
				if (addTransient) {
					if (value instanceof Serializable) {
						if (!(value instanceof Component)) {
							t.put(key, value);
						}
					}

				}
				continue;
			}
			else if (key.equals("link")) {
				if (value instanceof DocumentNode) {
					value = new Long(((DocumentNode) value).getID());
				}
			}
			if (value instanceof Serializable) {
				v.put(key, value);
			}
			else if (value instanceof Shape) {
				v.put(key, new SerializableShape((Shape) value));
			}
			else {
				final TempFileResourceManager srm = new TempFileResourceManager();
				Object keyValue;
				// resolveReferences branches on the same preference, so writing and reading need
				// matching settings.
				if (PreferenceManager.roaming.getBoolean("sax.parsing", false)) {
					keyValue = new XMLShell(value, srm);
				}
				else {
					keyValue = new XMLShell(XMLUtils.encode(value, srm), srm);
				}
				v.put(key, keyValue);
			}

		}
		// With addTransient false only one map is written. readObjectData expects two, so it pairs
		// only with the writeObjectData path.
		out.writeObject(v);
		if (addTransient) {
			out.writeObject(t);
		}
	}

	// Replaces XMLShell placeholders in the table with their decoded values.
	void resolveReferences() {
		Set set = null;
		synchronized (table) {
			set = table.keySet();
			final Iterator iter = set.iterator();
			Object key;
			Object value = null;
			while (iter.hasNext()) {
				key = iter.next();
				value = table.get(key);
				if (key.equals("parent")) {
					if (value instanceof Long) {

					}
				}
				// Decode failures propagate, with checked exceptions wrapped in RuntimeException,
				// and abort resolving and the enclosing readObjectData.
				if (value instanceof XMLShell) {
					final XMLShell xml = (XMLShell) value;
					if (PreferenceManager.roaming.getBoolean("sax.parsing", false)) {
						try {
							table.put(key, XMLUtils.decodeNode(xml.getXML(), xml.getTable()));
						}
						catch (final RuntimeException ex) {
							throw ex;
						}
						catch (final Exception ex) {
							throw new RuntimeException(ex);
						}
					}
					else {
						// Strips the outer tag from text such as "<string>abc</string>". After
						// "<", the type is "string". The text becomes "abc</string>" and is then
						// cut at the last "</string>", leaving "abc".
						String text = xml.getXML().trim();
						text = text.substring(text.indexOf("<") + 1);
						final String type = text.substring(0, text.indexOf(">"));
						text = text.substring(text.indexOf(">") + 1);
						text = text.substring(0, text.lastIndexOf("</" + type + ">"));
						try {
							table.put(key, XMLUtils.decodeNode(type, text, null, xml.getTable()));
						}
						catch (final RuntimeException ex) {
							throw ex;
						}
						catch (final Exception ex) {
							throw new RuntimeException(ex);
						}
					}
				}
			}
		}
	}

	/**
	 * Holds the table lock for the whole key iteration. The document root lets same-document nodes
	 * be written by id.
	 */
	void outputXML(XMLStreamWriter writer, ResourceManager rm, DomDocument doc) {
		if (table == null) {
			return;
		}
		synchronized (table) {
			final Set set = table.keySet();
			final Iterator iter = set.iterator();
			outputTable(writer, rm, iter, doc.getRoot());
		}
	}

	void outputXML(PrintStream out, String offset, ResourceManager rm, Document doc) {
		if (table == null) {
			return;
		}
		synchronized (table) {

			final Set set = table.keySet();
			final Iterator iter = set.iterator();
			outputTable(out, offset, rm, iter, doc.getRoot());
		}
	}

	/**
	 * Begins at the reader's current event; if it is a property start, its key is taken. It then
	 * consumes events until the end of the document or a "child" element. A "child" element is
	 * only peeked at, so it stays unread for the caller. Values are stored under the raw key, not
	 * lower-cased, and no listeners fire.
	 */
	static void loadKeys(StaxDocumentReader docReader, Map resources, Map destination) {
		String propertyKey = null;
		try {
			XMLEvent event = docReader.currentEvent();
			if (event.isStartElement()) {
				StartElement se = event.asStartElement();
				String name = se.getName().getLocalPart();
				if (name.equals("property")) {
					propertyKey = XMLUtils.getAttribute(event,"key", null);
				}
			}
			keyLoop:
			while (docReader.hasNextEvent()) {
				XMLEvent peeked = docReader.peek();
				String name;
				if (peeked.isStartElement()) {
					StartElement se = peeked.asStartElement();
					name = se.getName().getLocalPart();
					if (name.equals("child")) {
						return;
					}
				}
				else if (peeked.isEndElement()) {
					EndElement ee = peeked.asEndElement();
					name = ee.getName().getLocalPart();
					if (name.equals("child")) {
						return;
					}
				}
				event = docReader.nextEvent();
				if (event.isEndElement()) {
					// An end element clears the pending key, so stray text after a property
					// doesn't get decoded as a value.
					propertyKey = null;
				}
				else if (event.isStartElement()) {
					StartElement se = event.asStartElement();
					name = se.getName().getLocalPart();
					if (name.equals("child")) {
						break keyLoop;
					}
					else if (name.equals("property")) {
						propertyKey = XMLUtils.getAttribute(event,"key", null);
					}
				}
				else if (event.isEndDocument()) {
					break keyLoop;
				}
				// decodeNode reads the value from the events that follow. Decode errors are
				// printed and the key is cleared, so loading continues with the next property.
				if (propertyKey != null) {
					try {
						Object obj = XMLUtils.decodeNode(docReader, resources);
						if (obj != null) {
							if (propertyKey.equals(NAME_KEY)) {
								String s = obj.toString();
								// Strips ".snippet" first and then ".button". "A.button.snippet"
								// becomes "A", but "A.snippet.button" becomes "A.snippet".
								if (s.endsWith(".snippet")) {
									s = s.substring(0, s.length() - ".snippet".length());
								}
								if (s.endsWith(".button")) {
									s = s.substring(0, s.length() - ".button".length());
								}
								obj = s;
							}
							synchronized (destination) {
								destination.put(propertyKey, obj);
							}
						}
						else {
							// A null decode result is logged for every key except preview and
							// large_preview, which are dropped without a message.
							if (!propertyKey.equalsIgnoreCase("large_preview") && !propertyKey.equalsIgnoreCase("preview")) {
								System.err.println("Was unable to decode object for property \"" + propertyKey + "\". This property was not loaded.");
							}
						}
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					propertyKey = null;
				}
			}
		}
		catch (XMLStreamException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads child tags as alternating key/value pairs; a "child" tag after a key drops that key.
	 * For example, [key a][string x][key b][key c][int 1] yields a=x and c=1, and b is reported
	 * and ignored.
	 */
	static void loadKeys(XMLTag tag, Map resources, Map destination) {
		XMLTag child;
		String keyName;
		for (int index = 0; index < tag.getTagCount(); index++) {
			child = tag.getTag(index);
			if (child.getName().equalsIgnoreCase("key")) {
				keyName = child.getValue();
				index++;
				if (index >= tag.getTagCount()) {
					System.err.println("There was a dangling key \"" + keyName + "\" with no value following it.");
					break;
				}
				child = tag.getTag(index);
				if (child.getName().equalsIgnoreCase("key")) {
					System.err.println("There were two keys in a row in the XML data structure.  The first key \"" + keyName + "\" will be ignored.");
					// Steps back so the second key is handled as a key on the next pass.
					index--;
				}
				else if (!child.getName().equalsIgnoreCase("child")) {
					try {
						Object obj = XMLUtils.decode(child, resources);
						if (obj != null) {
							if (keyName.equals(NAME_KEY)) {
								String s = obj.toString();
								if (s.endsWith(".snippet")) {
									s = s.substring(0, s.length() - ".snippet".length());
								}
								if (s.endsWith(".button")) {
									s = s.substring(0, s.length() - ".button".length());
								}
								obj = s;
							}
							synchronized (destination) {
								destination.put(keyName, obj);
							}
						}
						else {
							if (!keyName.equalsIgnoreCase("large_preview") && !keyName.equalsIgnoreCase("preview")) {
								System.err.println("Was unable to decode <" + keyName + "> " + child.getValue() + " </" + keyName + ">.  This property was not loaded.");
							}
						}

					}
					catch (final Exception e) {
						System.err.println("An error occurred while parsing the following:");
						XMLUtils.println(System.err, child, "\t");
						ErrorManager.println(e);
					}
				}
			}
		}
	}

	/**
	 * Creates the table on first use and loads straight into it. This bypasses setValue, so keys
	 * aren't lower-cased and no events fire.
	 */
	void loadKeys(XMLTag tag, Hashtable resources) {
		if (table == null) {
			table = CollectionFactory.getHashMap();
		}
		loadKeys(tag, resources, table);
	}

	void loadKeys(StaxDocumentReader docReader, Hashtable resources) {
		if (table == null) {
			table = CollectionFactory.getHashMap();
		}
		loadKeys(docReader, resources, table);
	}

	private String name = null;

	/**
	 * Caches the result. A direct setValue on NAME_KEY leaves the cached string in place until
	 * clearCachedValues runs. A non-String name value fails the cast.
	 */
	String getName() {
		if (name == null) {
			name = (String) getValue(NAME_KEY);
			if (name == null) {
				name = getDefaultName();
			}
		}
		return name;
	}

	void setName(String s) {
		name = s;
		setValue(NAME_KEY, s);
	}

	public static String getDefaultName() {
		return Strings.Get("SelectableObject.DefaultObjectName");
	}

	/**
	 * Transient values share the ordinary table, so this is the same lookup as getValue.
	 */
	Object getTransientValue(String key) {
		return getValue(key);
	}

	/**
	 * Returns a new map of the transient keys that currently have non-null values. Absent keys are
	 * omitted.
	 */
	Map getTransientValues() {
		final Map newTable = CollectionFactory.getHashMap();
		if (transientProperties == null) return newTable;
		for (int index = 0; index < transientProperties.size(); index++) {
			String key = transientProperties.get(index).toString();
			if (key != null) {
				final Object v = getValue(key);
				if (v != null) {
					newTable.put(key, v);
				}
			}
		}
		return newTable;
	}

	/**
	 * Lower-cases the key to match how setValue stores it. Returns null when no table exists.
	 */
	Object getValue(String key) {
		if (table == null) {
			return null;
		}
		key = key.toLowerCase();
		Object obj;
		synchronized (table) {
			obj = table.get(key);
		}
		return obj;
	}

	/**
	 * Returns a snapshot Hashtable; changing it doesn't affect this object.
	 */
	public Map getValues() {
		final Hashtable copy = new Hashtable();
		if (table == null) {
			return copy;
		}
		synchronized (table) {
			copy.putAll(table);
		}
		return copy;
	}

	protected void dumpValues() {
		System.out.println(table);
	}

	boolean isTransientKey(String key) {
		if (transientProperties == null) return false;
		key = key.toLowerCase();
		return transientProperties.contains(key);
	}

	/**
	 * Only marks or unmarks the key; the stored value is untouched. Returns true only when the
	 * mark actually changed.
	 */
	boolean setTransient(String key, boolean newState) {
		key = key.toLowerCase();
		if (newState) {
			if (transientProperties == null) {
				transientProperties = new Vector();
			}
			if (transientProperties.contains(key)) {
				return false;
			}
			else {
				transientProperties.add(key);
				return true;
			}
		}
		else {
			if (transientProperties == null) {
				return false;
			}
			else if (transientProperties.contains(key)) {
				transientProperties.remove(key);
				return true;
			}
			else {
				return false;
			}
		}
	}

	/**
	 * Marks the key transient before storing. Returns setValue's changed flag, so re-marking an
	 * unchanged value returns false.
	 */
	boolean setTransientValue(String key, Object value) {
		if (transientProperties == null) transientProperties = new Vector();
		key = key.toLowerCase();
		if (!transientProperties.contains(key)) {
			transientProperties.add(key);
		}
		return setValue(key, value);
	}

	void setTransientValues(Map map) {
		for (final Iterator i = map.keySet().iterator(); i.hasNext(); ) {
			final String obj = i.next().toString();
			if (obj != null) {
				setTransientValue(obj, map.get(obj));
			}
		}
	}

	// return true if value was changed
	boolean setValue(String key, Object obj) {
		if (table == null) {
			table = CollectionFactory.getHashMap();
		}
		key = key.toLowerCase();
		// A null obj removes the key and counts as a change only if the key existed. Otherwise, a
		// new key is a change, two DocumentNodes compare by identity, and other values use
		// objectsEqual. For example, storing a new "a" over an existing "a" is no change, but the
		// new instance is still put.
		boolean changed = false;
		Object oldValue = null;
		synchronized (table) {
			if (obj == null) {
				if (table.containsKey(key)) {
					oldValue = table.get(key);
					changed = true;
				}
				table.remove(key);
			}
			else {
				oldValue = table.get(key);
				if (oldValue == null) {
					changed = true;
				}
				else if (oldValue instanceof DocumentNode && obj instanceof DocumentNode) {
					changed = (oldValue != obj);
				}
				else {
					changed = !objectsEqual(oldValue, obj);
				}
				table.put(key, obj);
			}
		}
		// The event fires after the lock is released, so listeners run without holding the table.
		if (changed) {
			firePropertyChanged(key, oldValue, obj);
		}
		return changed;
	}

	/**
	 * Compares identity first, then Shapes by ShapeUtils.shapesEqual, then obj1.equals. setValue
	 * calls this only with non-null arguments.
	 */
	private boolean objectsEqual(Object obj1, Object obj2) {
		if (obj1 == obj2) {
			return true;
		}
		if (obj1 instanceof java.awt.Shape && obj2 instanceof java.awt.Shape) {
			return ShapeUtils.shapesEqual((Shape) obj1, (Shape) obj2);
		}
		else {
			return obj1.equals(obj2);
		}
	}

	/**
	 * Adding the same listener again has no effect.
	 */
	void addPropertyChangeListener(PropertyChangeListener l) {
		if (listeners == null) {
			listeners = new Vector();
		}
		if (!listeners.contains(l)) {
			listeners.add(l);
		}
	}

	void removePropertyChangeListener(PropertyChangeListener l) {
		if (listeners == null) return;
		listeners.remove(l);
	}

	/**
	 * Listeners are never serialized. A restored object starts with none until callers re-register
	 * them.
	 */
	transient Vector listeners = null;

	/**
	 * Each listener gets its own event with this object as source. An exception from one listener
	 * is printed, and the rest are still notified.
	 */
	void firePropertyChanged(String key, Object oldValue, Object newValue) {
		if (listeners == null) return;
		for (int index = 0; index < listeners.size(); index++) {
			final PropertyChangeListener l = (PropertyChangeListener) listeners.get(index);
			try {
				l.propertyChange(new PropertyChangeEvent(this, key, oldValue, newValue));
			}
			catch (final Exception e) {
				e.printStackTrace();
			}
		}
	}

	// ASCII-only lower-casing
	private static String toLowerCase(String str) {
		// Returns the same instance when there are no uppercase letters. Only 'A'–'Z' shift by 32,
		// so "Key1" becomes "key1" and non-ASCII letters stay as they are.
		if (isLowerCase(str)) {
			return str;
		}
		final int len = str.length();
		final char[] r = new char[len];
		for (int i = 0; i < len; ++i) {
			char c = str.charAt(i);
			if (c >= 'A' && c <= 'Z') {
				c += ('a' - 'A');
			}
			r[i] = c;
		}
		return String.valueOf(r);
	}

	/**
	 * Returns true for an empty string.
	 */
	private static boolean isLowerCase(String str) {
		final int len = str.length();
		for (int i = 0; i < len; ++i) {
			char c = str.charAt(i);
			if (c >= 'A' && c <= 'Z') {
				return false;
			}
		}
		return true;
	}


}
