/*
 * Holds a LobFile's name and content type without its bytes; the no-arg form and
 * EMPTY_LOB_FILE_REF start with empty strings.
 */
package es.brilezo.jee.entity;

import java.io.Serializable;

public class LobFileRef implements Serializable {
    public String contentType = "";
    public String name = "";
    
    public LobFileRef(LobFile lf) {
        this.contentType = lf.contentType;
        this.name = lf.name;
    }
   
    public LobFileRef() {}
    
    @Override
    public String toString() {
        return "LobFileRef: name=" + name + " c/t=" + contentType;
    }
    
    public static LobFileRef EMPTY_LOB_FILE_REF = new LobFileRef();
}
