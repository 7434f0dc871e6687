/*
 * Consumes JSON event messages from RabbitMQ and dispatches them to registered listener methods.
 * onMessage decodes the body into a SimpleEventMessage and calls onRemoteEvent. onRemoteEvent
 * looks up handlers in the EventContext by topic and definition, keeps only those bound to the
 * delivering queue, converts the payload to each handler's schema class and invokes the handler by
 * reflection. Each handler's acknowledge mode reaches onMessage through a thread-local. onMessage
 * then acks, nacks with or without requeue, or throws so the container's retry applies.
 */
package cn.jalbenia.starter.event.listener;

import cn.jalbenia.starter.event.exception.EventMethodExecuteException;
import cn.jalbenia.starter.event.exception.EventMethodNodFoundException;
import cn.jalbenia.starter.event.property.EventContext;
import cn.jalbenia.starter.event.property.ListenerInvokeHandler;
import cn.jalbenia.starter.event.property.SimpleEventMessage;
import cn.hutool.core.collection.CollectionUtil;

import com.alibaba.fastjson.JSON;
import com.rabbitmq.client.Channel;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.AcknowledgeMode;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.listener.api.ChannelAwareMessageListener;

/**
 * 简单的远端事件监听器实现
 *
 * @PackageName:cn.jalbenia.starter.event.listener
 */
public class SimpleRemoteEventMessageListener implements RemoteEventMessageListener<SimpleEventMessage>, ChannelAwareMessageListener {

    private static final Logger log = LoggerFactory.getLogger(SimpleRemoteEventMessageListener.class);

    /**
     * Carries the acknowledge mode of the last handler run on this thread from onRemoteEvent back
     * to onMessage. It stays null when no handler was reached.
     */
    private final ThreadLocal<AcknowledgeMode> threadLocal = new ThreadLocal<>();

    private EventContext eventContext;

    public SimpleRemoteEventMessageListener(EventContext eventContext) {
        this.eventContext = eventContext;
    }


    /**
     * 获取监听队列名称
     */
    public String[] getListeningQueues() {
        // Collects the names of all queue contexts held in EventContext, in their list order.
        return eventContext.getQueueContexts().stream().map(queue -> queue.getQueueName()).toArray(String[]::new);
    }

    @Override
    public void onMessage(Message message, Channel channel) {
        String queueName = message.getMessageProperties().getConsumerQueue();
        String messageStr = new String(message.getBody(), StandardCharsets.UTF_8);
        SimpleEventMessage event = JSON.parseObject(messageStr, SimpleEventMessage.class);
        log.info("接收到来自队列: [{}] => {}", queueName, event);
        // canAck becomes true when dispatch failed and the message should be rejected. reQueue is
        // taken from the handler's retry flag, and only for execution failures.
        Boolean canAck = false;
        Boolean reQueue = false;
        try {
            onRemoteEvent(queueName, event);
        } catch (EventMethodNodFoundException e) {
            log.warn("未找到监听方法, 拒绝消费信息");
            canAck = true;
        } catch (EventMethodExecuteException e) {
            log.warn("调用监听方法异常, 拒绝消费信息");
            canAck = true;
            reQueue = e.isReTry();
        } catch (Exception e) {
            log.error("调用监听方法异常, 拒绝消费信息: ", e);
            canAck = true;
        }
        try {
            // With no mode recorded, for example when no handler matched, nothing is acked or
            // nacked here.
            AcknowledgeMode acknowledgeMode = threadLocal.get();
            if (acknowledgeMode == null) {

            } else if (acknowledgeMode.isAutoAck()) {
                //自动签收
            } else if (acknowledgeMode.isManual()) {
                // In manual mode a failed dispatch is nacked for this delivery only, and requeued
                // if the handler allows retry; a successful dispatch is acked.
                if (canAck) {
                    channel.basicNack(message.getMessageProperties().getDeliveryTag(), false, reQueue);
                } else {
                    channel.basicAck(message.getMessageProperties().getDeliveryTag(), false);
                }
            } else {
                // The remaining mode is AUTO. Throwing makes the container treat the delivery as
                // failed so that its retry policy runs; on success the container acks by itself.
                if (canAck) {
                    //消息自定义签收 + 模式为AUTO 出现异常应当抛出异常 走重试策略
                    if (acknowledgeMode == AcknowledgeMode.AUTO) {
                        throw new EventMethodExecuteException("执行调用监听方法异常");
                    }
                }
            }
        } catch (IOException e) {
            log.error("消费消息basicAck/basicNack异常: ", e);
        } finally {
            // Clearing the thread-local stops a pooled consumer thread from carrying this
            // message's mode into the next delivery. This also runs when the AUTO branch throws.
            if (threadLocal.get() != null) {
                threadLocal.remove();
            }
        }

    }

    @Override
    public void onRemoteEvent(String queueName, SimpleEventMessage event) {
        log.info("开始执行对应监听方法");
        try {
            // Handlers are looked up under topic.definition and under topic.#, where the second
            // key matches every definition of the topic. For topic order with definition CREATED,
            // the keys are order.CREATED and order.#.
            String listenerKey = String.format("%s.%s", event.getTopic(), event.getDefinition());
            String allScopesKey = String.format("%s.%s", event.getTopic(), "#");
            List<ListenerInvokeHandler> listeners = Optional.ofNullable(eventContext.getInvokeHandlers(listenerKey)).orElseGet(() -> new ArrayList<>());
            List<ListenerInvokeHandler> allScopesListeners = Optional.ofNullable(eventContext.getInvokeHandlers(allScopesKey)).orElseGet(() -> new ArrayList<>());
            // The set drops a handler registered under both keys, so that handler runs once.
            Set<ListenerInvokeHandler> listenerInvokeHandlers = new HashSet<>(listeners.size() + allScopesListeners.size());
            listenerInvokeHandlers.addAll(listeners);
            listenerInvokeHandlers.addAll(allScopesListeners);
            if (CollectionUtil.isEmpty(listenerInvokeHandlers)) {
                throw new EventMethodNodFoundException("监听方法未找到");
            }
            //过滤消费队列
            Map<List<String>, List<ListenerInvokeHandler>> queueNameMap = listenerInvokeHandlers.stream().collect(Collectors.groupingBy(listenerInvokeHandler -> listenerInvokeHandler.getQueueNames()));
            // Handlers are grouped by their queue-name list. Every group that contains this queue
            // runs.
            AtomicReference<List<ListenerInvokeHandler>> targetListeners = new AtomicReference<>(new ArrayList<>());
            // For example, with handler A on [q1, q2] and handler B on [q3], a delivery from q1
            // runs only A.
            queueNameMap.entrySet().stream().forEach(queueNames -> {
                if (queueNames.getKey().contains(queueName)) {
                    targetListeners.get().addAll(queueNames.getValue());
                }
            });
            if (CollectionUtil.isEmpty(targetListeners.get())) {
                throw new EventMethodNodFoundException("队列消费者未找到");
            }
            // Handlers run one after another, and the first failure stops the rest, so later
            // handlers never see this message.
            targetListeners.get().stream().forEach(listenerInvokeHandler -> {
                try {
                    AcknowledgeMode ackMode = listenerInvokeHandler.getListenerContext().getAckMode();
                    // The mode is recorded before invocation so that onMessage knows it even when
                    // the call fails.
                    threadLocal.set(ackMode);
                    Object listenerInvokeBean = listenerInvokeHandler.getBean();
                    Method listenerInvokeMethod = listenerInvokeHandler.getMethod();
                    //可能是各种类型的实体类
                    Class targetParamClass = listenerInvokeHandler.getListenerContext().getSchemaClass();
                    // The payload is JSON text parsed again for each handler's schema class, so
                    // handlers with different parameter types can share one event.
                    Object paramData = JSON.parseObject(event.getMessage(), targetParamClass);
                    listenerInvokeMethod.invoke(listenerInvokeBean, paramData);
                } catch (Exception e) {
                    log.error("执行调用监听方法异常: ", e);
                    //出现异常判断是否选择重试
                    throw new EventMethodExecuteException(e.getMessage(), listenerInvokeHandler.getListenerContext().isReTry());
                }
            });
        } catch (EventMethodExecuteException e) {
            // Execution failures keep their retry flag. Any other exception is rewrapped as an
            // EventMethodExecuteException built from its message alone.
            throw e;
        } catch (Exception e) {
            throw new EventMethodExecuteException(e.getMessage());
        }

    }
}
