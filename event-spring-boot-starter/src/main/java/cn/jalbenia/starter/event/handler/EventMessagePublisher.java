package cn.jalbenia.starter.event.handler;

import cn.jalbenia.starter.event.annoation.Argument;
import cn.jalbenia.starter.event.annoation.EventPublisher;
import cn.jalbenia.starter.event.exception.EventConfigException;
import cn.hutool.core.util.StrUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * 消息发布者
 */
public interface EventMessagePublisher {
    /**
     * 获取routingKey，没有routingKey则返回key
     *
     * @param eventPublisher
     * @return
     */
    default String getRoutingKey(EventPublisher eventPublisher) {
        // The binding's key wins whenever the binding's exchange is named. Otherwise the
        // publisher's own key is used.
        if (StrUtil.isNotEmpty(eventPublisher.binding().exchange().name())) {
            return eventPublisher.binding().key();
        } else {
            return eventPublisher.key();
        }
    }

    /**
     * 获取arguments
     *
     * @param arguments
     * @return
     */
    default Map<String, Object> getArguments(Argument[] arguments) {
        // If two arguments share a key, the later one overwrites the earlier.
        Map<String, Object> argumentsMap = new HashMap<>(arguments.length);
        Arrays.asList(arguments).stream().forEach(source -> {
            argumentsMap.put(source.key(), source.value());
        });
        return argumentsMap;
    }

    /**
     * 获取发布的argumentsMap值
     *
     * @param eventPublisher
     * @return
     */
    default Map<String, Object> getArgumentsMap(EventPublisher eventPublisher) {
        // Arguments are taken from the binding when its exchange is named, then from the named
        // exchange, then from the publisher itself. If keys repeat, the later entry wins.
        Argument[] arguments = StrUtil.isNotEmpty(eventPublisher.binding().exchange().name()) ? eventPublisher.binding().arguments() :
                StrUtil.isNotEmpty(eventPublisher.exchange().name()) ? eventPublisher.exchange().arguments() : eventPublisher.arguments();
        Map<String, Object> argumentsMap = new HashMap<>(arguments.length);
        Arrays.asList(arguments).stream().forEach(source -> {
            argumentsMap.put(source.key(), source.value());
        });
        return argumentsMap;
    }


    /**
     * 获取交换机名称
     *
     * @return
     */
    default String getExchangeName(EventPublisher eventPublisher) {
        String exchangeName;
        // Same order as for arguments: named binding exchange, then named exchange, then the
        // configured default.
        if (StrUtil.isNotEmpty(eventPublisher.binding().exchange().name())) {
            exchangeName = eventPublisher.binding().exchange().name();
        } else if (StrUtil.isNotEmpty(eventPublisher.exchange().name())) {
            exchangeName = eventPublisher.exchange().name();
        } else {
            exchangeName = getDefaultExchangeName(eventPublisher.defaultTopicExchange(), eventPublisher.defaultHeadersExchange());
        }
        return exchangeName;
    }

    /**
     * 获取默认交换机名称
     *
     * @param defaultTopicExchange
     * @param defaultHeadersExchange
     * @return
     */
    default String getDefaultExchangeName(boolean defaultTopicExchange, boolean defaultHeadersExchange) {
        // The topic flag wins if both flags are set. With neither set, this throws
        // EventConfigException. The names match the exchanges EventExchangeInitializer declares.
        String defaultExchangeName = defaultTopicExchange ? "event.topic.exchange" :
                defaultHeadersExchange ? "event.header.exchange" : null;
        if (StrUtil.isEmpty(defaultExchangeName)) {
            throw new EventConfigException("missing default 'Exchange' config");
        }
        return defaultExchangeName;
    }
}
