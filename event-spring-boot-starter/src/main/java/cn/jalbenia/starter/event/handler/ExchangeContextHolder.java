/*
 * Contract for turning exchange annotations into EventExchangeContext values. Implementations
 * build one context per exchange for a listener and a single context for a publisher. The shared
 * process method does the annotation-to-context mapping, using getArguments for the argument map.
 */
package cn.jalbenia.starter.event.handler;

import cn.jalbenia.starter.event.annoation.EventExchange;
import cn.jalbenia.starter.event.annoation.EventListener;
import cn.jalbenia.starter.event.annoation.EventPublisher;
import cn.jalbenia.starter.event.enums.DurabilityEnum;
import cn.jalbenia.starter.event.property.EventExchangeContext;
import cn.hutool.core.util.StrUtil;

import java.util.List;
import java.util.Map;

public interface ExchangeContextHolder extends EventContextHolder {

    List<EventExchangeContext> buildEventExchangeContexts(EventListener eventListener);

    EventExchangeContext buildEventExchangeContexts(EventPublisher eventPublisher);


    /**
     * Returns null when both name and value are empty, so callers must handle a missing exchange;
     * a durable flag of true maps to DURABLE and false to TRANSIENT, and the exchange name is
     * taken from name().
     */
    default EventExchangeContext process(EventExchange eventExchange) {
        if (StrUtil.isEmpty(eventExchange.name()) && StrUtil.isEmpty(eventExchange.value())) {
            return null;
        }
        Map<String, Object> argumentsMap = getArguments(eventExchange.arguments());
        return new EventExchangeContext(
                eventExchange.name(),
                eventExchange.type(),
                eventExchange.durable() ? DurabilityEnum.DURABLE : DurabilityEnum.TRANSIENT,
                eventExchange.autoDelete(),
                eventExchange.internal(),
                argumentsMap);
    }
}
