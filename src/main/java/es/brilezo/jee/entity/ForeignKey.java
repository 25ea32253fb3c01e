/*
 * Describes an owning-side ManyToOne or OneToOne reference found by Introspector: the entity and
 * property holding it, the target entity, and whether it is optional.
 */
package es.brilezo.jee.entity;

import java.beans.IntrospectionException;
import java.io.Serializable;

public class ForeignKey implements Serializable {
    
    public Class targetEntity;
    public boolean optional;
    public Card card;
    public String onProperty;
    public Class onEntity;
    public enum Card {MTO, OTO}
    
    public String getTargetPk() throws IntrospectionException {
        EntityMetaData emd = Introspector.getEntityMetaData(targetEntity);
        return emd.id.get(0);
    }
    
    /**
     * Looks in the target's metadata for the back ref whose sourceFK names this property; returns
     * null when none matches.
     */
    public String getBackRef() throws IntrospectionException {
        EntityMetaData emd = Introspector.getEntityMetaData(targetEntity);
        for (String s : emd.br.keySet()) {
            BackRef br = emd.br.get(s);
            if (onProperty.equals(br.sourceFK)) {
                return s;
            }
        }
        return null;
    }
    
}
