/*
 * Picks the default exchange name and type from two flags, topic before headers, and throws
 * EventConfigException when neither is set.
 */
package cn.jalbenia.starter.event.handler;

import cn.jalbenia.starter.event.common.Constants;
import cn.jalbenia.starter.event.enums.ExchangeTypeEnum;
import cn.jalbenia.starter.event.exception.EventConfigException;
import cn.hutool.core.util.StrUtil;

import java.util.Objects;

/**
 * EventContextHolder
 *
 */
public interface EventContextHolder extends ListenerHolder, PublisherHolder, MulticasterHolder {

    default String getDefaultExchangeName(final boolean defaultTopicExchange, final boolean defaultHeadersExchange) {

        // true/false or true/true gives event.topic.exchange, false/true event.header.exchange,
        // false/false null.
        String defaultExchangeName =
                defaultTopicExchange ? Constants.EVENT_TOPIC_EXCHANGE :
                        (defaultHeadersExchange ? Constants.EVENT_HEADER_EXCHANGE : null);

        // Only null can fail this check, since both constants are non-empty.
        if (Objects.isNull(defaultExchangeName) || StrUtil.isEmpty(defaultExchangeName)) {
            throw new EventConfigException("missing default 'Exchange' config");
        }
        return defaultExchangeName;
    }

    default ExchangeTypeEnum getDefaultExchangeTypeEnum(final boolean defaultTopicExchange,
            final boolean defaultHeadersExchange) {

        // Uses the same priority, so equal flags give a matching pair: TOPIC with the topic
        // exchange, HEADERS with the header exchange.
        ExchangeTypeEnum exchangeTypeEnum = defaultTopicExchange ? ExchangeTypeEnum.TOPIC :
                (defaultHeadersExchange ? ExchangeTypeEnum.HEADERS : null);

        if (Objects.isNull(exchangeTypeEnum)) {
            throw new EventConfigException("missing default 'Exchange' config");
        }
        return exchangeTypeEnum;
    }
}
