/*
 * Pairs a primary key with display text. Equality and hashing use only pk, while toString shows
 * desc and ordering sorts by desc, treating a null desc as empty.
 */
package es.brilezo.jee.entity;

import java.io.Serializable;

public class EntityRef implements Serializable, Comparable {

    public Object pk;
    public String desc;

    public EntityRef(Object pk, String desc) {
        this.pk = pk;
        this.desc = desc;
    }
    
    public EntityRef() {
        pk = null;
        desc = null;
    }
    
    /**
     * String.valueOf turns any description object into text, so a null desc becomes the string
     * "null".
     */
    public EntityRef(Object pk, Object desc) {
        this.pk = pk;
        this.desc = String.valueOf(desc);
    }       

    @Override
    public String toString() {
        return desc;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        EntityRef other = (EntityRef) obj;
        if (this.pk != other.pk && (this.pk == null || !this.pk.equals(other.pk))) {
            return false;
        }
        return true;
    }

    /**
     * Equal pks return 0 before any text is compared, so refs with the same pk but different text
     * compare as 0; a non-EntityRef argument gives -1.
     */
    public int compareTo(Object o) {
        if (equals(o)) {
            return 0;
        } else if (o instanceof EntityRef) {
            EntityRef other = (EntityRef) o;
            String s1 = this.desc != null? this.desc:"";
            String s2 = other.desc != null? other.desc:"";
            return s1.compareTo(s2);
        } else {
            return -1;
        }
    }
    

    @Override
    public int hashCode() {
        // Two null pks are equal, so they share one hash.
        return pk != null? pk.hashCode() : 0;
    }
}
