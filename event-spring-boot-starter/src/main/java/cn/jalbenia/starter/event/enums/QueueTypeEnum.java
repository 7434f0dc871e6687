/*
 * Classic and quorum queue kinds with display strings; both constants pass a value, so typeValue
 * is never null.
 */
package cn.jalbenia.starter.event.enums;

/**
 * Queue Type
 *
 */
public enum QueueTypeEnum {

    /**
     * 队列类型
     */
    CLASSIC("Classic"),
    QUORUM("Quorum");

    private String typeValue;

    public String getTypeValue() {

        return typeValue;
    }

    QueueTypeEnum() {

    }

    QueueTypeEnum(String typeValue) {

        this.typeValue = typeValue;
    }

}
