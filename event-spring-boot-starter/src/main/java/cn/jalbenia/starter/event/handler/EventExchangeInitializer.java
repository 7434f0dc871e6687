/*
 * Declares RabbitMQ exchanges for every EventExchangeContext held in the shared EventContext. The
 * constructor first appends three built-in durable, non-auto-delete exchanges: topic, headers and
 * direct. afterPropertiesSet then maps each context to the matching Spring AMQP Exchange, declares
 * it through RabbitAdmin, and stores it back on the context. Contexts added after
 * afterPropertiesSet runs are not declared by this class.
 */
package cn.jalbenia.starter.event.handler;

import cn.jalbenia.starter.event.enums.DurabilityEnum;
import cn.jalbenia.starter.event.enums.ExchangeTypeEnum;
import cn.jalbenia.starter.event.property.EventContext;
import cn.jalbenia.starter.event.property.EventExchangeContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.CustomExchange;
import org.springframework.amqp.core.DirectExchange;
import org.springframework.amqp.core.Exchange;
import org.springframework.amqp.core.FanoutExchange;
import org.springframework.amqp.core.HeadersExchange;
import org.springframework.amqp.core.TopicExchange;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.beans.factory.InitializingBean;

/**
 * 事件交换机初始化
 * 事件描述: 默认创建topic,header,direct类型交换机
 */

public class EventExchangeInitializer implements InitializingBean {
    private static final Logger log = LoggerFactory.getLogger(EventExchangeInitializer.class);
    /**
     * Shared context whose exchange list is both extended and declared here.
     */
    private EventContext eventContext;
    /**
     * Used to declare each built exchange on the broker.
     */
    private RabbitAdmin rabbitAdmin;

    /**
     * 构造函数
     *
     * @param eventContext
     * @param rabbitAdmin
     */
    public EventExchangeInitializer(EventContext eventContext, RabbitAdmin rabbitAdmin) {
        this.eventContext = eventContext;
        this.rabbitAdmin = rabbitAdmin;
        // The defaults are added in the constructor, so they are already in the list when
        // afterPropertiesSet declares it.
        addSystemExchanges();
    }

    /**
     * 添加默认的三类交换机
     */
    private void addSystemExchanges() {
        // These names match what getDefaultExchangeName returns for defaultTopicExchange and
        // defaultHeadersExchange, so publishers that use those flags target exchanges declared
        // here.
        eventContext.getExchangeContexts()
                .add(new EventExchangeContext("event.topic.exchange", ExchangeTypeEnum.TOPIC, DurabilityEnum.DURABLE, false));
        eventContext.getExchangeContexts()
                .add(new EventExchangeContext("event.header.exchange", ExchangeTypeEnum.HEADERS, DurabilityEnum.DURABLE, false));
        eventContext.getExchangeContexts()
                .add(new EventExchangeContext("event.dead.exchange", ExchangeTypeEnum.DIRECT, DurabilityEnum.DURABLE, false));
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Spring calls this during bean initialization, after the constructor has added the
        // defaults.
        initialize();
    }

    /**
     * 参数设置后执行的操作
     */
    void initialize() {
        // 初始化exchange交换机
        eventContext.getExchangeContexts().stream()
                .forEach(exchangeContext -> {
                    Exchange exchange = null;
                    // The branch is chosen by the type's string value, for example TOPIC with
                    // value topic builds a TopicExchange.
                    switch (exchangeContext.getType().getTypeValue()) {
                        case "topic":
                            // Name, durability, auto-delete flag and arguments are copied from the
                            // context, and the same pattern is used in every branch.
                            exchange = new TopicExchange(exchangeContext.getExchangeName(),
                                    exchangeContext.isDurable(),
                                    exchangeContext.isAutoDelete(),
                                    exchangeContext.getArgumentsMap());
                            break;
                        case "direct":
                            exchange = new DirectExchange(exchangeContext.getExchangeName(),
                                    exchangeContext.isDurable(),
                                    exchangeContext.isAutoDelete(),
                                    exchangeContext.getArgumentsMap());
                            break;
                        case "headers":
                            exchange = new HeadersExchange(exchangeContext.getExchangeName(),
                                    exchangeContext.isDurable(),
                                    exchangeContext.isAutoDelete(),
                                    exchangeContext.getArgumentsMap());
                            break;
                        case "fanout":
                            exchange = new FanoutExchange(exchangeContext.getExchangeName(),
                                    exchangeContext.isDurable(),
                                    exchangeContext.isAutoDelete(),
                                    exchangeContext.getArgumentsMap());
                            break;
                        // The system type is built as a CustomExchange whose broker type string is
                        // system.
                        case "system":
                            exchange = new CustomExchange(exchangeContext.getExchangeName(),
                                    "system",
                                    exchangeContext.isDurable(),
                                    exchangeContext.isAutoDelete(),
                                    exchangeContext.getArgumentsMap());
                            break;
                        default:
                            break;
                    }
                    // Declared first, then kept on its context so the Exchange object travels with
                    // its definition.
                    rabbitAdmin.declareExchange(exchange);
                    exchangeContext.setExchange(exchange);
                });


    }
}
