/*
 * Collects RabbitMQ queue definitions from annotated bean methods into the shared EventContext.
 * For a method carrying @EventListener it builds one or more queue contexts through the
 * ListenerHolder rules, falling back to a name formed from the bean and method. For
 * @EventPublisher it adds the single queue taken from the publisher's binding.
 * EventQueuesInitializer later reads the same EventContext and declares each queue, so it only
 * sees contexts added here before it runs.
 */
package cn.jalbenia.starter.event.handler;

import cn.jalbenia.starter.event.annoation.EventListener;
import cn.jalbenia.starter.event.annoation.EventMulticaster;
import cn.jalbenia.starter.event.annoation.EventPublisher;
import cn.jalbenia.starter.event.property.EventContext;

import java.lang.reflect.Method;

import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.AnnotationUtils;

@Data
public class EventQueueContextProcessor implements QueueContextHolder {

    private static final Logger log = LoggerFactory.getLogger(EventQueueContextProcessor.class);

    private EventContext eventContext;

    public EventQueueContextProcessor(EventContext eventContext) {
        this.eventContext = eventContext;
    }

    @Override
    public void processListener(Object bean, String beanName, Method method) {
        EventListener eventListener = AnnotationUtils.findAnnotation(method, EventListener.class);
        if (eventListener != null) {
            // With bean name "orderService" and method "onPaid", the fallback name is
            // "orderService.onPaid"; it is used only when the annotation declares no queues or
            // bindings.
            String defaultQueueName = getQueueName(bean, beanName, method);
            eventContext.addQueues(buildEventQueueContexts(eventListener, defaultQueueName));
        }
    }

    @Override
    public void processPublisher(Object bean, String beanName, Method method) {
        EventPublisher eventPublisher = AnnotationUtils.findAnnotation(method, EventPublisher.class);

        if (eventPublisher != null) {
            // The built context is null unless the publisher binding has a key and a queue with
            // both name and value set.
            eventContext.addQueue(buildEventQueueContexts(eventPublisher));
        }
    }

    @Override
    public void processMulticaster(Object bean, String beanName, Method method) {
        EventMulticaster eventMulticaster = AnnotationUtils.findAnnotation(method, EventMulticaster.class);
    }
}
