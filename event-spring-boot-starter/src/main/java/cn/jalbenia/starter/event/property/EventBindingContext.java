/*
 * Describes one binding: a queue bound to an exchange of a given type under a routing key, with
 * binding arguments. Every field is final, so Lombok's @Data generates getters, equals, hashCode
 * and toString but no setters.
 */
package cn.jalbenia.starter.event.property;

import cn.jalbenia.starter.event.enums.ExchangeTypeEnum;
import lombok.Data;

import java.util.Map;

/**
 * 事件绑定信息
 */
@Data
public class EventBindingContext {

    /**
     * 绑定路由
     */
    private final String routingKey;

    /**
     * 交换机名称
     */
    private final String exchangeName;

    /**
     * 交换机类型
     */
    private final ExchangeTypeEnum exchangeTypeEnum;

    /**
     * 队列名称
     */
    private final String queueName;

    /**
     * 交换机绑定参数
     */
    private final Map<String, Object> argumentsMap;

    public EventBindingContext(String routingKey, String exchangeName, ExchangeTypeEnum exchangeTypeEnum, String queueName, Map<String, Object> argumentsMap) {
        this.routingKey = routingKey;
        this.exchangeName = exchangeName;
        this.exchangeTypeEnum = exchangeTypeEnum;
        this.queueName = queueName;
        this.argumentsMap = argumentsMap;
    }
}
