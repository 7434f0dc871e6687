/*
 * Two durability modes, each with a display string; the empty constructor would leave
 * durabilityValue null, but neither constant uses it.
 */
package cn.jalbenia.starter.event.enums;

/**
 * 消息的持久化模式
 *
 *
 */
public enum DurabilityEnum {

    /**
     * 持久化方式
     */
    DURABLE("Durable"), TRANSIENT("Transient");

    private String durabilityValue;

    public String getDurabilityValue() {

        return durabilityValue;
    }

    DurabilityEnum() {

    }

    DurabilityEnum(String durabilityValue) {

        this.durabilityValue = durabilityValue;
    }

}
