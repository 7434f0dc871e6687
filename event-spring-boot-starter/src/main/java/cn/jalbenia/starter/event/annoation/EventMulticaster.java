/*
 * Marks a method or type for multicasting. Unlike EventPublisher, it takes arrays of exchanges and
 * bindings, both empty by default, and uses event.routingKey unless key is set. thrownException
 * defaults to true, and expiration and delay default to 300 and 3.
 */
package cn.jalbenia.starter.event.annoation;

import cn.jalbenia.starter.event.EventDefinition;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface EventMulticaster {

    EventExchange[] exchange() default {};

    String key() default "event.routingKey";

    EventDefinition.Scope definition() default EventDefinition.Scope.DEFAULT;

    boolean defaultTopicExchange() default true;

    boolean defaultHeadersExchange() default false;

    boolean thrownException() default true;

    String description() default "";

    long expiration() default 300;

    int delay() default 3;

    EventBinding[] bindings() default {};
}
