package com.t4l.quickstart;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

/**
 * Loads classes ahead of time, without initializing them, so that their files are in the
 * system's cache when the program itself starts.
 */
public class ClassInitializer {
	/** Above 0, each stage reports how many classes it loaded; above 1, every failure too. */
	public static long debugging = 0;

	static final String[] RUNTIME_MODULES = { "java.base", "java.desktop", "java.xml" };

	/**
	 * Loads the classes of the runtime modules the programs use.
	 */
	public static void initializeRuntime() throws Exception {
		FileSystem jrt = FileSystems.getFileSystem(URI.create("jrt:/"));
		int count = 0;
		for (int i = 0; i < RUNTIME_MODULES.length; i++) {
			Path root = jrt.getPath("modules", RUNTIME_MODULES[i]);
			Stream files = Files.walk(root);
			try {
				for (Iterator it = files.iterator(); it.hasNext();) {
					String name = root.relativize((Path)it.next()).toString();
					if (loadClass(name, ClassInitializer.class.getClassLoader()))
						count++;
				}
			} finally {
				files.close();
			}
		}
		if (debugging > 0)
			System.out.println("ClassInitializer: runtime classes loaded: " + count);
	}

	/**
	 * Loads every class of the class path, from folders and jars.
	 */
	public static void initializeClassPath() throws Exception {
		StringTokenizer st = new StringTokenizer(System.getProperty("java.class.path", ""), File.pathSeparator);
		while (st.hasMoreTokens()) {
			File f = new File(st.nextToken());
			if (f.isDirectory())
				initializeDirectory(f, "");
			else if (f.getName().endsWith(".jar") && f.isFile())
				initializeJar(f.getAbsolutePath());
		}
	}

	private static void initializeDirectory(File dir, String prefix) {
		File[] files = dir.listFiles();
		if (files == null)
			return;
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory())
				initializeDirectory(files[i], prefix + files[i].getName() + "/");
			else
				loadClass(prefix + files[i].getName(), ClassInitializer.class.getClassLoader());
		}
	}

	/**
	 * Loads the classes of a jar. Classes the class path already holds come from there.
	 */
	public static void initializeJar(String path) throws Exception {
		JarFile jar = new JarFile(path);
		URLClassLoader loader = new URLClassLoader(new URL[] { new File(path).toURI().toURL() }, ClassInitializer.class.getClassLoader());
		int count = 0;
		try {
			for (Enumeration e = jar.entries(); e.hasMoreElements();) {
				if (loadClass(((JarEntry)e.nextElement()).getName(), loader))
					count++;
			}
		} finally {
			jar.close();
			loader.close();
		}
		if (debugging > 0)
			System.out.println("ClassInitializer: " + path + ": classes loaded: " + count);
	}

	/**
	 * Loads the class stored under a path such as "java/lang/String.class". Other files, and
	 * module and package descriptors, are skipped.
	 */
	static boolean loadClass(String path, ClassLoader loader) {
		if (!path.endsWith(".class") || path.endsWith("module-info.class") || path.endsWith("package-info.class"))
			return false;
		String name = path.substring(0, path.length() - ".class".length()).replace('/', '.').replace('\\', '.');
		try {
			Class.forName(name, false, loader);
			return true;
		} catch (Throwable t) {
			if (debugging > 1)
				System.out.println("ClassInitializer: " + name + ": " + t);
			return false;
		}
	}
}
