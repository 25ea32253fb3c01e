/*
 * A mutable holder for copied or cut entity references and their entity type. For a cut, it also
 * records the owning type, pk and property, the tree path and the child indexes the refs came
 * from. toString lists these fields except the property.
 */
package es.brilezo.jee.ejb.swing;

import es.brilezo.jee.entity.EntityRef;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.tree.TreePath;

public class Clipboard {
    public List<EntityRef> content = new ArrayList();
    public Class clipboardType = null;    
    public boolean isCut=false;
    public Class fromType;
    public Object fromPk;
    public String fromPropterty;
    public TreePath cutFromTp;
    public int[] cutChildIdxs = new int[0];
   
    
    public String toString() {
        return "Clipboard. content =" + content +" type= " + clipboardType + " isCut=" + isCut + " cutFromType=" + fromType + " cutFromPk="+fromPk + " cutFromTp=" + cutFromTp +" cutChildIdxs" + Arrays.toString(cutChildIdxs);
    }
    
}
