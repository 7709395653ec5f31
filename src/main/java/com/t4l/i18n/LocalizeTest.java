/*
 * Checks the Spanish and French message resources against the English ones and prints to standard
 * error each English key whose translation is missing. testResourceBundles uses ResourceBundle
 * lookups and also flags translations equal to the English text. testProperties, the check main
 * runs, loads the three files directly as Properties and skips keys whose English value is empty.
 * Both build a per-key report in one reused buffer and print it only when some language failed.
 */
package com.t4l.i18n;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

public class LocalizeTest {

	private static void testResourceBundles(){

		ResourceBundle enBundle = ResourceBundle.getBundle("com/t4l/resources/messages", Locale.getDefault());
		ResourceBundle esBundle = ResourceBundle.getBundle("com/t4l/resources/messages_es", new Locale("es"));
		ResourceBundle frBundle = ResourceBundle.getBundle("com/t4l/resources/messages_fr", Locale.FRENCH);

		Enumeration keys = enBundle.getKeys();
		String key;
		StringBuffer errorBuffer = new StringBuffer();

		while (keys.hasMoreElements()) {

			String en = null;
			String es = null;
			String fr = null;

			// The buffer is shared across keys, so it is emptied first. A failing key prints its
			// key=English line followed by lines such as '  missing es: null'.
			errorBuffer.delete(0, errorBuffer.length());
			boolean err = false;

			key = (String) keys.nextElement();
			en = enBundle.getString(key);
			errorBuffer.append(key);
			errorBuffer.append("=");
			errorBuffer.append(en);
			errorBuffer.append("\n");

			// getString throws MissingResourceException when a key cannot be found, so the catch
			// leaves es or fr null and the key is reported below.
			try {
				es = esBundle.getString(key);
			}
			catch (Throwable t) {}
			try {
				fr = frBundle.getString(key);
			}
			catch (Throwable t) {}

			// A value equal to the English text also counts as untranslated, so a word spelled the
			// same in both languages is still reported.
			if (es == null || es.equals(en)) {
				errorBuffer.append("  missing es: ");
				errorBuffer.append(es);
				errorBuffer.append("\n");
				err = true;
			}
			if (fr == null || fr.equals(en)) {
				errorBuffer.append("  missing fr: ");
				errorBuffer.append(fr);
				errorBuffer.append("\n");
				err = true;
			}
			if (err) {
				System.err.print(errorBuffer.toString());
			}
		}
	}

	private static void testProperties(){

		Properties enBundle = new Properties();
		Properties esBundle = new Properties();
		Properties frBundle = new Properties();
		// All three loads share one try, so an IOException in one skips the loads after it. Those
		// Properties stay empty, and every key then reports that language missing.
		try {
			loadAndClose(enBundle, "resources/messages.properties");
			loadAndClose(esBundle, "resources/messages_es.properties");
			loadAndClose(frBundle, "resources/messages_fr.properties");
		}
		catch (IOException e) {}

		Enumeration keys = enBundle.keys();
		String key;
		StringBuffer errorBuffer = new StringBuffer();

		while (keys.hasMoreElements()) {

			String en = null;
			String es = null;
			String fr = null;

			errorBuffer.delete(0, errorBuffer.length());
			boolean err = false;

			key = (String) keys.nextElement();
			en = enBundle.getProperty(key);
			if (en.length() > 0) {

				errorBuffer.append(key);
				errorBuffer.append("=");
				errorBuffer.append(en);
				errorBuffer.append("\n");

				try {
					es = esBundle.getProperty(key, null);
				}
				catch (Throwable t) {}
				try {
					fr = frBundle.getProperty(key, null);
				}
				catch (Throwable t) {}

				if (es == null) {
					errorBuffer.append("  missing es: ");
					errorBuffer.append(es);
					errorBuffer.append("\n");
					err = true;
				}
				if (fr == null) {
					errorBuffer.append("  missing fr: ");
					errorBuffer.append(fr);
					errorBuffer.append("\n");
					err = true;
				}
				if (err) {
					System.err.print(errorBuffer.toString());
				}
			}
		}
	}
	private static void loadAndClose(Properties bundle, String name) throws IOException {
		// The relative name resolves against the package of com.t4l.Tech4Learning, so
		// resources/messages.properties is read as com/t4l/resources/messages.properties, the same
		// base name the bundle lookups use.
		InputStream in = tech4LearningClass().getResourceAsStream(name);
		try {
			bundle.load(in);
		}
		finally {
			if (in != null) {
				in.close();
			}
		}
	}

	public static void main(String args[]){

		testProperties();
	}

	static java.lang.Class tech4LearningClass() {
		// The Class is looked up on first use and cached in the static field below.
		return (null == tech4LearningClass ? (tech4LearningClass = LocalizeTest.classForName("com.t4l.Tech4Learning")) : tech4LearningClass);
	} // end of tech4LearningClass().
	
	static java.lang.Class tech4LearningClass;

	/**
	 * <p>
	 * You can use classForName to encapsulate the checked exception that Class.forName may raise, rethrowing it as a NoClassDefFoundError.
	 * </p>
	 * 
	 * @param className The name of the Class to find.
	 * @return The Class object corresponding to the named class.
	 */

	static java.lang.Class classForName(String className) {
		{
			try {
				return Class.forName(className);
			}
			catch (ClassNotFoundException notFound) {
				NoClassDefFoundError call = new NoClassDefFoundError();
				call.initCause(notFound);
				throw call;
			}
		}
	} // end of classForName().
}
