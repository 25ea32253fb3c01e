package es.brilezo.jee.ejb.request;

import es.brilezo.jee.entity.EntityMetaData;
import es.brilezo.jee.entity.ForeignKey;
import es.brilezo.jee.entity.Introspector;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class SearchUtil {

    public static final int MAX_SEARCH_RESULTS = 1000;

    public static List<?> search(Class c, List<?> fullList, String property, String _query) {
        return search(c,fullList,property,_query, MAX_SEARCH_RESULTS);
    }
    public static List<?> search(Class c, List<?> fullList, String property, String _query, int maxResults) {

        long ts = System.currentTimeMillis();
        try {
            // obtenemos metadatos de la entidad
            EntityMetaData emd = Introspector.getEntityMetaData(c);
            
            // quitamos acentos que pudiera traer la query
            _query = DefaultController.quitaAzentos(_query);

            // hits completos
            List result0 = new ArrayList();

            // hits parciales (query100% contenida en alguna propiedad
            List result1 = new ArrayList();

            // hits parciales (query parcialmente contenida en alguna propiedad
            List[] result2 = null;

            // partir la query en palabras para hacer el match
            List<String> queryTokens = new ArrayList<String>();
            StringTokenizer tokenizer = new StringTokenizer(_query);
            while (tokenizer.hasMoreTokens()) {
                queryTokens.add(tokenizer.nextToken());
            }

            // hits a nivel de palabra..
            int words = queryTokens.size();
            result2 = new List[words];
            for (int i = 0; i < words; i++) {
                result2[i] = new ArrayList();
            }
            
            Method m = null, m2 = null;

            try {
                if (property == null) {
                    m = emd.clazz.getMethod("paramString", null);
                } else {
                    Map<String, PropertyDescriptor> pdMap = (Map<String, PropertyDescriptor>) Introspector.getBeanInfo(emd.clazz).getBeanDescriptor().getValue("pdMap");
                    m = pdMap.get(property).getReadMethod();
                    if(emd.fk.containsKey(property)) {
                        ForeignKey fk = emd.fk.get(property);
                        if(fk != null) {
                            try {
                                m2 = fk.targetEntity.getMethod("paramString", null);
                            } catch (NoSuchMethodException ex) {
                            }
                        }
                    }
                }
            } catch (NoSuchMethodException ex) {
            }
                    
            int index = 0;

            for (int i = 0; i < fullList.size(); i++) {
                index = i;
                Object o = fullList.get(i);

                String desc = null;

                if(m2 != null) {
                    // paramString de la entidad referenciada por la propiedad
                    Object oo = m.invoke(o, null);
                    if(oo != null) {
                        desc = String.valueOf(m2.invoke(oo, null));
                    }                    
                } else if (m != null) {
                    // paramString de la entidad o valor de la propiedad
                    desc = String.valueOf(m.invoke(o, null));
                } else {
                    // toString de la entidad
                    desc = String.valueOf(o);
                }
                if (desc != null) {
                    // quitamos acentos que pudiera tener la descripcion,
                    // para permitir hacer match con query sin acentos
                    desc = DefaultController.quitaAzentos(desc);

                    // checamos si hay match completo
                    if (desc.startsWith(_query)) {
                        result0.add(o);

                        // se cumple condicion de exito,
                        // agregamos a result1 si hay match parcial 1
                    } else if (desc.contains(_query)) {
                        result1.add(o);


                        // o, se cumple condicion de exito,
                        // agregamos a result2 si hay match a nivel palabra

                        // si hay mas de un token (palabra) en la query, 
                        // checamos si hay match con las palabras..
                    } else if (words > 1) {

                        // reached the threshold for partial matches? give up.
                        if (result2[0].size() >= maxResults) {
                            continue;
                        }
                        
                        int hits = 0;
                        for (int j = 0; j < queryTokens.size(); j++) {
                            // FIXME: sera mejor contains o match de expresion regular?
                            if (desc.contains(queryTokens.get(j))) {
                                hits++;
                            }
                        }
                        // hay hits?
                        if (hits > 0) {
                            // sumamos con los demas
                            result2[words - hits].add(o);
                        }
                    }


                    // reached the threshold for perfect matches? give up.
                    if (result0.size() >= maxResults) {
                        break;
                    }
                }
            } // for

            // done searching.. return results

            // si se da el caso, agregamos a los hits perfectos
            // los hits parciales
            if (result0.size() < maxResults) {
                result0.addAll(result1);

                // si aun se da el caso, agregamos los parciales a nivel palabra
                // primero los que coincidan con mas palabras de la query
                if (result0.size() < maxResults) {
                    for (int i = 0; i < result2.length; i++) {
                        result0.addAll(result2[i]);
                        // hasta llegar al limite de hits
                        if (result0.size() >= maxResults) {
                            break;
                        }
                    }
                }
            }
            ts = System.currentTimeMillis() - ts;
            return result0;
        } catch (Throwable t) {
            t.printStackTrace(System.err);
            throw new RuntimeException(t);
        }
    }

}
