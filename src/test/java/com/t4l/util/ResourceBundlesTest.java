/*
 * Writes bundle files to a temporary folder and reads them in two ways. ExternalResourceBundle
 * loads properties files beside a base file, falling back from country to language to base.
 * TMXResourceBundle reads one language's segment from each unit of a TMX file, with a caller-given
 * default when that language is missing.
 */
package com.t4l.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;
import java.util.ResourceBundle;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ResourceBundlesTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File write(String name, String text) throws Exception {
		File f = new File(folder.getRoot(), name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(text.getBytes("UTF-8"));
		out.close();
		return f;
	}

	@Test
	public void externalBundleFallsBackFromCountryToLanguageToBase() throws Exception {
		File base = write("index.properties", "title=Tutorials\nhelp=Help\nok=OK\n");
		write("index_fr.properties", "title=Tutoriels\nhelp=Aide\n");
		// For fr_CA, help comes from the fr_CA file, title from fr and ok from the base, since
		// each file overrides only the keys it holds.
		write("index_fr_CA.properties", "help=Aide-moi\n");
		ResourceBundle b = ExternalResourceBundle.getBundle(base, Locale.CANADA_FRENCH);
		assertEquals("Aide-moi", b.getString("help"));
		assertEquals("Tutoriels", b.getString("title"));
		assertEquals("OK", b.getString("ok"));
		// No German file exists, so the base text comes back.
		assertEquals("Tutorials", ExternalResourceBundle.getBundle(base, Locale.GERMAN).getString("title"));
	}

	@Test
	public void tmxBundleReadsOneLanguageOfEachUnit() throws Exception {
		File tmx = write("strings.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tmx version=\"1.4\"><header/><body>\n"
				+ "<tu tuid=\"ok\"><tuv xml:lang=\"en\"><seg>OK</seg></tuv><tuv xml:lang=\"es\"><seg>Aceptar</seg></tuv></tu>\n"
				+ "<tu tuid=\"cancel\"><tuv xml:lang=\"en\"><seg>Cancel</seg></tuv></tu>\n</body></tmx>\n");
		TMXResourceBundle es = new TMXResourceBundle(tmx, "es");
		assertEquals("Aceptar", es.getString("ok", null));
		// The second argument is returned when the unit has no segment in the bundle's language.
		assertEquals("none", es.getString("cancel", "none"));
		assertEquals("Cancel", new TMXResourceBundle(tmx, "en").getString("cancel"));
	}
}
