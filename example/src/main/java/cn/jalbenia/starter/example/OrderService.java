/*
 * Each method returns the order unchanged, and the event starter's annotations publish that
 * returned value: once by key, or once for each multicaster binding.
 */
package cn.jalbenia.starter.example;

import cn.jalbenia.starter.event.annoation.EventBinding;
import cn.jalbenia.starter.event.annoation.EventExchange;
import cn.jalbenia.starter.event.annoation.EventMulticaster;
import cn.jalbenia.starter.event.annoation.EventPublisher;

import org.springframework.stereotype.Service;

@Service
public class OrderService {

    /**
     * 返回后，订单作为事件发布到默认的topic交换机，路由 order.default
     */
    @EventPublisher(key = "order")
    public Order publish(Order order) {
        return order;
    }

    /**
     * 返回后，订单按每个绑定广播一次
     */
    @EventMulticaster(bindings = @EventBinding(key = "order", exchange = @EventExchange(name = "event.topic.exchange")))
    public Order multicast(Order order) {
        return order;
    }
}
