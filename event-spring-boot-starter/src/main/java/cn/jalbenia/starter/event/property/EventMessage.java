package cn.jalbenia.starter.event.property;

import java.util.Map;

/**
 * @description: 事件消息
 */
public interface EventMessage {

    /**
     * 服务名
     *
     * @return String
     */
    String getService();

    /**
     * 服务实例
     *
     * @return String
     */
    String getInstance();

    /**
     * 主题
     *
     * @return String
     */
    String getTopic();

    /**
     * 事件名称
     *
     * @return String
     */
    String getDefinition();

    /**
     * 消息描述
     *
     * @return String
     */
    String getDescription();

    /**
     * 消息版本
     *
     * @return String
     */
    String getSchema();

    /**
     * 消息内容
     * @return String
     */
    String getMessage();

    /**
     * Extra key-value properties of the event. This interface sets no rule on whether the map may
     * be null or empty, so callers should allow both.
     */
    Map<String, Object> getArgumentsMap();

}
