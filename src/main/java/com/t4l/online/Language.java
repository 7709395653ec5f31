/*
 * Two Languages are equal exactly when their code strings match, and hashCode uses the same code,
 * so id and name are ignored.
 */
package com.t4l.online;

public class Language extends OnlineMetadataEntity {
    public Language(String id, String code, String name) {
        super(id, code, name);
    }
    
    public boolean equals(Object rhs) {
        if (!(rhs instanceof Language))
            return false;
        
        return code.equals(((Language)rhs).code);        
    }
    
    public int hashCode() {
        return code.hashCode();
    }
}
