/*
 * Derives routing keys and binding contexts from listener and publisher annotations, using the
 * getArguments it inherits. process turns one keyed EventBinding into a context, getRoutingKey
 * joins the listener key and definition code, and getListenerKeys collects the routing keys of the
 * contexts an implementer builds, falling back to that single key. Implementers supply both build
 * methods.
 */
package cn.jalbenia.starter.event.handler;

import cn.jalbenia.starter.event.EventDefinition;
import cn.jalbenia.starter.event.annoation.EventBinding;
import cn.jalbenia.starter.event.annoation.EventListener;
import cn.jalbenia.starter.event.annoation.EventPublisher;
import cn.jalbenia.starter.event.common.Constants;
import cn.jalbenia.starter.event.property.EventBindingContext;
import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.StrUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * BindingContextHolder
 *
 */
public interface BindingContextHolder extends EventContextHolder {

    /**
     * Returns null when the binding has no key, and callers leave it out. The routing key is
     * key.code: "order" and "paid" give "order.paid".
     */
    default EventBindingContext process(final EventBinding eventBinding, final EventDefinition.Scope definition) {

        if (StrUtil.isEmpty(eventBinding.key())) {
            return null;
        }
        // The arguments travel with the context and are read by EventBindingInitializer only for
        // headers and system bindings; topic and direct bindings use the routing key alone.
        Map<String, Object> argumentsMap = getArguments(eventBinding.arguments());
        return new EventBindingContext(String.format(Constants.ROUTING_KEY_TEMPLATE,
                eventBinding.key(), definition.getCode()),
                eventBinding.exchange() != null ? eventBinding.exchange().name() : null,
                eventBinding.exchange() != null ? eventBinding.exchange().type() : null,
                eventBinding.queue() != null ? eventBinding.queue().name() : null,
                argumentsMap);
    }

    default String getListenerKey(final EventListener eventListener) {

        // An empty key becomes null, and getRoutingKey turns null back into an empty prefix.
        return StrUtil.isNotEmpty(eventListener.key()) ? eventListener.key() : null;
    }

    default String getRoutingKey(final EventListener eventListener) {

        final String routingKey = getListenerKey(eventListener);
        // With no listener key this is ".<code>", the key a publisher with an empty key sends.
        return String.format(Constants.ROUTING_KEY_TEMPLATE, StrUtil.nullToEmpty(routingKey), eventListener.definition().getCode());
    }

    default List<String> getListenerKeys(final EventListener eventListener) {

        // The queue name is passed as null because only the routing keys of the result are read.
        List<EventBindingContext> eventBindingContextList = buildEventBindingsContexts(eventListener, getRoutingKey(eventListener), null);
        if (CollectionUtil.isNotEmpty(eventBindingContextList)) {
            return eventBindingContextList.stream().map(EventBindingContext::getRoutingKey).collect(Collectors.toList());
        }
        // Reached when no context is built, for example when every declared binding has an empty
        // key and was dropped by process; key "stock" with code "low" gives "stock.low".
        return Arrays.asList(getRoutingKey(eventListener));
    }

    List<EventBindingContext> buildEventBindingsContexts(final EventListener eventListener,
            final String defaultListenerKey,
            final String defaultQueueName);

    EventBindingContext buildEventBindingsContext(final EventPublisher eventPublisher);
}
