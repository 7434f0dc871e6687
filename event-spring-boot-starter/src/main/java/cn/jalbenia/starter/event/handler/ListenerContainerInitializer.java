/*
 * Turns each listener context collected in the shared EventContext into a RabbitMQ listener
 * container when Spring initializes this bean, and destroys those containers when the bean is
 * disposed. afterPropertiesSet calls initialize, which reads every ListenerContext, combines the
 * per-listener settings with the global prefetch fallback, the shared message listener and the
 * connection factory, then registers each container back into EventContext. All listener contexts
 * must already be in EventContext when afterPropertiesSet runs, because the list is read only
 * once. destroy later walks the containers that initialize registered.
 */
package cn.jalbenia.starter.event.handler;

import cn.jalbenia.starter.event.listener.SimpleRemoteEventMessageListener;
import cn.jalbenia.starter.event.property.EventContext;
import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.StrUtil;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.rabbit.config.SimpleRabbitListenerContainerFactory;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.listener.MessageListenerContainer;
import org.springframework.amqp.rabbit.listener.SimpleMessageListenerContainer;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * @Description 事件监听容器初始化
 */
public class ListenerContainerInitializer implements InitializingBean, DisposableBean {

    private static final Logger log = LoggerFactory.getLogger(ListenerContainerInitializer.class);

    private final EventContext eventContext;
    /**
     * Global prefetch fallback, used only when a listener's own value is below 1: a listener value
     * of 0 with a global 250 gives 250, while a listener value of 10 keeps 10. It is unboxed to
     * int in that case, so it must be non-null whenever any listener leaves its own value below 1.
     */
    private final Integer prefetchCount;
    private final SimpleRemoteEventMessageListener simpleRemoteEventMessageListener;
    private final CachingConnectionFactory cachingConnectionFactory;
    private final SimpleRabbitListenerContainerFactory simpleRabbitListenerContainerFactory;

    public ListenerContainerInitializer(EventContext eventContext,
                                        Integer prefetchCount,
                                        SimpleRemoteEventMessageListener simpleRemoteEventMessageListener,
                                        CachingConnectionFactory cachingConnectionFactory,
                                        SimpleRabbitListenerContainerFactory simpleRabbitListenerContainerFactory
    ) {
        this.eventContext = eventContext;
        this.prefetchCount = prefetchCount;
        this.simpleRemoteEventMessageListener = simpleRemoteEventMessageListener;
        this.cachingConnectionFactory = cachingConnectionFactory;
        this.simpleRabbitListenerContainerFactory = simpleRabbitListenerContainerFactory;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        initialize();
    }

    /**
     * Builds one container per registered ListenerContext, all sharing one message listener and
     * connection factory.
     */
    void initialize() {
        // Each context here was appended by ListenerContextProcessor, one per annotated listener
        // method.
        eventContext.getListenerContexts().stream().forEach(listenerContext -> {

            // Args
            Map<String, Object> args = new HashMap<String, Object>(1 + listenerContext.getArgumentsMap().size()) {
                {
                    // x-priority is always sent. putAll runs after it, so an "x-priority" entry in
                    // the listener's own arguments replaces the priority field.
                    put("x-priority", listenerContext.getPriority());
                    if (CollectionUtil.isNotEmpty(listenerContext.getArgumentsMap())) {
                        putAll(listenerContext.getArgumentsMap());
                    }
                }
            };

            // The cast requires the factory to build SimpleMessageListenerContainer instances. Any
            // other container type fails here with ClassCastException.
            SimpleMessageListenerContainer listenerContainer = (SimpleMessageListenerContainer) simpleRabbitListenerContainerFactory.createListenerContainer();
            // 设置消息监听器
            listenerContainer.setMessageListener(simpleRemoteEventMessageListener);
            // 连接工厂
            listenerContainer.setConnectionFactory(cachingConnectionFactory);
            // 如果单独没有设置，则设置全局
            listenerContainer.setPrefetchCount(listenerContext.getPrefetchCount() < 1 ? prefetchCount : listenerContext.getPrefetchCount());
            // 队列独占
            listenerContainer.setExclusive(listenerContext.isExclusive());
            // rabbitAdmin
            listenerContainer.setAmqpAdmin(listenerContext.getAmqpAdmin());
            // 消费者数量, 未设置时保留容器工厂的配置
            if (StrUtil.isNotEmpty(listenerContext.getConcurrency())) {
                // Spring reads this string as either a fixed consumer count such as "3" or a range
                // such as "3-5", meaning at least 3 and at most 5 consumers.
                listenerContainer.setConcurrency(listenerContext.getConcurrency());
            }
            // ack模式
            listenerContainer.setAcknowledgeMode(listenerContext.getAckMode());
            // 监听的队列
            listenerContainer.addQueueNames(listenerContext.getQueueNames().toArray(new String[0]));
            // 是否开机自启
            listenerContainer.setAutoStartup(listenerContext.getAutoStartup());
            // 消费者参数
            listenerContainer.setConsumerArguments(args);
            // 手动判断是否启动
            if (listenerContext.getAutoStartup()) {
                // Started by hand here, so a container with autoStartup false stays stopped.
                listenerContainer.start();
            }

            // Registered whether started or not, so destroy() also reaches containers that were
            // never started.
            eventContext.putListenerContainer(listenerContainer);
        });
    }

    @Override
    public void destroy() throws Exception {
        // Each failure is logged and skipped, so one failing container does not keep the rest from
        // being destroyed.
        for (MessageListenerContainer listenerContainer : eventContext.getListenerContainers()) {
            // Only containers that implement DisposableBean are destroyed here; any other
            // container type is skipped.
            if (listenerContainer instanceof DisposableBean) {
                try {
                    ((DisposableBean) listenerContainer).destroy();
                } catch (Exception ex) {
                    log.warn("Failed to destroy listener container [" + listenerContainer + "]", ex);
                }
            }
        }
    }
}
