/*
 * Contract for handling a bean method marked for multicast events.
 */
package cn.jalbenia.starter.event.handler;

import java.lang.reflect.Method;

public interface MulticasterHolder extends ArgumentHolder {

    void processMulticaster(Object bean, String beanName, Method method);

}
