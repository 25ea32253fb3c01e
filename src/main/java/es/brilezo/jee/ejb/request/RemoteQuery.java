/*
 * Packages serialisable query logic that runs against a supplied EntityManager.
 */
package es.brilezo.jee.ejb.request;

import java.io.Serializable;

import javax.persistence.EntityManager;

public interface RemoteQuery extends Serializable {

    public Object doQuery(EntityManager em);
}
