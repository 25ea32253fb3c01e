/*
 * Callback receiving the class and key list of several chosen entities.
 */
package es.brilezo.jee.ejb.swing;

import java.util.List;

public interface ManyEntityChooserListener  {
	public void entitiesChosen(Object source, Class c, List pks);
}
