/*
 * Unchecked exception that EventContextHolder throws when no default exchange is configured.
 */
package cn.jalbenia.starter.event.exception;

/**
 * Event Config异常
 *
 */
public class EventConfigException extends RuntimeException {

    public EventConfigException(final String message) {

        super(message);
    }
}
