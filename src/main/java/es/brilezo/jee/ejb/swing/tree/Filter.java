package es.brilezo.jee.ejb.swing.tree;

import es.brilezo.jee.ejb.exception.InvalidParameterException;

import java.io.Serializable;

import javax.persistence.EntityManager;

/**
 * Este filtro define si se muestra una entidad en el arbol de seleccion.
 * Recibe un EntityManager al arrancar.
 * El metodo isValid se consulta para cada entidad susceptible de ser mostrada.
 */
public interface Filter extends Serializable {
    /**
     * Called with the EntityManager before any isValid call.
     */
    void init(EntityManager em) throws InvalidParameterException;

    /**
     * Decides for each candidate entity whether it appears in the tree.
     */
    boolean isValid(EntityManager em, Object entity) throws InvalidParameterException;
}
