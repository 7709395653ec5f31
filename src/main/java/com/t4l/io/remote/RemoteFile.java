package com.t4l.io.remote;

import com.t4l.io.NaturalStringComparator;

import javax.swing.Icon;

/**
 * remote file interface so that you can code for a RemoteFile getName();
 * getPath(); etc...
 */

public interface RemoteFile {

    abstract public boolean isFile();

    /**
     * returns an icon of this RemoteFile
     */
    public javax.swing.Icon getIcon();

    public abstract boolean isDirectory();

    public abstract String getPath();

    public abstract String getName();

    public abstract long getSize();

    public abstract String toString();

    /**
     * Orders by name with the natural string ordering, so RemoteFiles and plain strings can be
     * mixed in one sort.
     */
    public class RemoteFileComparator extends NaturalStringComparator {

        public RemoteFileComparator(boolean case_sensitive) {
            super(case_sensitive);
        }

        /**
         * Objects that are not RemoteFiles are passed to the superclass unchanged.
         */
        public int compare(Object o1, Object o2) {
            if (o1 instanceof RemoteFile) {
                o1 = ((RemoteFile) o1).getName();
            }

            if (o2 instanceof RemoteFile) {
                o2 = ((RemoteFile) o2).getName();
            }

            return super.compare(o1, o2);
        }
    }
}
