/*
 * Unchecked exception that adds a reTry flag to its message.
 */
package cn.jalbenia.starter.event.exception;

import lombok.Data;

/**
 * Event Method异常
 *
 */
@Data
public class EventMethodExecuteException extends RuntimeException {

    /**
     * Stays false under the one-argument constructor; Lombok generates its getter and setter.
     */
    private boolean reTry;

    public EventMethodExecuteException(final String message) {

        super(message);
    }

    public EventMethodExecuteException(final String message, final boolean reTry) {

        super(message);
        this.reTry = reTry;
    }
}
