/*
 * Runs doTimeOut periodically through the container timer service, and recognises its own timers
 * by timer info equal to name. arrancaServicio creates one interval timer unless a timer with that
 * name exists, and paraServicio cancels each timer carrying the name. setIntervalo restarts the
 * timer when running, so a new interval takes effect. Subclasses supply the EJBContext and the
 * task.
 */
package es.brilezo.jee.ejb.timer;

import es.brilezo.jee.ejb.exception.InvalidParameterException;

import java.util.Collection;
import java.util.Date;

import javax.ejb.EJBContext;
import javax.ejb.TimedObject;
import javax.ejb.Timer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Implementa una estructura para crear periodicamente
 * un hilo que realice una tarea periodica
 */
public abstract class AbstractTimedBean implements TimedObject, TimedBean {

	private static final Logger log=LoggerFactory.getLogger(AbstractTimedBean.class);
	
	String name;
	long intervalo;

	public AbstractTimedBean(String name,long intervalo) {
		// Without a name, the object's own toString() becomes the timer identity.
		this.name = name != null ? name : toString();
		this.intervalo = intervalo;
	}

  /**
   * timeout handler method
   */
  public void ejbTimeout(Timer timer) {
		log.info("timeout {}",timer.getInfo());
    // If two timers with this name exist, the expiring one is cancelled, yet this expiry still
    // runs doTimeOut.
    if(isDuplicate()) {
      timer.cancel();
    }
    doTimeOut(timer);
  }

	protected abstract void doTimeOut(Timer timer);

	@Override
	public void setIntervalo(long valor) throws InvalidParameterException {
		intervalo = valor;
    if(isRunning()) {
      paraServicio();
      arrancaServicio();
    }
	}

	@Override
	public String arrancaServicio() {
    if(isRunning()) {
			log.info("Servicio no arrancado porque ya estaba en marcha");
      return "El servicio ya esta en marcha ";
    }
		// The first expiry comes after a random delay under ten seconds, then repeats every
		// intervalo milliseconds, with name stored as the timer info.
		Timer t = getContext().getTimerService().createTimer(getFirstExpiration(), intervalo,name);
		log.info("Servicio creado {} coun un intervalo de {}",t.getNextTimeout(),intervalo);
    return "Servicio arrancado "+new Date();
	}

  public long getFirstExpiration() {
    // Milliseconds in [0, 10000); for example, Math.random() returning 0.25 gives 2500.
    return (long) (10000 * Math.random());
  }


  @Override
  public boolean isRunning() {
    boolean ret = false;
    
    Collection timers = getContext().getTimerService().getTimers();

    for (Object o : timers) {
      Timer t = (Timer) o;
			log.info("{} isRunning found: {}",super.toString(),t.getInfo());
      if(name.equals(t.getInfo())) {
        ret=true;
        break;
      }
    }
		log.info("{} isRunning: {}",super.toString(),ret);
    return ret;
  }

  /**
   * True once a second timer with the same name is seen; one or none gives false.
   */
  public boolean isDuplicate() {
    boolean found = false;
		Collection timers = getContext().getTimerService().getTimers();
    for (Object o : timers) {
      Timer t = (Timer) o;
      if(name.equals(t.getInfo())) {
        if(found) {
          return true;
        }
        found=true;
      }
    }
    return false;
  }

	@Override
	public String paraServicio() {
    String s="El servicio no estaba en marcha";
		Collection timers = getContext().getTimerService().getTimers();
    for (Object o : timers) {
      Timer t = (Timer) o;
      // Every matching timer is cancelled, duplicates included, not just the first.
      if(name.equals(t.getInfo())) {
        t.cancel();
        s = "Serivicio detenido a las "+new Date();
      }
    }
		log.info("{} paraServicio: {}",super.toString(),s);
    return s;
  }

	protected abstract EJBContext getContext();

}
