/*
 * Registry of the event setup built for the application: queues, exchanges, bindings, listener
 * definitions, message listener containers and invoke handlers. The add methods ignore null or
 * empty input. SimpleRemoteEventMessageListener reads queue names from it and looks up invoke
 * handlers by a topic.definition key or a topic.# key.
 */
package cn.jalbenia.starter.event.property;

import cn.hutool.core.collection.CollectionUtil;
import lombok.Data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.amqp.rabbit.listener.MessageListenerContainer;

/**
 * 事件上下文部分
 * @PackageName:cn.jalbenia.starter.event.property
 */
@Data
public final class EventContext {

    /**
     * Source of sequential container ids; each registered container takes the next number.
     */
    private final AtomicInteger counter = new AtomicInteger();

    /**
     * Static, so every EventContext instance shares this one map. It is filled through
     * getInvokeHandlerMap and read during message dispatch.
     */
    private static final Map<String, List<ListenerInvokeHandler>> invokeHandlerMap = new HashMap<>();

    /**
     * 队列信息
     */
    private List<EventQueueContext> queueContexts = new ArrayList<>(10);

    /**
     * 交换机信息
     */
    private List<EventExchangeContext> exchangeContexts = new ArrayList<>(10);

    /**
     * 绑定信息
     */
    private List<EventBindingContext> bindingContexts = new ArrayList<>(10);

    /**
     * 监听器信息
     */
    private List<ListenerContext> listenerContexts = new ArrayList<>(10);

    /**
     * 消息监听容器
     */
    private final Map<String, MessageListenerContainer> listenerContainers = new ConcurrentHashMap<>();

    public void putListenerContainer(MessageListenerContainer messageListenerContainer) {
        // Each container is stored under a fresh id; the first gets the suffix #0. Adding the same
        // container twice therefore keeps two entries.
        this.listenerContainers.put(getEndpointId(), messageListenerContainer);
    }

    public Collection<MessageListenerContainer> getListenerContainers() {
        // Read-only view backed by the live map, so containers added later also appear in it.
        return Collections.unmodifiableCollection(this.listenerContainers.values());
    }

    private String getEndpointId() {
        return "org.springframework.amqp.rabbit.RabbitListenerEndpointContainer#" + this.counter.getAndIncrement();
    }

    public void addQueue(EventQueueContext eventQueueContext) {
        if (eventQueueContext != null) {
            queueContexts.add(eventQueueContext);
        }
    }

    public void addQueues(List<EventQueueContext> eventQueueContexts) {
        if (CollectionUtil.isNotEmpty(eventQueueContexts)) {
            queueContexts.addAll(eventQueueContexts);
        }
    }

    public void addExchange(EventExchangeContext exchange) {
        if (exchange != null) {
            exchangeContexts.add(exchange);
        }
    }

    public void addExchanges(List<EventExchangeContext> exchanges) {
        if (CollectionUtil.isNotEmpty(exchanges)) {
            exchangeContexts.addAll(exchanges);
        }
    }

    public void addBinding(String beanName, String methodName, EventBindingContext binding) {
        if (binding != null) {
            bindingContexts.add(binding);
        }
    }

    public void addBindings(String beanName, String methodName, List<EventBindingContext> bindings) {
        if (CollectionUtil.isNotEmpty(bindings)) {
            bindingContexts.addAll(bindings);
        }
    }

    public List<ListenerInvokeHandler> getInvokeHandlers(String key) {
        // Returns null when no handler is registered under the key; callers substitute an empty
        // list.
        return invokeHandlerMap.get(key);
    }

    public Map<String, List<ListenerInvokeHandler>> getInvokeHandlerMap() {
        return invokeHandlerMap;
    }
}
