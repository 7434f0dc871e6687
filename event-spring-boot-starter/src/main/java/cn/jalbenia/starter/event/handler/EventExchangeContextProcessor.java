/*
 * Collects exchange definitions from annotated methods into the shared EventContext. A listener
 * contributes one exchange context for each of its bindings, while a publisher contributes at most
 * one, taken from its binding or else from its own exchange. Each annotation exchange is converted
 * through process. Multicaster methods add nothing.
 */
package cn.jalbenia.starter.event.handler;

import cn.jalbenia.starter.event.annoation.EventBinding;
import cn.jalbenia.starter.event.annoation.EventListener;
import cn.jalbenia.starter.event.annoation.EventMulticaster;
import cn.jalbenia.starter.event.annoation.EventPublisher;
import cn.jalbenia.starter.event.property.EventContext;
import cn.jalbenia.starter.event.property.EventExchangeContext;
import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.StrUtil;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.AnnotationUtils;

/**
 * 事件交换机上下文处理器
 */
@Data
public class EventExchangeContextProcessor implements ExchangeContextHolder {
    private static final Logger log = LoggerFactory.getLogger(EventExchangeContextProcessor.class);
    /**
     * Shared context into which the exchanges built here are added.
     */
    private EventContext eventContext;

    /**
     * 构造函数
     *
     * @param eventContext
     */
    public EventExchangeContextProcessor(EventContext eventContext) {
        this.eventContext = eventContext;
    }

    @Override
    public void processListener(Object bean, String beanName, Method method) {
        final EventListener eventListener = AnnotationUtils.findAnnotation(method, EventListener.class);
        if (eventListener != null) {
            // buildEventExchangeContexts returns null when the listener has no bindings, for
            // example when it uses only a key or queuesToDeclare.
            eventContext.addExchanges(buildEventExchangeContexts(eventListener));
        }

    }

    @Override
    public void processPublisher(Object bean, String beanName, Method method) {
        final EventPublisher eventPublisher = AnnotationUtils.findAnnotation(method, EventPublisher.class);
        if (eventPublisher != null) {
            eventContext.addExchange(buildEventExchangeContexts(eventPublisher));
        }

    }

    @Override
    public void processMulticaster(Object bean, String beanName, Method method) {
        final EventMulticaster eventMulticaster = AnnotationUtils.findAnnotation(method, EventMulticaster.class);
    }

    /**
     * 创建事件交换机上下文对象
     *
     * @param eventListener
     * @return
     */
    @Override
    public List<EventExchangeContext> buildEventExchangeContexts(EventListener eventListener) {
        // One context is produced per binding, in binding order, so two bindings naming the same
        // exchange yield two entries.
        if (eventListener.bindings().length > 0
                && CollectionUtil.isNotEmpty(Arrays.stream(eventListener.bindings()).map(EventBinding::exchange).collect(Collectors.toList()))) {
            return Arrays.stream(eventListener.bindings())
                    .map(EventBinding::exchange)
                    .map(eventExchange -> process(eventExchange))
                    .collect(Collectors.toList());
        }
        return null;
    }

    @Override
    public EventExchangeContext buildEventExchangeContexts(EventPublisher eventPublisher) {
        // The binding's exchange is used when both its name and value are non-empty; otherwise the
        // publisher's exchange is used under the same test. If neither qualifies the result is
        // null, as for a publisher that relies only on a default-exchange flag.
        if (eventPublisher.binding() != null
                && eventPublisher.binding().exchange() != null
                && StrUtil.isNotEmpty(eventPublisher.binding().exchange().name())
                && StrUtil.isNotEmpty(eventPublisher.binding().exchange().value())) {
            return process(eventPublisher.binding().exchange());
        } else if (eventPublisher.exchange() != null
                && StrUtil.isNotEmpty(eventPublisher.exchange().name())
                && StrUtil.isNotEmpty(eventPublisher.exchange().value())) {
            return process(eventPublisher.exchange());
        }
        return null;
    }
}
