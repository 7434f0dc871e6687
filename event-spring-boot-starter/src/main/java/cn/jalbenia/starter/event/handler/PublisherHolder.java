/*
 * Contract for handling a bean method marked as an event publisher.
 */
package cn.jalbenia.starter.event.handler;

import java.lang.reflect.Method;

public interface PublisherHolder extends ArgumentHolder {

    void processPublisher(Object bean, String beanName, Method method);

}
