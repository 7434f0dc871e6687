/*
 * Holds the settings for one AMQP exchange (name, type, durability policy, auto-delete, internal
 * flag, extra arguments) together with the Spring AMQP Exchange object, which is attached later
 * through setExchange. The settings are fixed at construction, while the exchange slot stays null
 * until it is set. Value equality, hashing and toString cover every field, including the attached
 * Exchange. So two contexts with the same settings compare equal only when both hold equal
 * exchanges or both hold none.
 */
package cn.jalbenia.starter.event.property;

import cn.jalbenia.starter.event.enums.DurabilityEnum;
import cn.jalbenia.starter.event.enums.ExchangeTypeEnum;

import java.util.Map;

import org.springframework.amqp.core.Exchange;

/**
 * @description: exchange 上下文
 */
public class EventExchangeContext {
    private final String exchangeName;
    private final ExchangeTypeEnum type;
    private final DurabilityEnum durability;
    private final boolean autoDelete;
    private final boolean internal;
    /**
     * Kept as the same map the caller passed, with no copy, so later changes to that map show
     * through getArgumentsMap, equals and hashCode; it is null when the four-argument constructor
     * is used.
     */
    private final Map<String, Object> argumentsMap;

    /**
     * The only field not fixed at construction; it is null until setExchange is called, and
     * because equals and hashCode read it, their results change once it is set.
     */
    private Exchange exchange;

    /**
     * 交换机上下文
     *
     * @param exchangeName 交换机名称
     * @param type         交换机类型
     * @param durability   交换机持久策略
     * @param autoDelete   是否自动删除交换机
     */
    public EventExchangeContext(String exchangeName, ExchangeTypeEnum type, DurabilityEnum durability, boolean autoDelete) {
        // Delegates to the full constructor with internal set to false and no extra arguments, so
        // getArgumentsMap returns null rather than an empty map for contexts built this way.
        this(exchangeName, type, durability, autoDelete, false, null);
    }

    /**
     * 交换机上下文
     *
     * @param exchangeName 交换机名称
     * @param type         交换机类型
     * @param durability   交换机持久策略
     * @param autoDelete   是否自动删除交换机
     * @param internal     是否是内部交换机
     * @param argumentsMap 其他属性
     */
    public EventExchangeContext(String exchangeName, ExchangeTypeEnum type, DurabilityEnum durability, boolean autoDelete, boolean internal, Map<String, Object> argumentsMap) {
        // Fields are assigned as given with no null or range checks; a null name, type or
        // durability is accepted and handled later by the null-safe comparisons in equals and
        // hashCode.
        this.exchangeName = exchangeName;
        this.type = type;
        this.durability = durability;
        this.autoDelete = autoDelete;
        this.internal = internal;
        this.argumentsMap = argumentsMap;
    }

    public boolean isDurable() {
        // A null durability policy counts as not durable; only DURABLE yields true, and any other
        // enum value also returns false.
        if (durability == null) {
            return false;
        }
        return durability == DurabilityEnum.DURABLE;
    }

    public String getExchangeName() {
        return exchangeName;
    }

    public ExchangeTypeEnum getType() {
        return type;
    }

    public DurabilityEnum getDurability() {
        return durability;
    }

    public boolean isAutoDelete() {
        return autoDelete;
    }

    public boolean isInternal() {
        return internal;
    }

    public Map<String, Object> getArgumentsMap() {
        return argumentsMap;
    }

    public Exchange getExchange() {
        return exchange;
    }

    public void setExchange(Exchange exchange) {
        this.exchange = exchange;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof EventExchangeContext)) return false;
        final EventExchangeContext other = (EventExchangeContext) o;
        // Asking the other object whether it accepts this one keeps equality symmetric if a
        // subclass overrides canEqual to refuse plain instances.
        if (!other.canEqual(this)) return false;
        if (this.isAutoDelete() != other.isAutoDelete()) return false;
        if (this.isInternal() != other.isInternal()) return false;
        final Object this$exchangeName = this.getExchangeName();
        final Object other$exchangeName = other.getExchangeName();
        if (this$exchangeName == null ? other$exchangeName != null : !this$exchangeName.equals(other$exchangeName))
            return false;
        final Object this$type = this.getType();
        final Object other$type = other.getType();
        if (this$type == null ? other$type != null : !this$type.equals(other$type)) return false;
        final Object this$durability = this.getDurability();
        final Object other$durability = other.getDurability();
        if (this$durability == null ? other$durability != null : !this$durability.equals(other$durability))
            return false;
        final Object this$argumentsMap = this.getArgumentsMap();
        final Object other$argumentsMap = other.getArgumentsMap();
        if (this$argumentsMap == null ? other$argumentsMap != null : !this$argumentsMap.equals(other$argumentsMap))
            return false;
        final Object this$exchange = this.getExchange();
        final Object other$exchange = other.getExchange();
        if (this$exchange == null ? other$exchange != null : !this$exchange.equals(other$exchange)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof EventExchangeContext;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        // Booleans contribute 79 for true and 97 for false, nulls contribute 43, and each step
        // multiplies by 59 with silent int overflow; for autoDelete true and internal false the
        // first two steps give 1*59+79=138 and 138*59+97=8239.
        result = result * PRIME + (this.isAutoDelete() ? 79 : 97);
        result = result * PRIME + (this.isInternal() ? 79 : 97);
        final Object $exchangeName = this.getExchangeName();
        result = result * PRIME + ($exchangeName == null ? 43 : $exchangeName.hashCode());
        final Object $type = this.getType();
        result = result * PRIME + ($type == null ? 43 : $type.hashCode());
        final Object $durability = this.getDurability();
        result = result * PRIME + ($durability == null ? 43 : $durability.hashCode());
        final Object $argumentsMap = this.getArgumentsMap();
        result = result * PRIME + ($argumentsMap == null ? 43 : $argumentsMap.hashCode());
        final Object $exchange = this.getExchange();
        result = result * PRIME + ($exchange == null ? 43 : $exchange.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "EventExchangeContext(exchangeName=" + this.getExchangeName() + ", type=" + this.getType() + ", durability=" + this.getDurability() + ", autoDelete=" + this.isAutoDelete() + ", internal=" + this.isInternal() + ", argumentsMap=" + this.getArgumentsMap() + ", exchange=" + this.getExchange() + ")";
    }
}
