package cn.jalbenia.starter.event.handler;

import cn.jalbenia.starter.event.annoation.EventListener;
import cn.jalbenia.starter.event.exception.EventConfigException;
import cn.jalbenia.starter.event.property.EventContext;
import cn.jalbenia.starter.event.property.ListenerContext;

import java.lang.reflect.Method;

import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.core.annotation.AnnotationUtils;

@Data
public class ListenerContextProcessor implements ListenerInvokeHolder<ListenerContext> {


    private static final Logger log = LoggerFactory.getLogger(ListenerContextProcessor.class);

    private final EventContext eventContext;
    private final RabbitAdmin rabbitAdmin;


    public ListenerContextProcessor(EventContext eventContext, RabbitAdmin rabbitAdmin) {
        this.eventContext = eventContext;
        this.rabbitAdmin = rabbitAdmin;
    }

    @Override
    public ListenerContext processListenerInvoke(Object bean, String beanName, Method method) {
        // findAnnotation also looks at meta-annotations and at the same method on superclasses and
        // interfaces, so a listener inherited from an interface method is still found.
        EventListener eventListener = AnnotationUtils.findAnnotation(method, EventListener.class);
        if (eventListener != null) {
            // The RabbitAdmin passed in is stored in every context, and
            // ListenerContainerInitializer uses it as each container's AmqpAdmin.
            ListenerContext listenerContext = new ListenerContext(
                    eventListener.exclusive(),
                    eventListener.priority(),
                    eventListener.concurrency(),
                    eventListener.group(),
                    eventListener.autoStartup(),
                    eventListener.ackMode(),
                    eventListener.schemaClass(),
                    eventListener.reTry(),
                    eventListener.prefetchCount(),
                    getArguments(eventListener.arguments()),
                    rabbitAdmin);
            // Queue names follow the same rules used to declare listener queues, so the container
            // consumes exactly those queues. Without queues or bindings this is
            // "beanName.methodName".
            listenerContext.getQueueNames().addAll(getQueueNames(bean, beanName, method, eventListener));
            // Adds to the shared list. ListenerContainerInitializer later builds one container for
            // each entry.
            eventContext.getListenerContexts().add(listenerContext);
            return listenerContext;
        } else {
            // Callers must only pass methods that carry @EventListener. Any other method stops
            // configuration with this exception and adds nothing to the shared list.
            throw new EventConfigException("not find @EventListener");
        }
    }

    /**
     * Does nothing. All of this processor's work happens in processListenerInvoke.
     */
    @Override
    public void processListener(Object bean, String beanName, Method method) {

    }
}
