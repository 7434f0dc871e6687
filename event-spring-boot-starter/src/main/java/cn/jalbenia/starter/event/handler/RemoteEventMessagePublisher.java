/*
 * Contract for sending event messages to a remote broker, parameterised by the message type.
 * eventMessage assembles a SimpleEventMessage from the publishing service, instance, topic,
 * definition, description, method name, payload and arguments. pushRemoteEvent is left to
 * implementations and sends one event to an exchange under a routing key.
 */
package cn.jalbenia.starter.event.handler;

import cn.jalbenia.starter.event.EventDefinition;
import cn.jalbenia.starter.event.property.EventMessage;
import cn.jalbenia.starter.event.property.SimpleEventMessage;

import java.util.Map;

public interface RemoteEventMessagePublisher<E extends EventMessage> extends EventMessagePublisher {

    /**
     * eventMessage工具方法
     *
     * @param service
     * @param instance
     * @param topic
     * @param definition
     * @param description
     * @param methodName
     * @param message
     * @param argumentsMap
     * @return
     */
    default SimpleEventMessage eventMessage(
            String service,
            String instance,
            String topic,
            EventDefinition.Scope definition,
            String description,
            String methodName,
            String message,
            Map<String, Object> argumentsMap) {
        // A fresh message is created on each call and every field is set from the parameters as
        // given.
        SimpleEventMessage eventMessage = new SimpleEventMessage();
        eventMessage.setService(service);
        eventMessage.setInstance(instance);
        eventMessage.setTopic(topic);
        // Only the definition's code is stored, so definition must not be null or this line throws
        // a NullPointerException.
        eventMessage.setDefinition(definition.getCode());
        eventMessage.setDescription(description);
        eventMessage.setMethodName(methodName);
        eventMessage.setMessage(message);
        eventMessage.setArgumentsMap(argumentsMap);
        return eventMessage;
    }

    /**
     * 发布事件 (remote)
     *
     * @param exchange
     * @param routingKey
     * @param event
     */
    void pushRemoteEvent(String exchange, String routingKey, E event);
}
