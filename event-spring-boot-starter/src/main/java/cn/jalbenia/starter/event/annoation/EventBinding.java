/*
 * Describes a binding of a queue to an exchange under a routing key; @Target({}) means it can
 * appear only as a member value of other annotations, such as EventListener.bindings.
 */
package cn.jalbenia.starter.event.annoation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({})
@Retention(RetentionPolicy.RUNTIME)
public @interface EventBinding {

    EventExchange exchange() default @EventExchange;

    String key() default "";

    EventQueue queue() default @EventQueue;

    boolean ignoreDeclarationExceptions() default false;

    Argument[] arguments() default {};

    boolean declare() default true;

    String[] admins() default {};
}
