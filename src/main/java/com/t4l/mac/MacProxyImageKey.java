package com.t4l.mac;

import java.awt.Paint;
import java.awt.Rectangle;

/**This object is typically used for a hashkey in a hashtable.  Two keys are equal when both
 * their Paint and their bounds are equal.*/
class MacProxyImageKey {
    Paint p;
    Rectangle b;

    /**Constructs a key for the provided paint and size.
     * @param shapeBounds Typically this should be the ceiled values of the Shape's bounds.
     * @param p The paint to use, typically without regard to any transform.*/
    public MacProxyImageKey(Paint p, Rectangle shapeBounds) {
        this.p = p;
        this.b = shapeBounds;
    }
    
    public String toString() {
        return "MacProxyImageKey[b="+b+" p="+p+"]";
    }
    
    /**
     * Uses only the bounds; this still agrees with equals, since equal keys always have equal
     * bounds.
     */
    public int hashCode() {
        return b.hashCode();
    }
    
    public boolean equals(Object obj) {
        if(!(obj instanceof MacProxyImageKey)) return false;
        MacProxyImageKey k = (MacProxyImageKey) obj;
        // Both keys need a non-null paint and bounds, or this throws.
        if(!k.p.equals(p)) return false;
        if(!k.b.equals(b)) return false;
        return true;
    }
}
