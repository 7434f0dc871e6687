/*
 * Marks a method or type as an event publisher with a single exchange and a single binding, each
 * an all-default nested annotation, so the default exchange is a durable direct one. The routing
 * key defaults to event.routingKey and the scope to DEFAULT.
 */
package cn.jalbenia.starter.event.annoation;

import cn.jalbenia.starter.event.EventDefinition;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface EventPublisher {

    EventExchange exchange() default @EventExchange;

    String key() default "event.routingKey";

    EventDefinition.Scope definition() default EventDefinition.Scope.DEFAULT;

    boolean defaultTopicExchange() default true;

    boolean defaultHeadersExchange() default false;

    String description() default "";

    boolean thrownException() default true;

    long expiration() default 300;

    int delay() default 3;

    Argument[] arguments() default {};

    EventBinding binding() default @EventBinding;
}
