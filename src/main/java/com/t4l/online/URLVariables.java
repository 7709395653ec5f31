package com.t4l.online;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Vector;

import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;

/**
 * The named values of one request to the portal, in the order they were added; text values and
 * files are sent as the parts of a multipart form.
 */
public class URLVariables {
    private final Vector variables = new Vector();

    public void addValue(Variable variable) {
        variables.add(variable);
    }

    /**
     * Returns the variables of the given name, or null when there is none.
     */
    public Vector getVariables(String name) {
        Vector v = new Vector();
        for (int i = 0; i < variables.size(); i++) {
            Variable var = (Variable) variables.get(i);
            if (var.name.equals(name)) {
                v.add(var);
            }
        }
        return v.isEmpty() ? null : v;
    }

    public Part[] getParts() throws FileNotFoundException {
        Part[] parts = new Part[variables.size()];
        for (int i = 0; i < parts.length; i++) {
            parts[i] = ((Variable) variables.get(i)).toPart();
        }
        return parts;
    }

    public abstract static class Variable {
        final String name;

        Variable(String name) {
            this.name = name;
        }

        abstract Part toPart() throws FileNotFoundException;
    }

    /** A text value; null is sent as the empty string. */
    public static class StringVariable extends Variable {
        final String value;

        public StringVariable(String name, String value) {
            super(name);
            this.value = value;
        }

        Part toPart() {
            return new StringPart(name, value == null ? "" : value, "UTF-8");
        }
    }

    /** A file, sent under the given file name. */
    public static class FileVariable extends Variable {
        final String filename;
        final File file;

        public FileVariable(String name, String filename, File file) {
            super(name);
            this.filename = filename;
            this.file = file;
        }

        Part toPart() throws FileNotFoundException {
            return new FilePart(name, filename, file);
        }
    }
}
