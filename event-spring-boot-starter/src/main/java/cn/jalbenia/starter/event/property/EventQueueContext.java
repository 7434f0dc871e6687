/*
 * Holds the settings for one AMQP queue (type, name, durability policy, durable, exclusive and
 * auto-delete flags, extra arguments) and the Spring AMQP Queue object, which is attached later
 * through setQueue. Only the queue slot can change; everything else is fixed by the single
 * constructor. equals, hashCode and toString cover all eight fields, so the attached Queue takes
 * part in equality alongside the settings.
 */
package cn.jalbenia.starter.event.property;

import cn.jalbenia.starter.event.enums.DurabilityEnum;
import cn.jalbenia.starter.event.enums.QueueTypeEnum;

import java.util.Map;

import org.springframework.amqp.core.Queue;

/**
 * @description: 队列上下文
 */
public class EventQueueContext {

    private final QueueTypeEnum type;
    private final String queueName;
    private final DurabilityEnum durability;
    /**
     * Stored independently of durability: the constructor does not derive one from the other, and
     * isDurable returns this flag as passed, whereas EventExchangeContext computes its isDurable
     * from the enum.
     */
    private final boolean durable;
    private final boolean exclusive;
    private final boolean autoDelete;
    /**
     * Kept as the caller's map reference without copying, so edits the caller makes afterwards
     * affect equals and hashCode.
     */
    private final Map<String, Object> argumentsMap;


    /**
     * Null until setQueue is called; since equals and hashCode include it, a context stored in a
     * hash-based set or map before the queue is attached will hash differently afterwards.
     */
    private Queue queue;


    /**
     * @param type         队列类型
     * @param queueName    队列名称
     * @param durability   队列持久
     * @param durable      是否持久
     * @param exclusive    是否排他
     * @param autoDelete   是否自动删除
     * @param argumentsMap 其他配置
     */
    public EventQueueContext(QueueTypeEnum type, String queueName, DurabilityEnum durability, boolean durable, boolean exclusive, boolean autoDelete, Map<String, Object> argumentsMap) {
        // Every argument is assigned as given; nulls are accepted for the object fields and
        // compared null-safely in equals.
        this.type = type;
        this.queueName = queueName;
        this.durability = durability;
        this.durable = durable;
        this.exclusive = exclusive;
        this.autoDelete = autoDelete;
        this.argumentsMap = argumentsMap;
    }

    public QueueTypeEnum getType() {
        return type;
    }

    public String getQueueName() {
        return queueName;
    }

    public DurabilityEnum getDurability() {
        return durability;
    }

    public boolean isDurable() {
        return durable;
    }

    public boolean isExclusive() {
        return exclusive;
    }

    public boolean isAutoDelete() {
        return autoDelete;
    }

    public Map<String, Object> getArgumentsMap() {
        return argumentsMap;
    }

    public Queue getQueue() {
        return queue;
    }

    public void setQueue(Queue queue) {
        this.queue = queue;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof EventQueueContext)) return false;
        final EventQueueContext other = (EventQueueContext) o;
        // Checking other.canEqual(this) keeps equality symmetric when a subclass narrows canEqual.
        if (!other.canEqual(this)) return false;
        if (this.isDurable() != other.isDurable()) return false;
        if (this.isExclusive() != other.isExclusive()) return false;
        if (this.isAutoDelete() != other.isAutoDelete()) return false;
        final Object this$type = this.getType();
        final Object other$type = other.getType();
        if (this$type == null ? other$type != null : !this$type.equals(other$type)) return false;
        final Object this$queueName = this.getQueueName();
        final Object other$queueName = other.getQueueName();
        if (this$queueName == null ? other$queueName != null : !this$queueName.equals(other$queueName)) return false;
        final Object this$durability = this.getDurability();
        final Object other$durability = other.getDurability();
        if (this$durability == null ? other$durability != null : !this$durability.equals(other$durability))
            return false;
        final Object this$argumentsMap = this.getArgumentsMap();
        final Object other$argumentsMap = other.getArgumentsMap();
        if (this$argumentsMap == null ? other$argumentsMap != null : !this$argumentsMap.equals(other$argumentsMap))
            return false;
        final Object this$queue = this.getQueue();
        final Object other$queue = other.getQueue();
        if (this$queue == null ? other$queue != null : !this$queue.equals(other$queue)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof EventQueueContext;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        // Each boolean adds 79 for true or 97 for false after multiplying by 59, nulls add 43, and
        // overflow wraps silently; durable true, exclusive false, autoDelete true gives 138, then
        // 8239, then 8239*59+79=486180 before the object fields are mixed in.
        result = result * PRIME + (this.isDurable() ? 79 : 97);
        result = result * PRIME + (this.isExclusive() ? 79 : 97);
        result = result * PRIME + (this.isAutoDelete() ? 79 : 97);
        final Object $type = this.getType();
        result = result * PRIME + ($type == null ? 43 : $type.hashCode());
        final Object $queueName = this.getQueueName();
        result = result * PRIME + ($queueName == null ? 43 : $queueName.hashCode());
        final Object $durability = this.getDurability();
        result = result * PRIME + ($durability == null ? 43 : $durability.hashCode());
        final Object $argumentsMap = this.getArgumentsMap();
        result = result * PRIME + ($argumentsMap == null ? 43 : $argumentsMap.hashCode());
        final Object $queue = this.getQueue();
        result = result * PRIME + ($queue == null ? 43 : $queue.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Prints the attached queue as null when setQueue has not been called.
        return "EventQueueContext(type=" + this.getType() + ", queueName=" + this.getQueueName() + ", durability=" + this.getDurability() + ", durable=" + this.isDurable() + ", exclusive=" + this.isExclusive() + ", autoDelete=" + this.isAutoDelete() + ", argumentsMap=" + this.getArgumentsMap() + ", queue=" + this.getQueue() + ")";
    }
}
