/*
 * Binds a target object and one of its reflective Method handles to the queue names it serves and
 * to the ListenerContext holding its settings. A single value therefore carries everything needed
 * to call that method by reflection for those queues. All four fields are final and set only by
 * the constructor, and equality, hashing and toString derive from all four.
 */
package cn.jalbenia.starter.event.property;

import java.lang.reflect.Method;
import java.util.List;

/**
 * @description: 方法上下文
 */
public class ListenerInvokeHandler {
    /**
     * Held as the list reference passed in, with no copy; it may or may not be the same list as
     * listenerContext.getQueueNames, and nothing here keeps the two in step.
     */
    private final List<String> queueNames;
    private final Object bean;
    private final Method method;
    private final ListenerContext listenerContext;

    public ListenerInvokeHandler(List<String> queueNames, Object bean, Method method, ListenerContext listenerContext) {
        this.queueNames = queueNames;
        this.bean = bean;
        this.method = method;
        this.listenerContext = listenerContext;
    }

    public List<String> getQueueNames() {
        return queueNames;
    }

    public Object getBean() {
        return bean;
    }

    public Method getMethod() {
        return method;
    }

    public ListenerContext getListenerContext() {
        return listenerContext;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof ListenerInvokeHandler)) return false;
        final ListenerInvokeHandler other = (ListenerInvokeHandler) o;
        if (!other.canEqual(this)) return false;
        final Object this$queueNames = this.getQueueNames();
        final Object other$queueNames = other.getQueueNames();
        if (this$queueNames == null ? other$queueNames != null : !this$queueNames.equals(other$queueNames))
            return false;
        final Object this$bean = this.getBean();
        final Object other$bean = other.getBean();
        if (this$bean == null ? other$bean != null : !this$bean.equals(other$bean)) return false;
        final Object this$method = this.getMethod();
        final Object other$method = other.getMethod();
        // Method.equals matches on declaring class, name, parameter types and return type, so the
        // same method looked up twice still compares equal.
        if (this$method == null ? other$method != null : !this$method.equals(other$method)) return false;
        final Object this$listenerContext = this.getListenerContext();
        final Object other$listenerContext = other.getListenerContext();
        // Delegates to ListenerContext.equals, which includes that context's mutable queue-name
        // list, so adding a name to it can change whether two handlers are equal.
        if (this$listenerContext == null ? other$listenerContext != null : !this$listenerContext.equals(other$listenerContext))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof ListenerInvokeHandler;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $queueNames = this.getQueueNames();
        result = result * PRIME + ($queueNames == null ? 43 : $queueNames.hashCode());
        final Object $bean = this.getBean();
        result = result * PRIME + ($bean == null ? 43 : $bean.hashCode());
        final Object $method = this.getMethod();
        result = result * PRIME + ($method == null ? 43 : $method.hashCode());
        final Object $listenerContext = this.getListenerContext();
        // The context's hash code changes when names are added to its queue list, and this hash
        // changes with it.
        result = result * PRIME + ($listenerContext == null ? 43 : $listenerContext.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "ListenerInvokeHandler(queueNames=" + this.getQueueNames() + ", bean=" + this.getBean() + ", method=" + this.getMethod() + ", listenerContext=" + this.getListenerContext() + ")";
    }
}
