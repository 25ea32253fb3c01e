/*
 * Carries a file's bytes with a name and content type, built from a disk file, from raw bytes, or
 * left empty. getTempFile writes the bytes back to a timestamp-named file in a fixed directory
 * created when the class loads, and the other methods derive display text, extension and content
 * family from the fields.
 */
package es.brilezo.jee.entity;

import es.brilezo.util.Util;

import java.io.Serializable;
import java.net.URLConnection;
import java.util.Arrays;

public class LobFile implements Serializable, Comparable {
    
    private static final long serialVersionUID = 1L;

    public LobFile() {}

    static java.io.File TEMP_DIR = new java.io.File("C:\\javatemp");
    static {
        TEMP_DIR.mkdirs();
    }

    public java.io.File getTempFile() throws Exception {
        // The millisecond prefix keeps repeated copies apart, e.g. 123456789report.pdf; the file
        // is deleted when the JVM exits.
        java.io.File tempFile = new java.io.File(TEMP_DIR, System.currentTimeMillis() + name);
        Util.writeFile(tempFile, data);
        tempFile.deleteOnExit();
        return tempFile;
    }

    public LobFile(java.io.File f) throws Exception {
        this.data = Util.readFileToByteArr(f);
        this.contentType = URLConnection.guessContentTypeFromName(f.getName());
        // Spaces are removed from the stored name, e.g. "my file.pdf" becomes "myfile.pdf", while
        // the content type was guessed from the original name.
        this.name = f.getName().replace(" ", ""); 
    }

    public LobFile(java.io.File f, String contentType) throws Exception {
        this(f);
        this.contentType = contentType;
    }

    public LobFile(String name, String contentType, byte[] data) {
        this.name = name;
        this.data = data;
        this.contentType = contentType;
    }

    public LobFile(String name, byte[] data) {
       this(name, null, data);
    }
    
    /**
     * Initializers run before every constructor body, so the no-arg form keeps empty bytes and
     * strings and the others overwrite them.
     */
    public byte[] data = new byte[0];
    public String contentType = "";
    public String name = "";

    /**
     * Takes everything after the first dot, upper-cased: "a.tar.gz" gives "TAR.GZ"; no dot gives
     * an empty string.
     */
    public String getExtension() {
        return name.indexOf(".") !=-1? name.substring(name.indexOf(".")+1).toUpperCase() : "";
    }

    public String getContentFamily() {
        // "image/png" gives "image". A value without a slash, or null, is returned as is.
        return contentType != null && contentType.indexOf("/") !=-1? contentType.substring(0, contentType.indexOf("/")).toLowerCase() : contentType;
    }

    public Boolean isEmpty() {
        return data.length == 0;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof LobFile) {
            LobFile sf = (LobFile) o;
            return sf !=null && (sf.hashCode() == hashCode() && Arrays.equals(data, sf.data));
        } else {
           return false; 
        }
    }

    public int compareTo(Object o) {
        // Only LobFile is ordered, in descending name order. Anything else returns -1.
        if (o instanceof LobFile) {
            LobFile other = (LobFile) o;
            return other.name != null? other.name.compareTo(name) : -1;
        } else {
            return -1;
        }
    }

    @Override
    public String toString() {
        if (data == null) {
            return "LobFile data is null";
        } else {            
            // Decimal units with integer division: 999 gives "999 bytes", 1500 gives "1 KB." and
            // 2500000 gives "2 MB.".
            String size = data.length <  1000? data.length+" bytes" : data.length <  1000000? data.length/1000+" KB." :  data.length/1000000+" MB.";
            return name + " ("+contentType+") - " + size;
        }
    }
    
}
