/*
 * Unchecked exception carrying only a message, with no cause.
 */
package cn.jalbenia.starter.event.exception;

/**
 * Event Push异常
 *
 */
public class EventPushRemoteException extends RuntimeException {

    public EventPushRemoteException(final String message) {

        super(message);
    }
}
