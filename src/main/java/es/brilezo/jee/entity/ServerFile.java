package es.brilezo.jee.entity;

import es.brilezo.util.Util;

import java.io.Serializable;

/**
 * File kept on the server's disk (the @File columns), carried to the client with its bytes.
 * LobFile is its twin kept in the database.
 */
public class ServerFile implements Serializable, Comparable {

    private static final long serialVersionUID = 1L;

    public String name = "";
    public byte[] data = new byte[0];

    public ServerFile() {}

    public ServerFile(java.io.File f) throws Exception {
        this.data = Util.readFileToByteArr(f);
        this.name = f.getName();
    }

    public java.io.File getTempFile() throws Exception {
        java.io.File tempFile = new java.io.File(LobFile.TEMP_DIR, System.currentTimeMillis() + name);
        Util.writeFile(tempFile, data);
        tempFile.deleteOnExit();
        return tempFile;
    }

    public int compareTo(Object o) {
        return name.compareTo(((ServerFile) o).name);
    }

    @Override
    public String toString() {
        return name;
    }
}
