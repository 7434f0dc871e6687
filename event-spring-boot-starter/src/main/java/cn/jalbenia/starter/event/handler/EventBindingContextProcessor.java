/*
 * Scans bean methods for listener and publisher annotations and records the resulting binding
 * contexts in EventContext under the bean name and method name. A listener gets one context per
 * keyed binding, or else a single topic-exchange context built from its routing key, its queue
 * name and its own arguments. A publisher gets one context from a complete binding, else from a
 * complete exchange, else null. Queue names come from EventQueueContextProcessor.
 */
package cn.jalbenia.starter.event.handler;

import cn.jalbenia.starter.event.annoation.EventBinding;
import cn.jalbenia.starter.event.annoation.EventListener;
import cn.jalbenia.starter.event.annoation.EventMulticaster;
import cn.jalbenia.starter.event.annoation.EventPublisher;
import cn.jalbenia.starter.event.common.Constants;
import cn.jalbenia.starter.event.enums.ExchangeTypeEnum;
import cn.jalbenia.starter.event.property.EventBindingContext;
import cn.jalbenia.starter.event.property.EventContext;
import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.StrUtil;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.extern.slf4j.Slf4j;
import org.springframework.core.annotation.AnnotationUtils;

/**
 * EventBindingContextProcessor
 *
 */
@Slf4j
@Data
@AllArgsConstructor
public class EventBindingContextProcessor implements BindingContextHolder {

    /**
     * Registry the process methods write into, keyed by bean name and method name.
     */
    private EventContext eventContext;

    private EventQueueContextProcessor eventQueueContextProcessor;

    private EventExchangeContextProcessor eventExchangeContextProcessor;

    @Override
    public void processListener(final Object bean, final String beanName, final Method method) {

        // findAnnotation also searches overridden methods and meta-annotations; methods without a
        // listener annotation are skipped.
        EventListener eventListener = AnnotationUtils.findAnnotation(method, EventListener.class);
        if (Objects.nonNull(eventListener)) {
            // The routing key and queue name are computed in advance and used only if the listener
            // declares no bindings.
            eventContext.addBindings(beanName, method.getName(), buildEventBindingsContexts(eventListener,
                    getRoutingKey(eventListener), eventQueueContextProcessor.getQueueName(bean, beanName, method)));
        }
    }

    @Override
    public void processPublisher(final Object bean, final String beanName, final Method method) {

        EventPublisher eventPublisher = AnnotationUtils.findAnnotation(method, EventPublisher.class);
        if (Objects.nonNull(eventPublisher)) {
            // The context is null when neither binding nor exchange is complete, and it is passed
            // on to addBinding as is.
            eventContext.addBinding(beanName, method.getName(), buildEventBindingsContext(eventPublisher));
        }
    }

    @Override
    public void processMulticaster(final Object bean, final String beanName, final Method method) {

        // multicaster bindings are looked up but not registered
        EventMulticaster eventMulticaster = AnnotationUtils.findAnnotation(method, EventMulticaster.class);
    }

    @Override
    public List<EventBindingContext> buildEventBindingsContexts(final EventListener eventListener,
            final String defaultListenerKey, final String defaultQueueName) {

        // Each binding maps to one queue annotation, so the list is non-empty whenever bindings
        // exist and this branch is taken for any declared binding.
        if (eventListener.bindings().length > 0 && CollectionUtil.isNotEmpty(Arrays.stream(eventListener.bindings())
                .map(EventBinding::queue).collect(Collectors.toList()))) {
            // Bindings without a key are left out.
            return (Arrays.stream(eventListener.bindings())
                    .map(eventBinding -> process(eventBinding, eventListener.definition()))
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList()));
        }
        // Fallback: key "stock.low" and queue "q1" give a context binding q1 to
        // event.topic.exchange with "stock.low" and the listener-level arguments.
        return Arrays.asList(new EventBindingContext(defaultListenerKey,
                Constants.EVENT_TOPIC_EXCHANGE, ExchangeTypeEnum.TOPIC, defaultQueueName,
                getArguments(eventListener.arguments())));
    }

    @Override
    public EventBindingContext buildEventBindingsContext(final EventPublisher eventPublisher) {

        // The binding is used only with a key and an exchange annotation whose name and value are
        // both non-empty.
        if (Objects.nonNull(eventPublisher.binding()) && StrUtil.isNotEmpty(eventPublisher.binding().key())
                && eventPublisher.binding().exchange() != null
                && StrUtil.isNotEmpty(eventPublisher.binding().exchange().name())
                && StrUtil.isNotEmpty(eventPublisher.binding().exchange().value())) {
            return process(eventPublisher.binding(), eventPublisher.definition());
        } else {
            if (Objects.nonNull(eventPublisher.exchange()) && StrUtil.isNotEmpty(eventPublisher.exchange().name())
                    && StrUtil.isNotEmpty(eventPublisher.exchange().value())) {
                // Joins key and code as listeners do, so a publisher with key "stock" and code
                // "low" sends with "stock.low"; the queue is null and the arguments come from the
                // exchange annotation.
                return new EventBindingContext(
                        String.format(Constants.ROUTING_KEY_TEMPLATE, eventPublisher.key(),
                                eventPublisher.definition().getCode()),
                        eventPublisher.exchange().name(), eventPublisher.exchange().type(), null,
                        getArguments(eventPublisher.exchange().arguments()));
            }
        }
        return null;
    }
}
