/*
 * Unchecked exception carrying only a message, with no cause.
 */
package cn.jalbenia.starter.event.exception;

/**
 * Event Method Not Found异常
 *
 */
public class EventMethodNodFoundException extends RuntimeException {

    public EventMethodNodFoundException(final String message) {

        super(message);
    }
}
