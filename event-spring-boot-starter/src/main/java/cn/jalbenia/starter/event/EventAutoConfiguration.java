/*
 * Wires the event starter into Spring: one shared EventContext bean is passed to every processor,
 * initializer and endpoint built here, so they all read and fill the same state. The queue and
 * exchange processors feed the binding processor, and all three are then collected, in that order,
 * into the EventContextProcessor along with the listener processor. When event.remoteType is
 * rabbitmq, the nested RabbitMQConfig adds its own connection factory, template, admin and
 * listener container factories. It also adds initializers whose creation order is fixed with
 * DependsOn. Further nested classes add the remote listener and the publisher and multicaster
 * aspects, each behind its own enabled flag.
 */
package cn.jalbenia.starter.event;

import cn.jalbenia.starter.event.endpoint.EventContextEndpoint;
import cn.jalbenia.starter.event.handler.EventBindingContextProcessor;
import cn.jalbenia.starter.event.handler.EventBindingInitializer;
import cn.jalbenia.starter.event.handler.EventContextHolder;
import cn.jalbenia.starter.event.handler.EventContextProcessor;
import cn.jalbenia.starter.event.handler.EventExchangeContextProcessor;
import cn.jalbenia.starter.event.handler.EventExchangeInitializer;
import cn.jalbenia.starter.event.handler.EventQueueContextProcessor;
import cn.jalbenia.starter.event.handler.EventQueuesInitializer;
import cn.jalbenia.starter.event.handler.ListenerContainerInitializer;
import cn.jalbenia.starter.event.handler.ListenerContextProcessor;
import cn.jalbenia.starter.event.handler.ListenerInvokeHolder;
import cn.jalbenia.starter.event.handler.SimpleMulticasterAspect;
import cn.jalbenia.starter.event.handler.SimplePublisherAspect;
import cn.jalbenia.starter.event.listener.SimpleRemoteEventMessageListener;
import cn.jalbenia.starter.event.property.EventContext;
import cn.jalbenia.starter.event.property.ListenerContext;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.amqp.rabbit.config.DirectRabbitListenerContainerFactory;
import org.springframework.amqp.rabbit.config.SimpleRabbitListenerContainerFactory;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.support.converter.Jackson2JsonMessageConverter;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.amqp.DirectRabbitListenerContainerFactoryConfigurer;
import org.springframework.boot.autoconfigure.amqp.SimpleRabbitListenerContainerFactoryConfigurer;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.core.env.Environment;

@Configuration
public class EventAutoConfiguration {

    /**
     * This placeholder has no default, so without spring.application.name the field cannot be
     * resolved and this configuration fails to start.
     */
    @Value("${spring.application.name}")
    private String service;

    /**
     * Builds an identifier for the running instance from the local host IP, the application name
     * and server.port, joined by colons; with application name orders on port 8080 it ends in
     * :orders:8080. getLocalHost can throw UnknownHostException, which fails bean creation, and an
     * unset server.port puts the text null in the last part.
     */
    @Bean(name = "instance")
    String instance(Environment environment) throws UnknownHostException {
        return String.format("%s:%s:%s", InetAddress.getLocalHost().getHostAddress(), service, environment.getProperty("server.port"));
    }

    /**
     * Singleton shared by every bean below that takes an EventContext parameter; they all receive
     * this same instance.
     */
    @Bean
    EventContext eventContext() {
        return new EventContext();
    }


    @Bean
    EventQueueContextProcessor eventQueueContextProcessor(EventContext eventContext) {
        return new EventQueueContextProcessor(eventContext);
    }

    @Bean
    EventExchangeContextProcessor eventExchangeContextProcessor(EventContext eventContext) {
        return new EventExchangeContextProcessor(eventContext);
    }

    /**
     * Takes the queue and exchange processors as parameters, so Spring creates those two beans
     * before this one.
     */
    @Bean
    EventBindingContextProcessor eventBindingContextProcessor(EventContext eventContext,
                                                              EventQueueContextProcessor eventQueueContextProcessor,
                                                              EventExchangeContextProcessor eventExchangeContextProcessor) {
        return new EventBindingContextProcessor(eventContext, eventQueueContextProcessor, eventExchangeContextProcessor);
    }

    /**
     * Declared with the ListenerInvokeHolder interface type and an explicit name so
     * eventContextProcessor can select it by qualifier. It needs the bean named eventRabbitAdmin,
     * which this class declares only inside RabbitMQConfig.
     */
    @Bean("listenerContextProcessor")
    ListenerInvokeHolder<ListenerContext> listenerContextProcessor(EventContext eventContext, @Qualifier("eventRabbitAdmin") RabbitAdmin rabbitAdmin) {
        return new ListenerContextProcessor(eventContext, rabbitAdmin);
    }

    @Bean("eventContextProcessor")
    EventContextProcessor eventContextProcessor(EventContext eventContext,
                                                EventQueueContextProcessor eventQueueContextProcessor,
                                                EventExchangeContextProcessor eventExchangeContextProcessor,
                                                EventBindingContextProcessor eventBindingContextProcessor,
                                                @Qualifier("listenerContextProcessor") ListenerInvokeHolder<ListenerContext> listenerContextProcessor) {
        // Anonymous ArrayList subclass whose initializer block fills the list, leaving the holders
        // in queue, exchange, binding order.
        List<EventContextHolder> eventContextHolderList = new ArrayList<EventContextHolder>() {
            {
                add(eventQueueContextProcessor);
                add(eventExchangeContextProcessor);
                add(eventBindingContextProcessor);
            }
        };
        // The queue and binding processors are passed both on their own and inside the holder
        // list; the exchange processor is passed only through the list.
        return new EventContextProcessor(eventContext, eventQueueContextProcessor, eventBindingContextProcessor, eventContextHolderList, listenerContextProcessor);
    }

    @Bean
    EventContextEndpoint eventContextEndpoint(EventContext eventContext) {
        return new EventContextEndpoint(eventContext);
    }

    /**
     * Active only when event.remoteType equals rabbitmq, so every AMQP bean in this class exists
     * only in that case.
     */
    @ConditionalOnProperty(prefix = "event", name = "remoteType", havingValue = "rabbitmq")
    @Configuration
    static class RabbitMQConfig {

        /**
         * None of the event.rabbitmq connection placeholders has a default, so each must be set
         * whenever this class is active; only prefetch-count falls back to 50.
         */
        @Value("${event.rabbitmq.username}")
        String userName;
        @Value("${event.rabbitmq.password}")
        String password;
        @Value("${event.rabbitmq.host}")
        String host;
        @Value("${event.rabbitmq.port}")
        int port;
        @Value("${event.rabbitmq.virtual-host}")
        String virtualHost;
        @Value("${event.rabbitmq.prefetch-count:50}")
        Integer prefetchCount;


        /**
         * Separate connection factory built from the event.rabbitmq values, not the
         * spring.rabbitmq ones. Publisher confirms are switched on so the broker acknowledges
         * published messages.
         */
        @Bean(name = "eventConnectionFactory")
        CachingConnectionFactory cachingConnectionFactory() {
            CachingConnectionFactory cachingConnectionFactory = new CachingConnectionFactory();
            cachingConnectionFactory.setUsername(userName);
            cachingConnectionFactory.setPassword(password);
            cachingConnectionFactory.setHost(host);
            cachingConnectionFactory.setPort(port);
            cachingConnectionFactory.setVirtualHost(virtualHost);
            cachingConnectionFactory.setPublisherConfirms(true);
            return cachingConnectionFactory;
        }

        @Bean(name = "eventSimpleRabbitListenerContainerFactory")
        @ConditionalOnMissingBean(name = "eventSimpleRabbitListenerContainerFactory")
        SimpleRabbitListenerContainerFactory rabbitListenerContainerFactory(SimpleRabbitListenerContainerFactoryConfigurer configurer) {
            SimpleRabbitListenerContainerFactory factory = new SimpleRabbitListenerContainerFactory();
            factory.setMessageConverter(new Jackson2JsonMessageConverter());
            configurer.configure(factory, cachingConnectionFactory());
            return factory;
        }

        /**
         * Same pattern for the direct container type, with its own bean name and its own override
         * condition.
         */
        @Bean(name = "eventDirectRabbitListenerContainerFactory")
        @ConditionalOnMissingBean(name = "eventDirectRabbitListenerContainerFactory")
        DirectRabbitListenerContainerFactory rabbitListenerContainerFactory(DirectRabbitListenerContainerFactoryConfigurer configurer) {
            DirectRabbitListenerContainerFactory factory = new DirectRabbitListenerContainerFactory();
            factory.setMessageConverter(new Jackson2JsonMessageConverter());
            configurer.configure(factory, cachingConnectionFactory());
            return factory;
        }

        /**
         * Template and admin are tied to eventConnectionFactory by qualifier, so neither picks up
         * another connection factory in the context.
         */
        @Bean(name = "eventRabbitTemplate")
        RabbitTemplate rabbitTemplate(@Qualifier("eventConnectionFactory") CachingConnectionFactory cachingConnectionFactory) {
            return new RabbitTemplate(cachingConnectionFactory);
        }

        @Bean(name = "eventRabbitAdmin")
        RabbitAdmin rabbitAdmin(@Qualifier("eventRabbitTemplate") RabbitTemplate rabbitTemplate) {
            return new RabbitAdmin(rabbitTemplate);
        }

        /**
         * DependsOn makes Spring create eventContextProcessor and eventRabbitAdmin before this
         * initializer, even though only the admin is a parameter.
         */
        @DependsOn({"eventContextProcessor", "eventRabbitAdmin"})
        @Bean("eventQueuesInitializer")
        EventQueuesInitializer eventQueuesInitializer(EventContext eventContext, @Qualifier("eventRabbitAdmin") RabbitAdmin rabbitAdmin) {
            return new EventQueuesInitializer(eventContext, rabbitAdmin);
        }

        @DependsOn({"eventContextProcessor", "eventRabbitAdmin"})
        @Bean("eventExchangeInitializer")
        EventExchangeInitializer eventExchangeInitializer(EventContext eventContext, @Qualifier("eventRabbitAdmin") RabbitAdmin rabbitAdmin) {
            return new EventExchangeInitializer(eventContext, rabbitAdmin);
        }

        /**
         * Created only after both the queue and exchange initializers exist, so creation runs
         * queues and exchanges first, then bindings.
         */
        @DependsOn({"eventQueuesInitializer", "eventExchangeInitializer"})
        @Bean
        EventBindingInitializer eventBindingInitializer(EventContext eventContext, @Qualifier("eventRabbitAdmin") RabbitAdmin rabbitAdmin) {
            return new EventBindingInitializer(eventContext, rabbitAdmin);
        }

        /**
         * Requires event.listener.enabled to be exactly true, unlike the nested condition classes
         * below. Passes prefetchCount (50 unless configured) and the eventConnectionFactory
         * singleton.
         */
        @ConditionalOnProperty(prefix = "event.listener", name = "enabled", havingValue = "true")
        @Bean
        ListenerContainerInitializer eventListenerContainerInitializer(EventContext eventContext,
                                                                       SimpleRemoteEventMessageListener simpleRemoteEventMessageListener,
                                                                       @Qualifier("eventSimpleRabbitListenerContainerFactory") SimpleRabbitListenerContainerFactory simpleRabbitListenerContainerFactory) {
            return new ListenerContainerInitializer(eventContext, prefetchCount, simpleRemoteEventMessageListener, cachingConnectionFactory(), simpleRabbitListenerContainerFactory);
        }

    }

    /**
     * A ConditionalOnProperty with no havingValue matches when event.listener.enabled is present
     * and not false.
     */
    @ConditionalOnProperty(prefix = "event.listener", name = "enabled")
    class EventListenerConfig {

        /**
         * matchIfMissing makes the remoteType condition pass when the property is unset as well as
         * when it is rabbitmq. ConditionalOnMissingBean lets an application bean of this type take
         * its place.
         */
        @ConditionalOnMissingBean
        @ConditionalOnProperty(prefix = "event", name = "remoteType", havingValue = "rabbitmq", matchIfMissing = true)
        @DependsOn({"eventContext"})
        @Bean
        SimpleRemoteEventMessageListener simpleRemoteEventMessageListener(EventContext eventContext) {
            return new SimpleRemoteEventMessageListener(eventContext);
        }


    }

    /**
     * Same present-and-not-false rule, applied to event.publisher.enabled.
     */
    @ConditionalOnProperty(prefix = "event.publisher", name = "enabled")
    static class EventPublisherConfig {

        /**
         * Has no matchIfMissing, so an unset event.remoteType leaves this aspect out.
         */
        @ConditionalOnMissingBean
        @ConditionalOnProperty(prefix = "event", name = "remoteType", havingValue = "rabbitmq")
        @Bean("simplePublisherAspect")
        SimplePublisherAspect simplePublisherAspect() {
            return new SimplePublisherAspect();
        }
    }

    /**
     * Same pattern as the publisher config, keyed on event.multicast.enabled.
     */
    @ConditionalOnProperty(prefix = "event.multicast", name = "enabled")
    static class EventMulticastConfig {

        @ConditionalOnMissingBean
        @ConditionalOnProperty(prefix = "event", name = "remoteType", havingValue = "rabbitmq")
        @Bean("simpleMulticasterAspect")
        SimpleMulticasterAspect simpleMulticasterAspect() {
            return new SimpleMulticasterAspect();
        }
    }
}
