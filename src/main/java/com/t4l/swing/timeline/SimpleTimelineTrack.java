/*
 * Models a timeline track holding a single span of empty time. The track is a tree node that
 * always reports one child, an inner leaf node whose parent is the enclosing track. The timing
 * methods describe that child as starting at 0.0 and lasting the track's duration. The index,
 * count, enumeration and timing methods accept index 0 only, so they agree with each other, and
 * setDuration changes both getDuration and getDurationOfChild(0).
 */
package com.t4l.swing.timeline;

import com.t4l.tree.DocumentNode;

import java.util.Enumeration;

import javax.swing.tree.TreeNode;

/**
 * Implements a minimal timeline track that can be used as a base class for
 * more complicated tracks.  This class is not abstract, so it can be used
 * to represent a track filled with empty time.  Subclasses would implement
 * children() and getChildCount().
 */
public class SimpleTimelineTrack extends DocumentNode implements TimelineTrack {
    /**
     * Shared enumeration with no elements; the inner leaf returns it from children(), and its
     * nextElement yields null instead of throwing when called anyway.
     */
    static public final Enumeration emptyEnumeration = new Enumeration() {
        public boolean hasMoreElements() {
            return false;
        }
        public Object nextElement() {
            return null;
        }
    };

    /**
     * The one child of each track instance, created per track; it reports no children and no index
     * for any node, and its getParent resolves to the enclosing track rather than to a stored
     * field.
     */
    DocumentNode onlyChild = new DocumentNode() {
        public Enumeration children() {
            return emptyEnumeration;
        }
        public boolean getAllowsChildren() {
            return false;
        }
        public DocumentNode getChildAt(int childIndex) {
            return null;
        }
        public int getChildCount() {
            return 0;
        }
        public int getIndex(TreeNode node) {
            return -1;
        }
        public DocumentNode getParent() {
            return SimpleTimelineTrack.this;
        }
        public boolean isLeaf() {
            return true;
        }
		public DocumentNode cloneNode() {
			throw new UnsupportedOperationException("SimpleTimelineTrack.inner.cloneNode");
		}
		public String getXMLObjectType() {
			return "node";
		}
    };
    
	public DocumentNode cloneNode() {
		throw new UnsupportedOperationException("SimpleTimelineTrack.cloneNode");
	}

	double duration = 1.0;
	
    /**
     * Parent as given to setParent; null until assigned, and unrelated to onlyChild, whose parent
     * is fixed to this track.
     */
    DocumentNode parent;

    public Enumeration children() {
        return new Enumeration() {
            // Per-enumeration flag, so each call to children() gives a fresh enumeration that
            // yields onlyChild exactly once and null afterwards.
            boolean goneYet = false;
            public boolean hasMoreElements() {
                return !goneYet;
            }

            public Object nextElement() {
                if (!goneYet) {
                    goneYet = true;
                    return onlyChild;
                } else {
                    return null;
                }
            }
        };
    }

    public boolean getAllowsChildren() {
        return true;
    }

    public DocumentNode getChildAt(int i) {
        if (i != 0) {
            throw new IllegalArgumentException("This node only has 1 entry.");
        } else {
            return onlyChild;
        }
    }

    public int getChildCount() {
        return 1;
    }

    public int getIndex(DocumentNode n) {
        if (n == onlyChild) {
            return 0;
        } else {
            return -1;
        }
    }

    public void setParent(DocumentNode parent) {
        this.parent = parent;
    }

    public DocumentNode getParent() {
        return parent;
    }

	public String getXMLObjectType() {
		return "node";
	}

	public boolean isLeaf() {
		return false;
	}

	public double getDurationOfChild(int index) {
		if (index != 0) {
			throw new IllegalArgumentException("This track only has 1 entry.");
		} else {
			return duration;
		}
	}
	
	public double getDuration() {
		return duration;
	}
	
	public void setDuration(double d) {
		duration = d;
	}

	public double getStartTimeOfChild(int index) {
		if (index != 0) {
			throw new IllegalArgumentException("This track only has 1 entry.");
		} else {
			return 0.0;
		}
	}
}
