package com.t4l.util;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class ClasspathUtils {

    /* Returns an array with the URLs to the resources located in the folder passed as argument. 
     * 
     * The method has the capacity to determine if the resource is located in a folder system 
     * or encapsulated in a jar file. It offers a compatible result in both implementations.
     * 
     * Ex:
     * 
     * URL url[] = listResources("com/t4l/gui/icons/") might return URL instances to "com/t4l/gui/icons/file1.png", 
     * "com/t4l/gui/icons/a.jpg",...
     * */
    public static URL[] listResources(String p) throws IOException {
        LinkedHashSet<URL> result = new LinkedHashSet<URL>();

        // The class is looked up once and cached in utilsClass. If the class loader cannot find p,
        // the location of the jar holding this class is used instead.
        URL u = (utilsClass == null ? (utilsClass = classForName("com.t4l.util.ClasspathUtils")) : utilsClass).getClassLoader().getResource(p);
        if (u == null) {
            u = new URL(getJarPath());
        }

        String s = u.toString();

        // Jar or zip is recognised only by those substrings in the URL text.
        if (s.indexOf(".jar") != -1 || s.indexOf(".zip") != -1) {
            listJar(result, u, p);
        }
        else {
            listFile(result, u);
        }

        return result.toArray(new URL[result.size()]);
    }

    private static void listFile(LinkedHashSet<URL> result, URL u) throws IOException {
        // The percent escapes are decoded, so that the folder is found. The listing is the direct
        // children only, not subfolders.
        String s = URLDecoder.decode(u.getFile().replaceAll("\\+", "%2B"), "UTF-8");
        File f = new File(s);
        if (f.exists() && f.isDirectory()) {
            File[] files = f.listFiles();
            for (int i = 0; i < files.length; i++) {
                result.add(files[i].toURL());
            }
        }
    }

    private static void listJar(LinkedHashSet<URL> result, URL u, String p) throws IOException {
        // A folder found inside a jar comes as "file:/x/y.jar!/folder/"; only the jar's path is
        // kept.
        String s = u.getFile();
        if (s.startsWith("file:")) {
            s = s.substring(5);
        }
        int ix = s.indexOf(".jar");
        if (ix == -1) {
            ix = s.indexOf(".zip");
        }
        s = s.substring(0, ix + 4);
        String name2 = URLDecoder.decode(s.replaceAll("\\+", "%2B"), "UTF-8");
        JarFile jf = new JarFile(name2);
        Enumeration<JarEntry> ent = jf.entries();

        while (ent.hasMoreElements()) {
            JarEntry j = ent.nextElement();
            String name = j.getName();
            // Entries match by name prefix, so files in nested folders are listed too, unlike
            // listFile.
            if (name.startsWith(p)) {
                if (!name.startsWith("/")) {
                    name = "/" + name;
                }
                String pre = "jar:file:";
                if (!s.startsWith("/")) {
                    pre += "/";
                }
                URL uu = new URL(pre + s + "!" + name);
                result.add(uu);
            }
        }
        jf.close();
    }

    /**
     * Finds this class's own .class resource. When it sits in a jar, the text before "!" is the
     * jar location.
     */
    private static String getJarPath() {
        ClasspathUtils cpu = new ClasspathUtils();
        Class c = (utilsClass == null ? (utilsClass = classForName("com.t4l.util.ClasspathUtils")) : utilsClass);
        String cn = c.getName();
        String rn = cn.replace('.', '/') + ".class";

        String path = cpu.getClass().getClassLoader().getResource(rn).getPath();
        int ix = path.indexOf("!");
        if (ix >= 0) {
            return path.substring(0, ix);
        }

        return "file:" + path;
    }
    
    /**
     * Rethrown as an unchecked error with the original as its cause, so callers need not handle
     * ClassNotFoundException.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
    static Class utilsClass;
}
