package es.brilezo.jee.ejb.timer;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Resource;
import javax.ejb.EJBContext;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.ejb.Timer;

/**
 * The caller's periodic service, deployed with the example: counts its ticks.
 */
@Stateless
public class RelojBean extends AbstractTimedBean {

    static final AtomicInteger TICS = new AtomicInteger();
    /** Set, the next tick starts a second timer of the service, as two starts at once may. */
    static final AtomicBoolean DUPLICA = new AtomicBoolean();

    @Resource
    private SessionContext ctx;

    public RelojBean() {
        super("reloj", 100);
    }

    @Override
    public long getFirstExpiration() {
        return 10;
    }

    @Override
    protected void doTimeOut(Timer timer) {
        TICS.incrementAndGet();
        if (DUPLICA.compareAndSet(true, false)) {
            ctx.getTimerService().createTimer(getFirstExpiration(), intervalo, name);
        }
    }

    @Override
    protected EJBContext getContext() {
        return ctx;
    }
}
