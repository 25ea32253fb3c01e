/*
 * Stateless bean handing AbstractFacade its container-injected EntityManager; Servidor and
 * sirveFicheros look it up through different interface views.
 */
package es.brilezo.example;

import es.brilezo.jee.ejb.request.AbstractFacade;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

@Stateless
public class FacadeBean extends AbstractFacade {

    @PersistenceContext
    private EntityManager em;

    @Override
    public EntityManager getEntityManager() {
        return em;
    }
}
