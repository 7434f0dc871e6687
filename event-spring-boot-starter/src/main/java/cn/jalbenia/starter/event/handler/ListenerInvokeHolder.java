/*
 * Extends the listener rules with a hook that handles an @EventListener method and returns a
 * result of the caller-chosen type.
 */
package cn.jalbenia.starter.event.handler;

import java.lang.reflect.Method;

public interface ListenerInvokeHolder<Target> extends ListenerHolder {

    /**
     * 处理@EventListener
     */
    Target processListenerInvoke(Object bean, String beanName, Method method);


}
