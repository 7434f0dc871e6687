/*
 * After any method annotated with @EventMulticaster returns normally, serializes its return value
 * to JSON and broadcasts it once per binding on the annotation. Each broadcast builds a
 * SimpleEventMessage carrying the application name, instance id, binding key, definition and
 * method name, then sends it to the binding's exchange under a routing key of the binding key plus
 * the definition code. pushRemoteEvent wraps the message as a UTF-8 JSON AMQP message with a
 * unique correlation id and sends it through the "eventRabbitTemplate" bean. Failures are logged,
 * and the annotation's thrownException flag decides whether they reach the caller.
 */
package cn.jalbenia.starter.event.handler;

import cn.jalbenia.starter.event.annoation.EventBinding;
import cn.jalbenia.starter.event.annoation.EventMulticaster;
import cn.jalbenia.starter.event.exception.EventPushRemoteException;
import cn.jalbenia.starter.event.property.SimpleEventMessage;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.rabbit.connection.CorrelationData;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.annotation.AnnotationUtils;

@Aspect
public class SimpleMulticasterAspect implements RemoteEventMessagePublisher<SimpleEventMessage> {

    private static final Logger log = LoggerFactory.getLogger(SimpleMulticasterAspect.class);

    /**
     * Taken from the application's spring.application.name property and stamped on every message
     * as its service.
     */
    @Value("${spring.application.name}")
    private String service;

    /**
     * Resolved from a String bean named "instance" and stamped on every message as its instance.
     */
    @Autowired
    @Qualifier("instance")
    private String instance;

    @Autowired
    @Qualifier("eventRabbitTemplate")
    RabbitTemplate rabbitTemplate;

    @Pointcut("@annotation(cn.jalbenia.starter.event.annoation.EventMulticaster)")
    public void pointcut() {
        log.info("拦截广播事件");
    }

    /**
     * Runs only when the intercepted method returns without throwing; a method that throws
     * publishes nothing.
     */
    @AfterReturning(pointcut = "pointcut()", returning = "result")
    public void doAfterReturning(JoinPoint joinPoint, Object result) throws Throwable {
        MethodSignature methodSignature = (MethodSignature) joinPoint.getSignature();
        Method method = methodSignature.getMethod();
        EventMulticaster eventMulticaster = AnnotationUtils.findAnnotation(method, EventMulticaster.class);
        // Read before the try block so the catch clause can decide whether to rethrow.
        boolean thrownException = eventMulticaster.thrownException();
        try {
            // The payload is serialized once and shared by every binding's message.
            String message = JSON.toJSONString(result);
            // With no bindings, nothing is sent, yet success is still logged.
            List<EventBinding> eventBindingList = Arrays.stream(eventMulticaster.bindings()).collect(Collectors.toList());
            eventBindingList.stream().forEach(eventBinding -> {
                SimpleEventMessage eventMessage = eventMessage(
                        service,
                        instance,
                        eventBinding.key(),
                        eventMulticaster.definition(),
                        eventMulticaster.description(),
                        method.getName(),
                        message,
                        getArguments(eventBinding.arguments())
                );
                // routingKey.主题定义
                String routingKey = String.format("%s.%s", eventBinding.key(), eventMulticaster.definition().getCode());
                // A failure for one binding aborts the forEach, so later bindings are not sent.
                pushRemoteEvent(eventBinding.exchange().name(), routingKey, eventMessage);
            });
            log.info("广播事件成功");
        } catch (Exception e) {
            log.error("广播事件失败: ", e);
            // When the flag is false, the exception is only logged and the intercepted method's
            // result returns to its caller unchanged.
            if (thrownException) {
                throw e;
            }
        }
    }

    @Override
    public void pushRemoteEvent(String exchange, String routingKey, SimpleEventMessage event) {
        String eventStr = JSON.toJSONString(event);
        log.info("开始发布广播事件: routing key: [{}] => {}", routingKey, event);
        // The id joins the routing key and a random UUID, e.g. "order.paid.notify_" followed by
        // the UUID, so each send gets a distinct id.
        CorrelationData correlationData = new CorrelationData(String.format("%s_%s", routingKey, UUID.randomUUID().toString()));
        MessageProperties messageProperties = new MessageProperties();
        messageProperties.setContentType(MessageProperties.CONTENT_TYPE_JSON);
        messageProperties.setContentEncoding("UTF-8");
        // The body is encoded as UTF-8 to match the content encoding set on the properties.
        Message rabbitMessage = new Message(eventStr.getBytes(Charset.forName("UTF-8")), messageProperties);
        try {
            rabbitTemplate.send(exchange, routingKey, rabbitMessage, correlationData);
            log.info("发布广播事件成功: routing key: [{}] => {}", routingKey, event);
        } catch (Exception e) {
            // Any send failure is rethrown as EventPushRemoteException carrying only the original
            // message text.
            throw new EventPushRemoteException(e.getMessage());
        }
    }
}
