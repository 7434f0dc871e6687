package cn.jalbenia.starter.event.property;

import java.util.Map;

import lombok.Data;

/**
 * @description: 简单事件消息, 以JSON形式在服务之间传递
 */
@Data
public class SimpleEventMessage implements EventMessage {

    /**
     * 服务名
     */
    private String service;

    /**
     * 服务实例
     */
    private String instance;

    /**
     * 主题
     */
    private String topic;

    /**
     * 事件名称
     */
    private String definition;

    /**
     * 消息描述
     */
    private String description;

    /**
     * 消息版本
     */
    private String schema;

    /**
     * 发布事件的方法名
     */
    private String methodName;

    /**
     * 消息内容
     */
    private String message;

    /**
     * 其他属性
     */
    private Map<String, Object> argumentsMap;
}
