/*
 * A watchdog thread that calls ac.check() every three seconds for as long as calls succeed. The
 * first Throwable ends the process: from the check, from the sleep, or from an interrupt. Before
 * exiting it prints the stack trace, logs the connection-lost message and shows a modal dialog on
 * the event thread.
 */
package es.brilezo.jee.ejb.request.client;

import es.brilezo.jee.ejb.request.AppController;

import java.awt.EventQueue;

import javax.swing.JOptionPane;

public class ServerChecker extends Thread{
    AppController ac;
    public ServerChecker(AppController ac){
        this.ac = ac;    
    }
    public void run(){
        while(true){        	
        	long ts = -1l;
        	long max = 0;
            try{
            	long start = System.currentTimeMillis();
                // A check that throws skips the sleep and goes straight to shutdown.
                ac.check();
                long elapsed = System.currentTimeMillis() - start;
                if (elapsed > max) {
                    max = elapsed;
                }
                start = System.currentTimeMillis();
                Thread.sleep(3000);
            }catch(Throwable t){
                t.printStackTrace();
                System.err.println("Se perdio la conexion con el servidor");
                // A fallback thread exits after five seconds on its own, so the process ends even
                // if nobody dismisses the dialog.
                Thread th = new Thread(){
                    public void run(){
                        try{                        
                            Thread.sleep(5000);
                        }catch(Exception e){ }
                        System.exit(0);
                    }
                };
                th.start();
                try {
                    // invokeAndWait blocks this thread until the user closes the dialog, or until
                    // the fallback exits first.
                    EventQueue.invokeAndWait(new Runnable() { public void run() {
                        JOptionPane.showMessageDialog(null, "Se perdio la conexion con el servidor");
                    }});
                } catch (Exception e) {
                }
                System.exit(0);
            }            
        }
    }
}
