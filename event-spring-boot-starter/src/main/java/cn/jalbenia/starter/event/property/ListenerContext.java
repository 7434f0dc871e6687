/*
 * Carries the listener settings (exclusivity, priority, concurrency, container group,
 * auto-startup, acknowledge mode, prefetch count, message class, retry flag, extra arguments)
 * together with the AmqpAdmin to use and a growable list of queue names. All settings are fixed by
 * the constructor. The queue-name list starts empty and is filled by callers through the list
 * returned from getQueueNames. Equality, hashing and toString cover every field, including that
 * list, so adding names changes how a context compares and hashes.
 */
package cn.jalbenia.starter.event.property;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.amqp.core.AcknowledgeMode;
import org.springframework.amqp.core.AmqpAdmin;

/**
 * @description: 监听器上下文
 */
public class ListenerContext {
    /**
     * 是否排他
     */
    private final boolean exclusive;
    /**
     * 优先级
     */
    private final Integer priority;
    /**
     * 并发数
     * 两种语法
     * 1. &lt;concurrency&gt;m-n&lt;/concurrency&gt;
     * 2. n
     */
    private final String concurrency;
    /**
     * 容器分组名称
     */
    private final String group;
    /**
     * 是否自动启动监听
     */
    private final Boolean autoStartup;
    /**
     * ACK模式
     */
    private final AcknowledgeMode ackMode;
    /**
     * Held by reference and included in equals and hashCode, so two contexts built with different
     * AmqpAdmin instances are unequal unless that implementation overrides equals.
     */
    private final AmqpAdmin amqpAdmin;
    /**
     * 消息缓存数量
     */
    private final int prefetchCount;
    /**
     * 消息体
     */
    private final Class<?> schemaClass;
    /**
     * 是否支持重试
     */
    private final boolean reTry;
    /**
     * 其他配置
     */
    private final Map<String, Object> argumentsMap;

    /**
     * Always created here as a new empty list, never taken from a constructor argument, so in this
     * class the only way to add queue names is through the live list that getQueueNames returns.
     */
    private final List<String> queueNames;

    /**
     * prefetchCount is taken as an Integer but stored in an int field, so passing null throws
     * NullPointerException when it is unboxed during construction; the other wrapper fields,
     * priority and autoStartup, keep null as given.
     */
    public ListenerContext(boolean exclusive, Integer priority, String concurrency, String group,
                           Boolean autoStartup, AcknowledgeMode ackMode, Class<?> schemaClass,
                           boolean reTry, Integer prefetchCount, Map<String, Object> argumentsMap, AmqpAdmin amqpAdmin) {
        this.exclusive = exclusive;
        this.priority = priority;
        this.concurrency = concurrency;
        this.group = group;
        this.autoStartup = autoStartup;
        this.ackMode = ackMode;
        this.schemaClass = schemaClass;
        this.reTry = reTry;
        this.prefetchCount = prefetchCount;
        this.argumentsMap = argumentsMap;
        this.amqpAdmin = amqpAdmin;
        // The initial capacity of 4 only sizes the backing array; the list still grows past four
        // names.
        this.queueNames = new ArrayList<>(4);
    }

    public boolean isExclusive() {
        return exclusive;
    }

    public Integer getPriority() {
        return priority;
    }

    public String getConcurrency() {
        return concurrency;
    }

    public String getGroup() {
        return group;
    }

    public Boolean getAutoStartup() {
        return autoStartup;
    }

    public AcknowledgeMode getAckMode() {
        return ackMode;
    }

    public AmqpAdmin getAmqpAdmin() {
        return amqpAdmin;
    }

    public int getPrefetchCount() {
        return prefetchCount;
    }

    public Class<?> getSchemaClass() {
        return schemaClass;
    }

    public boolean isReTry() {
        return reTry;
    }

    public Map<String, Object> getArgumentsMap() {
        return argumentsMap;
    }

    /**
     * Returns the internal mutable list itself, not a copy, so adds and removes by the caller
     * change this context's queue names, its equals result and its hash code.
     */
    public List<String> getQueueNames() {
        return queueNames;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof ListenerContext)) return false;
        final ListenerContext other = (ListenerContext) o;
        if (!other.canEqual(this)) return false;
        if (this.isExclusive() != other.isExclusive()) return false;
        // prefetchCount, exclusive and reTry are primitives and compared with !=; the wrapper and
        // object fields below go through null-safe equals.
        if (this.getPrefetchCount() != other.getPrefetchCount()) return false;
        if (this.isReTry() != other.isReTry()) return false;
        final Object this$priority = this.getPriority();
        final Object other$priority = other.getPriority();
        if (this$priority == null ? other$priority != null : !this$priority.equals(other$priority)) return false;
        final Object this$autoStartup = this.getAutoStartup();
        final Object other$autoStartup = other.getAutoStartup();
        if (this$autoStartup == null ? other$autoStartup != null : !this$autoStartup.equals(other$autoStartup))
            return false;
        final Object this$concurrency = this.getConcurrency();
        final Object other$concurrency = other.getConcurrency();
        if (this$concurrency == null ? other$concurrency != null : !this$concurrency.equals(other$concurrency))
            return false;
        final Object this$group = this.getGroup();
        final Object other$group = other.getGroup();
        if (this$group == null ? other$group != null : !this$group.equals(other$group)) return false;
        final Object this$ackMode = this.getAckMode();
        final Object other$ackMode = other.getAckMode();
        if (this$ackMode == null ? other$ackMode != null : !this$ackMode.equals(other$ackMode)) return false;
        final Object this$amqpAdmin = this.getAmqpAdmin();
        final Object other$amqpAdmin = other.getAmqpAdmin();
        if (this$amqpAdmin == null ? other$amqpAdmin != null : !this$amqpAdmin.equals(other$amqpAdmin)) return false;
        final Object this$schemaClass = this.getSchemaClass();
        final Object other$schemaClass = other.getSchemaClass();
        // Class objects compare by identity, so the same class loaded by two class loaders counts
        // as different.
        if (this$schemaClass == null ? other$schemaClass != null : !this$schemaClass.equals(other$schemaClass))
            return false;
        final Object this$argumentsMap = this.getArgumentsMap();
        final Object other$argumentsMap = other.getArgumentsMap();
        if (this$argumentsMap == null ? other$argumentsMap != null : !this$argumentsMap.equals(other$argumentsMap))
            return false;
        // List equality is order-sensitive, so the same queue names added in a different order
        // make two contexts unequal.
        final Object this$queueNames = this.getQueueNames();
        final Object other$queueNames = other.getQueueNames();
        if (this$queueNames == null ? other$queueNames != null : !this$queueNames.equals(other$queueNames))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof ListenerContext;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + (this.isExclusive() ? 79 : 97);
        // Unlike the booleans, which add 79 or 97, prefetchCount is added as its raw int value;
        // with exclusive false and prefetchCount 250 the first two steps give 1*59+97=156 and
        // 156*59+250=9454, and later steps may overflow and wrap.
        result = result * PRIME + this.getPrefetchCount();
        result = result * PRIME + (this.isReTry() ? 79 : 97);
        final Object $priority = this.getPriority();
        result = result * PRIME + ($priority == null ? 43 : $priority.hashCode());
        final Object $autoStartup = this.getAutoStartup();
        result = result * PRIME + ($autoStartup == null ? 43 : $autoStartup.hashCode());
        final Object $concurrency = this.getConcurrency();
        result = result * PRIME + ($concurrency == null ? 43 : $concurrency.hashCode());
        final Object $group = this.getGroup();
        result = result * PRIME + ($group == null ? 43 : $group.hashCode());
        final Object $ackMode = this.getAckMode();
        result = result * PRIME + ($ackMode == null ? 43 : $ackMode.hashCode());
        final Object $amqpAdmin = this.getAmqpAdmin();
        result = result * PRIME + ($amqpAdmin == null ? 43 : $amqpAdmin.hashCode());
        final Object $schemaClass = this.getSchemaClass();
        result = result * PRIME + ($schemaClass == null ? 43 : $schemaClass.hashCode());
        final Object $argumentsMap = this.getArgumentsMap();
        result = result * PRIME + ($argumentsMap == null ? 43 : $argumentsMap.hashCode());
        final Object $queueNames = this.getQueueNames();
        result = result * PRIME + ($queueNames == null ? 43 : $queueNames.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Includes the AmqpAdmin's own toString and the current queue-name list, so the output
        // reflects names added after construction.
        return "ListenerContext(exclusive=" + this.isExclusive() + ", priority=" + this.getPriority() + ", concurrency=" + this.getConcurrency() + ", group=" + this.getGroup() + ", autoStartup=" + this.getAutoStartup() + ", ackMode=" + this.getAckMode() + ", amqpAdmin=" + this.getAmqpAdmin() + ", prefetchCount=" + this.getPrefetchCount() + ", schemaClass=" + this.getSchemaClass() + ", reTry=" + this.isReTry() + ", argumentsMap=" + this.getArgumentsMap() + ", queueNames=" + this.getQueueNames() + ")";
    }
}
