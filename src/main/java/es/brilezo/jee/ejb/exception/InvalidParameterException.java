/*
 * Checked exception for a rejected parameter that can name that parameter. Because it is marked as
 * an application exception with rollback=true, an EJB container rolls back the current transaction
 * and passes the exception to the caller unwrapped.
 */
package es.brilezo.jee.ejb.exception;

import javax.ejb.ApplicationException;

/**
 * Parameter is invalid
 */
@ApplicationException(rollback=true)
public class InvalidParameterException extends Exception {
    private String parameter;
    
    public InvalidParameterException() {
    }

    /**
     * Keeps only the message of the cause, not the cause itself.
     */
    public InvalidParameterException(Throwable t) {
        super(t.getMessage());
    }

    public InvalidParameterException(String msg) {
        super(msg);
    }

    public InvalidParameterException(String msg, String parameterName) {
        this(msg);
        this.parameter = parameterName;
    }

    public InvalidParameterException(String msg, String parameterName, Throwable t) {
        super(msg, t);
        this.parameter = parameterName;
    }
    
    public String getParameterName() {
        return parameter;
    }
}
