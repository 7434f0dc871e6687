/*
 * Runs the event starter against a RabbitMQ broker on localhost. Orders are published through the
 * annotated OrderService, and the test waits for the annotated OrderListener to record them in its
 * blocking queues. Each order gets a random id, so awaitOrder skips deliveries left by other tests
 * and matches only its own. The tests cover a plain publish, two handlers on one queue, keyless
 * routing, multicasting to two exchanges, and manual acknowledgement with and without requeue.
 * They also cover how EventContextProcessor handles incomplete annotations.
 */
package cn.jalbenia.starter.event.sample;

import cn.jalbenia.starter.event.annoation.EventBinding;
import cn.jalbenia.starter.event.annoation.EventExchange;
import cn.jalbenia.starter.event.annoation.EventListener;
import cn.jalbenia.starter.event.annoation.EventPublisher;
import cn.jalbenia.starter.event.annoation.EventQueue;
import cn.jalbenia.starter.event.enums.ExchangeTypeEnum;
import cn.jalbenia.starter.event.exception.EventConfigException;
import cn.jalbenia.starter.event.handler.EventContextProcessor;
import cn.jalbenia.starter.event.property.EventContext;
import cn.jalbenia.starter.event.property.SimpleEventMessage;
import cn.jalbenia.starter.event.sample.SampleApplication.Order;

import com.alibaba.fastjson.JSON;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.DirectExchange;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.core.TopicExchange;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.listener.SimpleMessageListenerContainer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Listener, publisher and multicast are each switched on, and the connection uses the starter's
 * own event.rabbitmq settings.
 */
@SpringBootTest(properties = {
        "spring.application.name=event-test",
        "event.remoteType=rabbitmq",
        "event.rabbitmq.username=guest",
        "event.rabbitmq.password=guest",
        "event.rabbitmq.host=localhost",
        "event.rabbitmq.port=5672",
        "event.rabbitmq.virtual-host=/",
        "event.listener.enabled=true",
        "event.publisher.enabled=true",
        "event.multicast.enabled=true"})
class EventTest {

    @Autowired
    SampleApplication.OrderService orderService;

    @Autowired
    SampleApplication.OrderListener orderListener;

    // The starter's RabbitAdmin, chosen by qualifier, declares the extra queues and bindings the
    // tests need and reads the dead-letter queue.
    @Autowired
    @Qualifier("eventRabbitAdmin")
    RabbitAdmin rabbitAdmin;

    @Autowired
    EventContextProcessor eventContextProcessor;

    @Autowired
    EventContext eventContext;

    @Autowired
    @Qualifier("eventConnectionFactory")
    CachingConnectionFactory eventConnectionFactory;

    /**
     * The id is not ASCII, and the tests run with a default charset that is not UTF-8.
     */
    static Order order() {
        // The random suffix keeps ids unique across tests that share listener queues; with the
        // prefix, any charset mismatch between sender and receiver changes the id and breaks
        // equality.
        return new Order("订单-" + UUID.randomUUID(), 42);
    }

    static Order awaitOrder(BlockingQueue<Order> received, String id) throws InterruptedException {
        // One 10-second deadline covers the whole search. Each poll waits only for the time left,
        // and a null poll means time ran out, so null is returned and the caller's assertEquals
        // fails.
        long end = System.currentTimeMillis() + 10000;
        Order order;
        while ((order = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            // Orders with other ids are dropped, since several tests feed the same queues.
            if (id.equals(order.getId())) {
                return order;
            }
        }
        return null;
    }

    @Test
    void listenerReceivesWhatThePublisherSent() throws Exception {
        Order sent = order();
        orderService.create(sent);
        assertEquals(sent, awaitOrder(orderListener.orders, sent.getId()));
        // Every listener container must use the starter's eventConnectionFactory rather than
        // another factory in the context.
        eventContext.getListenerContainers().forEach(container ->
                assertSame(eventConnectionFactory, ((SimpleMessageListenerContainer) container).getConnectionFactory()));
    }

    @Test
    void everyHandlerOfTheConsumingQueueIsCalled() throws Exception {
        Order sent = order();
        // onShared and onSharedToo both consume event.test.shared, and each must receive the same
        // order, so a delivery reaches every handler of that queue.
        orderService.share(sent);
        assertEquals(sent, awaitOrder(orderListener.shared, sent.getId()));
        assertEquals(sent, awaitOrder(orderListener.sharedToo, sent.getId()));
    }

    @Test
    void aListenerWithoutKeyGetsWhatAPublisherWithoutKeySends() throws Exception {
        // The binding is declared here because onKeyless only declares its queue; a publisher with
        // an empty key routes with .default on the topic exchange.
        rabbitAdmin.declareBinding(BindingBuilder.bind(new Queue("event.test.keyless")).to(new TopicExchange("event.topic.exchange")).with(".default"));
        Order sent = order();
        orderService.keyless(sent);
        assertEquals(sent, awaitOrder(orderListener.keyless, sent.getId()));
    }

    @Test
    void multicasterReachesAListenerThroughEachBinding() throws Exception {
        Order sent = order();
        // One call sends on both bindings: key order reaches onOrder, and key audit on the audit
        // exchange reaches onAudit.
        orderService.broadcast(sent);
        assertEquals(sent, awaitOrder(orderListener.orders, sent.getId()));
        assertEquals(sent, awaitOrder(orderListener.audits, sent.getId()));
    }

    @Test
    void failingManualListenerIsRequeuedOnlyWithReTry() throws Exception {
        // reTry: nacked with requeue, delivered again, then acked, so the next order gets through
        Order first = order();
        // The second order follows the first onto the same queue, and waiting for its second
        // attempt shows that the requeued first order did not hold it back.
        Order second = order();
        orderService.retry(first);
        orderService.retry(second);
        awaitAttempts(second.getId(), 2);
        // Exactly 2 means one failure, one requeued success and no further delivery.
        assertEquals(2, orderListener.attempts.get(first.getId()).get());

        // no reTry: nacked without requeue, so the broker dead-letters it
        Queue dead = new Queue("event.test.dead", false, false, true);
        rabbitAdmin.declareQueue(dead);
        rabbitAdmin.declareBinding(BindingBuilder.bind(dead).to(new DirectExchange("event.dead.exchange")).with("event.dead.topic.#"));
        // Purging drops messages left by earlier runs, so the receive below gets this test's
        // message.
        rabbitAdmin.purgeQueue(dead.getName(), false);
        Order rejected = order();
        orderService.reject(rejected);
        // Waits up to 10 seconds and returns null if nothing came, which assertNotNull reports.
        Message message = rabbitAdmin.getRabbitTemplate().receive(dead.getName(), 10000);
        assertNotNull(message);
        // The dead letter is the published SimpleEventMessage as UTF-8 JSON, and its message field
        // holds the order as JSON again, so it is parsed twice.
        SimpleEventMessage eventMessage = JSON.parseObject(new String(message.getBody(), StandardCharsets.UTF_8), SimpleEventMessage.class);
        assertEquals(rejected, JSON.parseObject(eventMessage.getMessage(), Order.class));
        // One attempt only: without reTry the failed delivery is not requeued.
        assertEquals(1, orderListener.attempts.get(rejected.getId()).get());
    }

    private void awaitAttempts(String id, int attempts) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Checks every 50 ms until the count reaches the target or 10 seconds pass; the assert
        // after the loop reports a count that stayed short.
        while (System.currentTimeMillis() < end && (orderListener.attempts.get(id) == null
                || orderListener.attempts.get(id).get() < attempts)) {
            Thread.sleep(50);
        }
        assertEquals(attempts, orderListener.attempts.get(id).get());
    }

    // Not a Spring bean: the tests hand it to the processor by hand, so each annotation is checked
    // in isolation.
    static class Invalid {
        @EventListener(key = "")
        public void noKey(Order order) {
        }

        @EventPublisher(binding = @EventBinding(key = "order"))
        public void noExchange() {
        }

        @EventPublisher(binding = @EventBinding(key = "order", exchange = @EventExchange(name = "event.topic.exchange")))
        public void noQueue() {
        }

        @EventListener(key = "", bindings = @EventBinding(queue = @EventQueue(name = "event.test.partial"),
                exchange = @EventExchange(name = "event.test.audit.exchange", type = ExchangeTypeEnum.TOPIC)))
        public void bindingWithoutKey(Order order) {
        }

        @EventListener(key = "", bindings = @EventBinding(key = "partial",
                exchange = @EventExchange(name = "event.test.audit.exchange", type = ExchangeTypeEnum.TOPIC)))
        public void bindingWithoutQueue(Order order) {
        }
    }

    @Test
    void validationRefusesIncompleteAnnotations() throws Exception {
        Invalid bean = new Invalid();
        // Refused with EventConfigException: a listener with an empty key and no bindings, a
        // publisher binding with no exchange, and one with an exchange but no queue.
        assertThrows(EventConfigException.class, () -> eventContextProcessor.processListener(bean, "invalid",
                Invalid.class.getMethod("noKey", Order.class)));
        assertThrows(EventConfigException.class, () -> eventContextProcessor.processPublisher(bean, "invalid",
                Invalid.class.getMethod("noExchange")));
        assertThrows(EventConfigException.class, () -> eventContextProcessor.processPublisher(bean, "invalid",
                Invalid.class.getMethod("noQueue")));
    }

    @Test
    void bindingsWithoutKeyOrQueueAreLeftOut() throws Exception {
        Invalid bean = new Invalid();
        // These listener bindings lack a queue or a key, yet processing must finish without
        // throwing; the incomplete binding is left out.
        eventContextProcessor.processListener(bean, "invalid", Invalid.class.getMethod("bindingWithoutKey", Order.class));
        eventContextProcessor.processListener(bean, "invalid", Invalid.class.getMethod("bindingWithoutQueue", Order.class));
    }
}
