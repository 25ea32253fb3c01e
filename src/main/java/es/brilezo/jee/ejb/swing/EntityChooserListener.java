/*
 * Callback that receives the source, the entity class and the key of a chosen entity.
 */
package es.brilezo.jee.ejb.swing;

public interface EntityChooserListener {
    
    public void entityChosen( Object source, Class c, Object pk);
}
