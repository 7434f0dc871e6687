/*
 * Rules for deriving queue definitions from an @EventListener method. buildEventQueueContexts
 * chooses where the queues come from: explicitly declared queues, the queues of the listener's
 * bindings, or a single default queue named after the bean and method. process maps one
 * @EventQueue to a classic queue context, and getQueueNames reuses the same rules to report only
 * the resulting names, without touching any shared state.
 */
package cn.jalbenia.starter.event.handler;

import cn.jalbenia.starter.event.annoation.EventBinding;
import cn.jalbenia.starter.event.annoation.EventListener;
import cn.jalbenia.starter.event.annoation.EventQueue;
import cn.jalbenia.starter.event.enums.DurabilityEnum;
import cn.jalbenia.starter.event.enums.QueueTypeEnum;
import cn.jalbenia.starter.event.property.EventQueueContext;
import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.StrUtil;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public interface ListenerHolder extends ArgumentHolder {

    void processListener(Object bean, String beanName, Method method);


    /**
     * Returns null when both name and value are empty; the stream callers filter these nulls out.
     */
    default EventQueueContext process(EventQueue eventQueue) {
        if (StrUtil.isEmpty(eventQueue.name()) && StrUtil.isEmpty(eventQueue.value())) {
            return null;
        }
        Map<String, Object> argumentsMap = getArguments(eventQueue.arguments());
        return new EventQueueContext(
                QueueTypeEnum.CLASSIC,
                eventQueue.name(),
                DurabilityEnum.DURABLE,
                eventQueue.durable(),
                eventQueue.exclusive(),
                eventQueue.autoDelete(),
                argumentsMap);
    }


    /**
     * The bean object is not consulted; for bean "orderService" and method "onPaid" the result is
     * "orderService.onPaid".
     */
    default String getQueueName(Object bean, String beanName, Method method) {
        return String.format("%s.%s", beanName, method.getName());
    }

    default List<String> getQueueNames(Object bean, String beanName, Method method, EventListener eventListener) {
        String defaultQueueName = getQueueName(bean, beanName, method);
        // Builds the contexts afresh and keeps only their names, so it yields the same names that
        // processListener would register.
        return buildEventQueueContexts(eventListener, defaultQueueName).stream().map(EventQueueContext::getQueueName).collect(Collectors.toList());
    }

    /**
     * queuesToDeclare takes precedence over bindings, and either one suppresses the default queue;
     * if every entry of the chosen array is filtered out, the result is an empty list rather than
     * the default queue.
     */
    default List<EventQueueContext> buildEventQueueContexts(EventListener eventListener, String defaultQueueName) {
        if (eventListener.queuesToDeclare().length > 0) {
            // Entries with an empty name and value are left out.
            return Arrays.stream(eventListener.queuesToDeclare()).map(eventQueue -> process(eventQueue)).filter(Objects::nonNull).collect(Collectors.toList());
        } else if (eventListener.bindings().length > 0 && CollectionUtil.isNotEmpty(Arrays.stream(eventListener.bindings()).map(EventBinding::queue).collect(Collectors.toList()))) {
            return Arrays.stream(eventListener.bindings()).map(EventBinding::queue).map(eventQueue -> process(eventQueue)).filter(Objects::nonNull).collect(Collectors.toList());
        } else {
            // The default queue is always durable and non-exclusive; only auto-delete and the
            // arguments come from the listener annotation.
            Map<String, Object> argumentsMap = getArguments(eventListener.arguments());
            return Arrays.asList(new EventQueueContext(
                    QueueTypeEnum.CLASSIC,
                    defaultQueueName,
                    DurabilityEnum.DURABLE,
                    Boolean.TRUE,
                    Boolean.FALSE,
                    eventListener.autoDelete(),
                    argumentsMap));
        }
    }
}
