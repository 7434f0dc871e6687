/*
 * The sample application whose beans the event starter wires up for EventTest. Each OrderService
 * method returns its argument, and the returned order is published under the annotation's key or
 * bindings. OrderListener methods receive orders deserialized into schemaClass. They record them
 * in concurrent queues and counters, which the test thread polls. The listeners cover every
 * publisher route: plain key, explicit bindings, a queue declared without a binding, and two
 * manual-ack handlers that throw.
 */
package cn.jalbenia.starter.event.sample;

import cn.jalbenia.starter.event.annoation.EventBinding;
import cn.jalbenia.starter.event.annoation.EventExchange;
import cn.jalbenia.starter.event.annoation.EventListener;
import cn.jalbenia.starter.event.annoation.EventMulticaster;
import cn.jalbenia.starter.event.annoation.EventPublisher;
import cn.jalbenia.starter.event.annoation.EventQueue;
import cn.jalbenia.starter.event.enums.ExchangeTypeEnum;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.amqp.core.AcknowledgeMode;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.stereotype.Component;

/**
 * An application of the kind that uses the event starter, for the tests of this package.
 */
@SpringBootApplication
public class SampleApplication {

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Order {
        /**
         * Lombok's equals compares id and amount, which is how the tests match a received order to
         * the one they sent.
         */
        private String id;
        private int amount;
    }

    @Component
    public static class OrderService {

        @EventPublisher(key = "order")
        public Order create(Order order) {
            return order;
        }

        /**
         * One call, two sends: key order on the topic exchange and key audit on the audit
         * exchange.
         */
        @EventMulticaster(bindings = {
                @EventBinding(key = "order", exchange = @EventExchange(name = "event.topic.exchange")),
                @EventBinding(key = "audit", exchange = @EventExchange(name = "event.test.audit.exchange"))})
        public Order broadcast(Order order) {
            return order;
        }

        @EventPublisher(key = "manual.retry")
        public Order retry(Order order) {
            return order;
        }

        @EventPublisher(key = "manual.reject")
        public Order reject(Order order) {
            return order;
        }

        @EventPublisher(key = "shared")
        public Order share(Order order) {
            return order;
        }

        /**
         * With an empty key, this reaches onKeyless only because EventTest binds
         * event.test.keyless with .default.
         */
        @EventPublisher(key = "")
        public Order keyless(Order order) {
            return order;
        }
    }

    @Component
    public static class OrderListener {

        /**
         * Listener threads write these and the test thread reads them, so each is a blocking queue
         * or a concurrent map.
         */
        final BlockingQueue<Order> orders = new LinkedBlockingQueue<>();
        final BlockingQueue<Order> audits = new LinkedBlockingQueue<>();
        final BlockingQueue<Order> shared = new LinkedBlockingQueue<>();
        final BlockingQueue<Order> sharedToo = new LinkedBlockingQueue<>();
        final BlockingQueue<Order> keyless = new LinkedBlockingQueue<>();
        /**
         * Deliveries counted per order id by the two manual-ack handlers.
         */
        final Map<String, AtomicInteger> attempts = new ConcurrentHashMap<>();

        @EventListener(key = "order", schemaClass = Order.class)
        public void onOrder(Order order) {
            orders.add(order);
        }

        /**
         * With an empty key, the route comes only from the binding, which declares the audit queue
         * and binds it to the audit exchange with key audit.
         */
        @EventListener(key = "", schemaClass = Order.class, bindings = @EventBinding(key = "audit",
                exchange = @EventExchange(name = "event.test.audit.exchange", type = ExchangeTypeEnum.TOPIC),
                queue = @EventQueue(name = "event.test.audit.queue")))
        public void onAudit(Order order) {
            audits.add(order);
        }

        @EventListener(key = "", schemaClass = Order.class, bindings = @EventBinding(key = "shared",
                exchange = @EventExchange(name = "event.topic.exchange", type = ExchangeTypeEnum.TOPIC),
                queue = @EventQueue(name = "event.test.shared")))
        public void onShared(Order order) {
            shared.add(order);
        }

        /**
         * Consumes event.test.shared as onShared does, and one queue more.
         */
        @EventListener(key = "", schemaClass = Order.class, bindings = {
                @EventBinding(key = "shared", exchange = @EventExchange(name = "event.topic.exchange", type = ExchangeTypeEnum.TOPIC),
                        queue = @EventQueue(name = "event.test.shared")),
                @EventBinding(key = "shared.other", exchange = @EventExchange(name = "event.topic.exchange", type = ExchangeTypeEnum.TOPIC),
                        queue = @EventQueue(name = "event.test.shared.other"))})
        public void onSharedToo(Order order) {
            sharedToo.add(order);
        }

        /**
         * Only declares the queue, with no binding, so nothing reaches it until a binding is added
         * elsewhere.
         */
        @EventListener(key = "", schemaClass = Order.class, queuesToDeclare = @EventQueue(name = "event.test.keyless"))
        public void onKeyless(Order order) {
            keyless.add(order);
        }

        /**
         * Fails the first time it sees an order and succeeds when the order comes again.
         */
        @EventListener(key = "manual.retry", schemaClass = Order.class, ackMode = AcknowledgeMode.MANUAL, reTry = true)
        public void onRetry(Order order) {
            // computeIfAbsent keeps each id's counter atomic. A count of 1 throws, so with reTry
            // the message is nacked and requeued. A count of 2 returns normally and is acked.
            if (attempts.computeIfAbsent(order.getId(), id -> new AtomicInteger()).incrementAndGet() == 1) {
                throw new IllegalStateException("first attempt");
            }
        }

        @EventListener(key = "manual.reject", schemaClass = Order.class, ackMode = AcknowledgeMode.MANUAL)
        public void onReject(Order order) {
            // Counting before the throw lets the test prove exactly one delivery happened before
            // the message was dead-lettered.
            attempts.computeIfAbsent(order.getId(), id -> new AtomicInteger()).incrementAndGet();
            throw new IllegalStateException("always fails");
        }
    }
}
