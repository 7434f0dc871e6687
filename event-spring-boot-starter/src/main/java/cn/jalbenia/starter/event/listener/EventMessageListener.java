package cn.jalbenia.starter.event.listener;

/**
 * 业务定义的用于支持事件总线通信的指令监听器
 */
public interface EventMessageListener {

}
