/*
 * Stateless bean giving the inherited AbstractAppController logic the EntityManager that the
 * container injects into em.
 */
package es.brilezo.example;

import es.brilezo.jee.ejb.request.AbstractAppController;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

@Stateless
public class AppControllerBean extends AbstractAppController {

    @PersistenceContext
    private EntityManager em;

    @Override
    protected EntityManager getEntityManager() {
        return em;
    }
}
