package cn.jalbenia.starter.event.listener;

import cn.jalbenia.starter.event.property.EventMessage;

/**
 * 业务定义的用于支持事件总线通信的远端事件监听器
 */
public interface RemoteEventMessageListener<E extends EventMessage> extends EventMessageListener {
    /**
     * 当事件消息到来时的处理
     * @param queueName 队列名称
     * @param event 事件消息
     */
    void onRemoteEvent(String queueName, E event);
}
