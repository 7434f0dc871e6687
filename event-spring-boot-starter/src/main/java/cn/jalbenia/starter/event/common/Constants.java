/*
 * String constants for content type, charset, exchange names and types, and %s templates that join
 * two parts into names and keys.
 */
package cn.jalbenia.starter.event.common;

/**
 * 常量列表
 *
 */
public interface Constants {

    String CONTENT_TYPE_JSON = "application/json";

    String DEFAULT_CHARSET = "UTF-8";

    String POINT = ".";
    String ROUTING_KEY_SUFFIX = "#";
    String TEMPLATE = "%s";

    String EVENT = "event";

    String EXCHANGE = "exchange";
    /**
     * TOPIC, DIRECT and FANOUT equal the type values of the matching ExchangeTypeEnum constants,
     * which lets EventBindingInitializer use them as switch labels.
     */
    String DIRECT = "direct";
    String HEADER = "header";
    String TOPIC = "topic";
    String FANOUT = "fanout";
    String ROUTING_KEY = "routingKey";
    String DEAD = "dead";

    String QUEUE_NAME_TEMPLATE = "%s.%s";
    String ROUTING_KEY_TEMPLATE = "%s.%s";
    String BINDING_KEY_TEMPLATE = "%s.%s";
    /**
     * Joins with an underscore: "orders" and "a1" give "orders_a1".
     */
    String QUEUE_UNIQUE_TEMPLATE = "%s_%s";

    String EVENT_DIRECT_EXCHANGE = "event.direct.exchange";
    String EVENT_TOPIC_EXCHANGE = "event.topic.exchange";
    String EVENT_HEADER_EXCHANGE = "event.header.exchange";
    String EVENT_FANOUT_EXCHANGE = "event.fanout.exchange";
    String EVENT_DEAD_EXCHANGE = "event.dead.exchange";

    String EVENT_DEAD_ROUTING_KEY = "event.dead.topic.#";
    String EVENT_ROUTING_KEY = "event.routingKey";

}
