/*
 * Publishes a RabbitMQ message after each method annotated with EventPublisher returns normally.
 * doAfterReturning reads the annotation, serializes the return value to JSON and builds a
 * SimpleEventMessage that carries the application name and the injected instance id. It also works
 * out the exchange and routing key, then hands everything to pushRemoteEvent. pushRemoteEvent
 * wraps the message as UTF-8 JSON and sends it through the eventRabbitTemplate bean. A publishing
 * failure never changes the intercepted method's return value; it surfaces as
 * EventPushRemoteException only when the annotation's thrownException flag is set.
 */
package cn.jalbenia.starter.event.handler;

import cn.jalbenia.starter.event.annoation.EventPublisher;
import cn.jalbenia.starter.event.exception.EventPushRemoteException;
import cn.jalbenia.starter.event.property.SimpleEventMessage;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.UUID;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.AmqpException;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.rabbit.connection.CorrelationData;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.annotation.AnnotationUtils;

/**
 * 简单事件发布处理
 */
@Aspect
public class SimplePublisherAspect implements RemoteEventMessagePublisher<SimpleEventMessage> {

    private static final Logger log = LoggerFactory.getLogger(SimplePublisherAspect.class);

    @Value("${spring.application.name}")
    private String service;

    @Autowired
    @Qualifier("instance")
    private String instance;

    @Autowired
    @Qualifier("eventRabbitTemplate")
    RabbitTemplate rabbitTemplate;

    /**
     * 定义切面
     */
    @Pointcut("@annotation(cn.jalbenia.starter.event.annoation.EventPublisher)")
    public void pointcut() {
        log.info("拦截事件发布");
    }

    /**
     * 方法完成后处理
     */
    @AfterReturning(pointcut = "pointcut()", returning = "result")
    public void doAfterReturning(JoinPoint joinPoint, Object result) throws Throwable {
        // The annotation is read from the intercepted method itself;
        // AnnotationUtils.findAnnotation also finds it when it is declared on an overridden method
        // or used as a meta-annotation.
        MethodSignature methodSignature = (MethodSignature) joinPoint.getSignature();
        Method method = methodSignature.getMethod();
        EventPublisher eventPublisher = AnnotationUtils.findAnnotation(method, EventPublisher.class);
        boolean thrownException = eventPublisher.thrownException();
        try {
            String message = JSON.toJSONString(result);
            Map<String, Object> argumentsMap = getArgumentsMap(eventPublisher);
            String topic = getRoutingKey(eventPublisher);
            SimpleEventMessage eventMessage = eventMessage(service, instance, topic, eventPublisher.definition(),
                    eventPublisher.description(), method.getName(), message, argumentsMap);
            // The routing key is the topic plus the definition code: topic order with code CREATED
            // gives order.CREATED. The topic alone also travels inside the message body.
            String routingKey = String.format("%s.%s", topic, eventPublisher.definition().getCode());
            pushRemoteEvent(getExchangeName(eventPublisher), routingKey, eventMessage);
        } catch (Exception e) {
            // Every exception from building or sending the message lands here and is logged. It is
            // rethrown only when thrownException is set; otherwise the caller continues as if the
            // event had been sent.
            log.error("发布事件失败: ", e);
            if (thrownException) {
                throw new EventPushRemoteException(e.getMessage());
            }
        }
    }

    @Override
    public void pushRemoteEvent(String exchangeName, String routingKey, SimpleEventMessage event) {
        String eventStr = JSON.toJSONString(event);
        log.info("开始发布事件: routing key: [{}] => {}", routingKey, event);
        // The correlation id joins the routing key and a random UUID, as in order.CREATED_<uuid>,
        // so publisher confirms for the same key can still be told apart.
        CorrelationData correlationData = new CorrelationData(String.format("%s_%s",
                routingKey, UUID.randomUUID().toString()));
        MessageProperties messageProperties = new MessageProperties();
        messageProperties.setContentType(MessageProperties.CONTENT_TYPE_JSON);
        messageProperties.setContentEncoding("UTF-8");
        // The body is encoded as UTF-8 to match the declared content encoding; the listener
        // decodes it with UTF-8 as well.
        Message rabbitMessage = new Message(eventStr.getBytes(Charset.forName("UTF-8")), messageProperties);
        try {
            // Send failures propagate as AmqpException to doAfterReturning, which then applies the
            // thrownException policy.
            rabbitTemplate.send(exchangeName, routingKey, rabbitMessage, correlationData);
            log.info("发布事件成功: routing key: [{}] => {}", routingKey, event);
        } catch (AmqpException e) {
            throw e;
        }
    }
}
