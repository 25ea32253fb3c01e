/*
 * Empty interface: it declares no methods, so implementing it adds no behaviour.
 */
package es.brilezo.jee.entity;

public interface Formatter {
}
