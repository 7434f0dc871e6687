/*
 * Exchange types a binding can use; EventBindingInitializer switches on typeValue to pick how each
 * binding is built.
 */
package cn.jalbenia.starter.event.enums;

/**
 * 交换机类型
 *
 */
public enum ExchangeTypeEnum {

    /**
     * 交换机模式
     */
    DIRECT("direct"),
    FANOUT("fanout"),
    HEADERS("headers"),
    TOPIC("topic"),
    SYSTEM("system");

    private String typeValue;

    public String getTypeValue() {

        return typeValue;
    }

    ExchangeTypeEnum() {

    }

    ExchangeTypeEnum(String typeValue) {

        this.typeValue = typeValue;
    }
}
