/*
 * Logs each order event delivered on key order, after the starter deserializes it into Order.
 */
package cn.jalbenia.starter.example;

import cn.jalbenia.starter.event.annoation.EventListener;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@Component
public class OrderListener {

    @EventListener(key = "order", schemaClass = Order.class)
    public void onOrder(Order order) {
        log.info("order received: {}", order);
    }
}
