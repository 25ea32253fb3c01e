/*
 * Holds the started container and the looked-up beans and JMS objects in static fields, which stay
 * null until arranca first runs; Ejemplo.une copies them into the client classes.
 */
package es.brilezo.example;

import es.brilezo.jee.ejb.request.AppController;
import es.brilezo.jee.ejb.request.RemoteFacade;

import java.util.Properties;

import javax.ejb.embeddable.EJBContainer;
import javax.jms.ConnectionFactory;
import javax.jms.Topic;
import javax.naming.Context;
import javax.naming.InitialContext;

/**
 * Arranca una vez el contenedor EJB embebido (OpenEJB) con la base de datos HSQLDB en memoria y
 * el broker JMS, y da acceso a los beans y recursos JMS del ejemplo.
 */
public class Servidor {

    public static final String MODULO = "java:global/ejemplo/";

    private static EJBContainer container;
    public static AppController ac;
    public static RemoteFacade facade;
    public static ConnectionFactory cf;
    public static Topic topic;

    /**
     * Synchronized and guarded by container, so concurrent or repeated calls start a single
     * container; each call returns a new context from it.
     */
    public static synchronized Context arranca() throws Exception {
        if (container == null) {
            Properties p = new Properties();
            // Resource declarations: a JTA data source on an in-memory HSQLDB, whose rows vanish
            // when the JVM exits, and a non-persistent in-VM ActiveMQ broker.
            p.put("ejemploDS", "new://Resource?type=DataSource");
            p.put("ejemploDS.JdbcDriver", "org.hsqldb.jdbcDriver");
            p.put("ejemploDS.JdbcUrl", "jdbc:hsqldb:mem:ejemplo");
            p.put("ejemploDS.JtaManaged", "true");
            p.put("amq", "new://Resource?type=ActiveMQResourceAdapter");
            p.put("amq.BrokerXmlConfig", "broker:(vm://localhost)?useJmx=false&persistent=false");
            p.put("amq.ServerUrl", "vm://localhost?waitForStart=20000&async=true&jms.trustAllPackages=true");
            p.put("jms/ConnectionFactory", "new://Resource?type=javax.jms.ConnectionFactory");
            p.put("jms/ConnectionFactory.ResourceAdapter", "amq");
            p.put("jms/Topic", "new://Resource?type=javax.jms.Topic");
            container = EJBContainer.createEJBContainer(p);
            Context ctx = container.getContext();
            // Portable global JNDI names: the module prefix, the bean name, then the interface
            // after "!".
            ac = (AppController) ctx.lookup(MODULO + "AppControllerBean!" + AppController.class.getName());
            facade = (RemoteFacade) ctx.lookup(MODULO + "FacadeBean!" + RemoteFacade.class.getName());
            // The JMS objects are found by their resource ids through a plain InitialContext, not
            // the container context.
            InitialContext ic = new InitialContext();
            cf = (ConnectionFactory) ic.lookup("jms/ConnectionFactory");
            topic = (Topic) ic.lookup("jms/Topic");
        }
        return container.getContext();
    }
}
