/*
 * Controls a periodic service: start and stop return status text, the interval can change, and
 * running state can be queried.
 */
package es.brilezo.jee.ejb.timer;

import es.brilezo.jee.ejb.exception.InvalidParameterException;

public interface TimedBean {

	public abstract String arrancaServicio();

	public abstract String paraServicio();

	public abstract void setIntervalo(long valor) throws InvalidParameterException ;

  public boolean isRunning();

}
