/*
 * Describes a queue to declare, by default durable, not exclusive and not auto-deleted; it can be
 * used only nested, as in EventListener.queuesToDeclare or EventBinding.queue, and value and name
 * alias each other as in EventExchange.
 */
package cn.jalbenia.starter.event.annoation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.core.annotation.AliasFor;

@Target({})
@Retention(RetentionPolicy.RUNTIME)
public @interface EventQueue {

    boolean TRUE = true;
    boolean FALSE = false;

    @AliasFor("name")
    String value() default "";

    @AliasFor("value")
    String name() default "";

    boolean durable() default TRUE;

    boolean exclusive() default FALSE;

    boolean autoDelete() default FALSE;

    boolean ignoreDeclarationExceptions() default false;

    Argument[] arguments() default {};

    boolean declare() default true;

    String[] admins() default {};

}
