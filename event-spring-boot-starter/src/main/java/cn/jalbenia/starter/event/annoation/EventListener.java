/*
 * Marks a method or type as an event listener; key is the only attribute without a default, so
 * every use must supply it. Other attributes cover retry, concurrency, acknowledgement (AUTO by
 * default) and prefetch (1 by default). Queues and bindings to declare are given as nested
 * EventQueue and EventBinding values.
 */
package cn.jalbenia.starter.event.annoation;

import cn.jalbenia.starter.event.EventDefinition;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.amqp.core.AcknowledgeMode;

@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface EventListener {

    String key();

    EventDefinition.Scope definition() default EventDefinition.Scope.DEFAULT;

    boolean reTry() default false;

    Class<?> schemaClass() default Object.class;

    String admin() default "";

    String group() default "";

    String errorHandler() default "";

    String concurrency() default "";

    boolean autoStartup() default true;

    boolean exclusive() default false;

    int priority() default 1;

    AcknowledgeMode ackMode() default AcknowledgeMode.AUTO;

    int prefetchCount() default 1;

    String replyPostProcessor() default "";

    @Deprecated
    boolean defaultTopicExchange() default true;

    @Deprecated
    boolean defaultHeadersExchange() default false;

    boolean autoDelete() default false;

    Argument[] arguments() default {};

    EventQueue[] queuesToDeclare() default {};

    EventBinding[] bindings() default {};
}
