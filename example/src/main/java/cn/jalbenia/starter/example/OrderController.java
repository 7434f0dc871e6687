/*
 * REST entry point that hands each posted order to OrderService twice: once through the plain
 * publisher and once through the multicaster.
 */
package cn.jalbenia.starter.example;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/orders")
public class OrderController {

    @Resource
    private OrderService orderService;

    /**
     * 发布一次，再广播一次：监听器收到两次
     */
    @PostMapping
    public Order create(@RequestBody Order order) {
        // The publisher's return value is dropped; the response is the multicaster's return, the
        // same order.
        orderService.publish(order);
        return orderService.multicast(order);
    }
}
