/*
 * Inspects every method of each initialized bean for @EventListener, @EventPublisher and
 * @EventMulticaster annotations. It validates each one found and then passes the method to every
 * holder in eventContextHolderList. For a listener method it also collects queue names from
 * queueContextHolder, a ListenerContext from listenerInvokeHolder and listener keys from
 * bindingContextHolder. It wraps these with the bean and method into a ListenerInvokeHandler and
 * registers that handler under each key in the shared EventContext invoke-handler map. The
 * collaborator fields are dereferenced without null checks, so they must be set before any
 * annotated method is processed.
 */
package cn.jalbenia.starter.event.handler;

import cn.jalbenia.starter.event.annoation.EventBinding;
import cn.jalbenia.starter.event.annoation.EventListener;
import cn.jalbenia.starter.event.annoation.EventMulticaster;
import cn.jalbenia.starter.event.annoation.EventPublisher;
import cn.jalbenia.starter.event.annoation.EventQueue;
import cn.jalbenia.starter.event.exception.EventConfigException;
import cn.jalbenia.starter.event.property.EventContext;
import cn.jalbenia.starter.event.property.ListenerContext;
import cn.jalbenia.starter.event.property.ListenerInvokeHandler;
import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.StrUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.util.ReflectionUtils;

/**
 * 事件上下文处理器
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class EventContextProcessor implements BeanPostProcessor, EventContextHolder {
    private static final Logger log = LoggerFactory.getLogger(EventContextProcessor.class);
    /**
     * 事件上下文管理器
     */
    private EventContext eventContext;
    /**
     * 队列上下文管理器
     */
    private QueueContextHolder queueContextHolder;
    /**
     * 绑定上下文信息
     */
    private BindingContextHolder bindingContextHolder;
    /**
     * 事件交换机上下文管理
     */
    private List<EventContextHolder> eventContextHolderList;
    /**
     * 事件监听上下文管理
     */
    private ListenerInvokeHolder<ListenerContext> listenerInvokeHolder;

    /**
     * Nothing is done before initialization; all scanning happens in
     * postProcessAfterInitialization.
     */
    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        // getAllDeclaredMethods also returns methods declared in superclasses, so annotated
        // methods inherited by the bean's class are registered as well.
        Method[] methods = ReflectionUtils.getAllDeclaredMethods(bean.getClass());
        if (methods != null) {
            // Each method is checked for all three annotations in turn, so a method carrying
            // several of them is processed once per annotation, listener first.
            for (Method method : methods) {
                processListener(bean, beanName, method);
                processPublisher(bean, beanName, method);
                processMulticaster(bean, beanName, method);
            }
        }
        // The original bean is returned, so no proxy or wrapper replaces it in the container.
        return bean;
    }

    @Override
    public void processMulticaster(Object bean, String beanName, Method method) {
        // findAnnotation also resolves the annotation when it is used as a meta-annotation or
        // declared on an overridden method.
        final EventMulticaster eventMulticaster = AnnotationUtils.findAnnotation(method, EventMulticaster.class);
        if (eventMulticaster != null) {
            validation(eventMulticaster);
            // Validation runs first, so an invalid annotation throws before any holder sees the
            // method.
            eventContextHolderList.stream().forEach(eventContextHolder -> eventContextHolder.processMulticaster(bean, beanName, method));
        }
    }

    @Override
    public void processPublisher(Object bean, String beanName, Method method) {
        final EventPublisher eventPublisher = AnnotationUtils.findAnnotation(method, EventPublisher.class);
        if (eventPublisher != null) {
            validation(eventPublisher);
            eventContextHolderList.stream().forEach(eventContextHolder -> eventContextHolder.processPublisher(bean, beanName, method));
        }
    }

    @Override
    public void processListener(Object bean, String beanName, Method method) {
        final EventListener eventListener = AnnotationUtils.findAnnotation(method, EventListener.class);
        if (eventListener != null) {
            validation(eventListener);
            eventContextHolderList.stream().forEach(eventContextHolder -> eventContextHolder.processListener(bean, beanName, method));
            // The queue names and listener context are resolved before the handler is built,
            // because the handler takes both in its constructor.
            List<String> queueNames = queueContextHolder.getQueueNames(bean, beanName, method, eventListener);
            ListenerContext listenerContext = listenerInvokeHolder.processListenerInvoke(bean, beanName, method);
            ListenerInvokeHandler listenerInvokeHandler = new ListenerInvokeHandler(queueNames, bean, method,listenerContext);
            List<String> listenerKeys = bindingContextHolder.getListenerKeys(eventListener);
            // The same handler instance is registered under every key, so one method can be
            // invoked for several listener keys.
            addListenerInvokeBean(listenerKeys, listenerInvokeHandler);
        }
    }

    /**
     * 将事件上下文增加映射信息
     *
     * @param listenerKeys
     * @param listenerInvokeHandler
     */
    protected void addListenerInvokeBean(List<String> listenerKeys, ListenerInvokeHandler listenerInvokeHandler) {
        // For each key, the existing list or a new one is fetched, the handler is appended, and
        // the list is put back into the map. The put is required because a new list is not stored
        // by getListenerInvokeHandlers. For example, with keys a and b where a already maps to
        // [h1], the result is a:[h1,h] and b:[h]. A key repeated in listenerKeys adds the handler
        // twice.
        listenerKeys.stream().forEach(listenerKey -> {
            List<ListenerInvokeHandler> listenerInvokeHandlers = getListenerInvokeHandlers(listenerKey);
            listenerInvokeHandlers.add(listenerInvokeHandler);
            eventContext.getInvokeHandlerMap().put(listenerKey, listenerInvokeHandlers);
        });
    }

    /**
     * 获取事件监听映射集合
     *
     * @param listenerKey
     * @return
     */
    protected List getListenerInvokeHandlers(String listenerKey) {
        // The map's own list is returned, so appending to it changes the map directly; an absent
        // key yields a new list with initial capacity 5 that is not yet stored.
        List<ListenerInvokeHandler> listenerInvokeHandlers = eventContext.getInvokeHandlerMap().get(listenerKey);
        if (null == listenerInvokeHandlers) {
            listenerInvokeHandlers = new ArrayList<>(5);
        }
        return listenerInvokeHandlers;
    }

    /**
     * 校验
     *
     * @param eventMulticaster
     */
    protected void validation(final EventMulticaster eventMulticaster) {
        if (eventMulticaster == null) {
            throw new NullPointerException("@EventMulticaster can not be empty");
        }
        // A @EventMulticaster with no bindings is rejected.
        if (CollectionUtil.isEmpty(Arrays.asList(eventMulticaster.bindings()))
                || CollectionUtil.isEmpty(Arrays.stream(eventMulticaster.bindings()).map(EventBinding::key).collect(Collectors.toList()))) {
            throw new EventConfigException("@EventMulticaster keys or bindings can not be empty");
        }
        // The per-binding empty-key check only runs with two or more bindings, so a single binding
        // is not checked here.
        if (eventMulticaster.bindings().length > 1) {
            List<EventBinding> eventBindingList = Arrays.asList(eventMulticaster.bindings());
            eventBindingList.stream().forEach(source -> {
                if (StrUtil.isEmpty(source.key())) {
                    throw new EventConfigException("@EventMulticaster bindings key can not be empty");
                }
            });
        }
    }

    /**
     * 校验
     *
     * @param eventPublisher
     */
    protected void validation(final EventPublisher eventPublisher) {
        if (eventPublisher == null) {
            throw new NullPointerException("@EventPublisher can not be empty");
        }
        // Unless defaultTopicExchange or defaultHeadersExchange is set, an explicit exchange with
        // a non-empty name is required; if either flag is true, both exchange checks are skipped.
        if (!eventPublisher.defaultTopicExchange() && !eventPublisher.defaultHeadersExchange() && eventPublisher.exchange() == null) {
            throw new EventConfigException("@EventPublisher exchange can not be empty");
        }
        if (!eventPublisher.defaultTopicExchange() && !eventPublisher.defaultHeadersExchange() && StrUtil.isEmpty(eventPublisher.exchange().name())) {
            throw new EventConfigException("@EventPublisher exchange name can not be empty");
        }
        // A binding counts as used only when its key is non-empty, and it must then name both its
        // exchange and its queue.
        if (StrUtil.isNotEmpty(eventPublisher.binding().key()) && StrUtil.isEmpty(eventPublisher.binding().exchange().name())) {
            throw new EventConfigException("@EventPublisher binding, exchange name can not be empty");
        }
        if (StrUtil.isNotEmpty(eventPublisher.binding().key()) && StrUtil.isEmpty(eventPublisher.binding().queue().name())) {
            throw new EventConfigException("@EventPublisher binding, queue name can not be empty");
        }
    }

    /**
     * 校验
     *
     * @param eventListener
     */
    protected void validation(final EventListener eventListener) {
        if (eventListener == null) {
            throw new NullPointerException("@EventListener can not be empty");
        }
        // At least one of key, queuesToDeclare or bindings must be present.
        if (StrUtil.isEmpty(eventListener.key()) && eventListener.queuesToDeclare().length <= 0 && eventListener.bindings().length <= 0) {
            throw new EventConfigException("@EventListener key or queuesToDeclare or bindings can not be empty");
        }
        // Throws when more than one is set.
        if ((StrUtil.isNotEmpty(eventListener.key()) ? 1 : 0) + (eventListener.queuesToDeclare().length > 0 ? 1 : 0)
                + (eventListener.bindings().length > 0 ? 1 : 0) > 1) {
            // For example, a non-empty key plus one binding gives 1 + 0 + 1 = 2, which is above 1
            // and throws.
            throw new EventConfigException("@EventListener can have only one of 'key', 'queuesToDeclare', or 'bindings'");
        }
        // As with bindings, queue names are checked only when two or more queues are declared.
        if (eventListener.queuesToDeclare().length > 1) {
            List<EventQueue> eventQueueList = Arrays.asList(eventListener.queuesToDeclare());
            eventQueueList.stream().forEach(source -> {
                if (StrUtil.isEmpty(source.name())) {
                    throw new EventConfigException("@EventListener queuesToDeclare name can not be empty");
                }
            });
        }
        if (eventListener.bindings().length > 1) {
            List<EventBinding> eventBindingList = Arrays.asList(eventListener.bindings());
            eventBindingList.stream().forEach(source -> {
                if (StrUtil.isEmpty(source.key())) {
                    throw new EventConfigException("@EventListener bindings key can not be empty");
                }
            });
        }
    }
}
