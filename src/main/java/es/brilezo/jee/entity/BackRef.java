package es.brilezo.jee.entity;

import java.beans.IntrospectionException;
import java.io.Serializable;

public class BackRef implements Serializable {
    
    public enum Card {MTM, OTO, OTM}    
    public Class source;
    public String sourceFK;
    public Card card;
    public String onProperty;
    public Class onClass;

    @Override
    public String toString() {
        return "source=" + source + " sourceFK=" + sourceFK + " card=" + card  + " onProperty=" + onProperty  + " belogsTo=" + onClass;
    }
    
    public String getSourcePk() throws IntrospectionException {
        EntityMetaData emd = Introspector.getEntityMetaData(source);
        return emd.id.get(0);
    }
    
    public String getSourceFk() throws IntrospectionException {
        // This path is for the owning ManyToMany side, which has no mappedBy. The code searches
        // the source entity for the inverse back ref whose mappedBy names this property. sourceFK
        // stays empty, as EntityEditor reads an empty one as the owning side.
        if (card==Card.MTM && (sourceFK == null || sourceFK.isEmpty())) {
            EntityMetaData emd = Introspector.getEntityMetaData(source);
            for (String s : emd.br.keySet()) {
                BackRef br = emd.br.get(s);
                if (br.card ==Card.MTM && br.source.equals(onClass) && onProperty.equals(br.sourceFK)) {
                    return s;
                }
            }
            // Returns null when no matching inverse back ref exists.
            return null;
        } else {
            return sourceFK;
        }
    }
}
