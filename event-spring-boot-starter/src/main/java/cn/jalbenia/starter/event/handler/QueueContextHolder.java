/*
 * Supplies the default way to take a queue definition from an @EventPublisher annotation,
 * returning null when its binding is incomplete.
 */
package cn.jalbenia.starter.event.handler;

import cn.jalbenia.starter.event.annoation.EventPublisher;
import cn.jalbenia.starter.event.property.EventQueueContext;
import cn.hutool.core.util.StrUtil;

public interface QueueContextHolder extends EventContextHolder {

    default EventQueueContext buildEventQueueContexts(EventPublisher eventPublisher) {
        // All four checks must pass: a non-empty routing key and a queue whose name and value are
        // both non-empty; anything less yields null.
        if (eventPublisher.binding() != null &&
                StrUtil.isNotEmpty(eventPublisher.binding().key()) &&
                eventPublisher.binding().queue() != null &&
                StrUtil.isNotEmpty(eventPublisher.binding().queue().name()) &&
                StrUtil.isNotEmpty(eventPublisher.binding().queue().value())
        ) {
            return process(eventPublisher.binding().queue());
        }
        return null;
    }

}
