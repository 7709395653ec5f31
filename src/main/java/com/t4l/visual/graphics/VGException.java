/*
 * Defines an unchecked exception that carries an integer error code and an optional offending
 * object. Its message is built once, in the constructor, from a fixed sentence for the code. When
 * an object is given, a summary of it is added, and for an AlphaComposite the rule's constant name
 * is found by reflection.
 */
package com.t4l.visual.graphics;

import java.awt.AlphaComposite;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

class VGException extends RuntimeException {
	/**
	 * Codes are handed out in declaration order when the class initializes, so XOR_NOT_FOUND is 0
	 * and PARTIAL_CLEAR_COMPOSITE is 4. Reordering these lines renumbers them.
	 */
	private static int idCtr = 0; 
	public static final int XOR_NOT_FOUND = idCtr++;
	public static final int XOR_NOT_AVAILABLE = idCtr++; 
	public static final int COMPOSITE_UNSUPPORTED = idCtr++;
	public static final int ALPHACOMPOSITE_UNSUPPORTED = idCtr++;
	public static final int PARTIAL_CLEAR_COMPOSITE = idCtr++;

	public static String getDescription(int type) {
		if (type == PARTIAL_CLEAR_COMPOSITE) {
			return "Clear composites must be fully opaque.";
		} else if (type == ALPHACOMPOSITE_UNSUPPORTED) {
			return "Only SrcOver and fully opaque Clear alpha composites are supported.";
		} else if (type == COMPOSITE_UNSUPPORTED) {
			return "Only SrcOver and fully opaque Clear alpha composites are supported.";
		} else if (type == XOR_NOT_AVAILABLE) {
			return "The XOR composite is not available in Java 1.3.";
		} else if (type == XOR_NOT_FOUND) {
			return "The XOR composite was not found.";
		} else {
			return "Unrecognized error code.";
		}
	}
	
	public static String describe(Object obj) {
		if (obj instanceof AlphaComposite) {
			AlphaComposite composite = (AlphaComposite)obj;
			int rule = composite.getRule();
			String name = "?";
			// Look up the name of the public static int constant matching the rule
			Field fld[] = AlphaComposite.class.getFields();
			for (int i = 0; i < fld.length; ++i) {
				int mod = fld[i].getModifiers();
				if (Modifier.isStatic(mod) && fld[i].getType().equals(int.class)) {
					try {
						int fldVal = fld[i].getInt(null);
						// If several constants share the rule value, the last one scanned wins. If
						// none matches, name stays "?".
						if (fldVal == rule) {
							name = fld[i].getName();
						}
					} catch (IllegalAccessException e) {}
				}
			}
			float alpha = composite.getAlpha();
			return "AlphaComposite[ name="+name+" alpha="+alpha+"]";
		} else {
			return obj.toString();
		}
	}
	
	private static String getDescription(int type, Object obj) {
		String desc = getDescription(type);
		// describe itself does not check for null, so this guard keeps a null object out of the
		// message.
		if (obj != null) {
			desc = desc + " (" + describe(obj) + ")";
		}
		return desc;
	}
	
	int type;
	Object obj;

	public VGException(int type, Object obj) {
		super(getDescription(type, obj));
		this.obj = obj;
		this.type = type;
	}

	public Object getObject() {
		return obj;
	}
}
