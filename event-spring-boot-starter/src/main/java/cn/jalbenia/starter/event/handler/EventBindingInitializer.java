/*
 * Declares the recorded bindings through RabbitAdmin when Spring calls afterPropertiesSet, turning
 * binding contexts held in EventContext into AMQP Binding objects. Queue and exchange contexts are
 * first indexed by name, each binding context is resolved against those indexes, and its exchange
 * type selects the BindingBuilder path. Only contexts already in EventContext at that moment are
 * bound; this class declares bindings alone, not the queues or exchanges.
 */
package cn.jalbenia.starter.event.handler;

import cn.jalbenia.starter.event.common.Constants;
import cn.jalbenia.starter.event.property.EventContext;
import cn.jalbenia.starter.event.property.EventExchangeContext;
import cn.jalbenia.starter.event.property.EventQueueContext;

import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.DirectExchange;
import org.springframework.amqp.core.FanoutExchange;
import org.springframework.amqp.core.HeadersExchange;
import org.springframework.amqp.core.TopicExchange;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.beans.factory.InitializingBean;

/**
 * EventBindingInitializer
 *
 */
@Slf4j
public class EventBindingInitializer implements InitializingBean {

    private EventContext eventContext;

    private RabbitAdmin rabbitAdmin;

    public EventBindingInitializer(final EventContext eventContext, final RabbitAdmin rabbitAdmin) {

        this.eventContext = eventContext;
        this.rabbitAdmin = rabbitAdmin;
    }

    @Override
    public void afterPropertiesSet() throws Exception {

        initialize();
    }

    void initialize() {

        //声明并绑定Queue和Exchange
        Map<String, EventQueueContext> queueMap = eventContext.getQueueContexts().stream()
                .collect(Collectors.toMap(EventQueueContext::getQueueName, Function.identity(),
                        (exiting, replacement) -> exiting));
        // Both maps keep the first context for a repeated name, so a duplicate definition is
        // ignored instead of making toMap throw.
        Map<String, EventExchangeContext> exchangeMap = eventContext.getExchangeContexts().stream()
                .collect(Collectors.toMap(EventExchangeContext::getExchangeName, Function.identity(),
                        (exiting, replacement) -> exiting));
        eventContext.getBindingContexts().stream().forEach(bindingContext -> {
            Binding binding = null;
            EventExchangeContext eventExchangeContext = exchangeMap.get(bindingContext.getExchangeName());
            EventQueueContext eventQueueContext = queueMap.get(bindingContext.getQueueName());
            // A known queue with a Queue object becomes the destination; otherwise the exchange
            // looked up by the binding's exchange name is used.
            BindingBuilder.DestinationConfigurer destinationConfigurer = eventQueueContext != null
                    && eventQueueContext.getQueue() != null ?
                    BindingBuilder.bind(eventQueueContext.getQueue()) :
                    BindingBuilder.bind(eventExchangeContext.getExchange());

            // Labels match the enum's lowercase typeValue, e.g. TOPIC gives "topic", equal to
            // Constants.TOPIC.
            switch (bindingContext.getExchangeTypeEnum().getTypeValue()) {
                case Constants.TOPIC:
                    // Each cast needs the exchange stored under that name to be the matching
                    // subtype, or a ClassCastException ends initialization.
                    binding = destinationConfigurer.to((TopicExchange) eventExchangeContext.getExchange())
                            .with(bindingContext.getRoutingKey());
                    break;
                case Constants.DIRECT:
                    binding = destinationConfigurer.to((DirectExchange) eventExchangeContext.getExchange())
                            .with(bindingContext.getRoutingKey());
                    break;
                case "headers":
                    // Matches only messages whose headers carry every argument pair; no routing
                    // key applies.
                    binding = destinationConfigurer.to((HeadersExchange) eventExchangeContext.getExchange())
                            .whereAll(bindingContext.getArgumentsMap()).match();
                    break;
                case Constants.FANOUT:
                    // Fanout bindings take neither key nor arguments.
                    binding = destinationConfigurer.to((FanoutExchange) eventExchangeContext.getExchange());
                    break;
                case "system":
                    // The generic builder takes any Exchange and passes both the routing key and
                    // the arguments map.
                    binding = destinationConfigurer.to(eventExchangeContext.getExchange())
                            .with(bindingContext.getRoutingKey()).and(bindingContext.getArgumentsMap());
                    break;
                default:
                    break;
            }

            // Returning from the lambda skips only this context; the remaining bindings are still
            // declared.
            if (Objects.isNull(binding)) {
                log.warn("The current exchangeType '{}' is not initialized.", bindingContext.getExchangeTypeEnum().getTypeValue());
                return;
            }
            rabbitAdmin.declareBinding(binding);
        });
    }
}
