/*
 * Callback for anything that must update itself when a persistence event arrives.
 */
package es.brilezo.jee.ejb.jms;

public interface Refreshable {
    public void refresh(PersistenceEvent pe) throws Exception;
}
