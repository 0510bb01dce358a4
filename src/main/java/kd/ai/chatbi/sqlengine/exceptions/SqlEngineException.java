/*
 * Unchecked exception for SQL engine errors, with an optional cause.
 */
package kd.ai.chatbi.sqlengine.exceptions;

public class SqlEngineException extends RuntimeException {

    public SqlEngineException(String message) {
        super(message);
    }

    public SqlEngineException(String message, Throwable t) {
        super(message, t);
    }
}
