/*
 * Declares on the broker every queue context gathered in the shared EventContext, once Spring has
 * injected this bean. Each queue is created with its context's name, durable, exclusive and
 * auto-delete flags, plus a fixed pair of dead-letter arguments. The declared Queue object is then
 * stored back on its context, so code reading the context later can reach it.
 */
package cn.jalbenia.starter.event.handler;

import cn.jalbenia.starter.event.property.EventContext;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.beans.factory.InitializingBean;

/**
 * @Description 事件消息队列初始化
 */
public class EventQueuesInitializer implements InitializingBean {

    private static final Logger log = LoggerFactory.getLogger(EventQueuesInitializer.class);

    private EventContext eventContext;

    private RabbitAdmin rabbitAdmin;

    public EventQueuesInitializer(EventContext eventContext, RabbitAdmin rabbitAdmin) {
        this.eventContext = eventContext;
        this.rabbitAdmin = rabbitAdmin;
    }

    /**
     * A new map is built for each call, so no two queues share the same arguments instance; the
     * initial capacity of 2 matches the two entries put.
     */
    Map<String, Object> buildArgs() {
        Map<String, Object> args = new HashMap<>(2);
        // 设置该队列关联的死信交换器（当队列消息TTL到期后依然没有被消费，则加入到该死信队列中）, 如果这里不设置死信队列的路由重定向key，则保留该消息原有的routingKey
        args.put("x-dead-letter-exchange", "event.dead.exchange");
        // 修改routing key
        args.put("x-dead-letter-routing-key", "event.dead.topic.#");
        return args;
    }

    /**
     * Spring calls this after constructor injection, so queues are declared while the bean is
     * being initialised, before it is handed to other beans.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        initialize();
    }

    void initialize() {
        // An empty context list declares nothing; each queue is declared in list order, and
        // setQueue runs only after declareQueue returns.
        eventContext.getQueueContexts()
                .stream().forEach(eventQueue ->
                        {
                            Queue queue = new Queue(
                                    eventQueue.getQueueName(),
                                    eventQueue.isDurable(),
                                    eventQueue.isExclusive(),
                                    eventQueue.isAutoDelete(),
                                    buildArgs()
                            );
                            rabbitAdmin.declareQueue(queue);
                            eventQueue.setQueue(queue);
                        }
                );
    }
}
