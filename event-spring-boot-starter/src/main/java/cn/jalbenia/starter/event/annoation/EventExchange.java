/*
 * Describes an exchange to declare, by default a durable direct exchange that is neither
 * auto-deleted nor internal; like EventBinding, it can be used only nested inside other
 * annotations.
 */
package cn.jalbenia.starter.event.annoation;

import cn.jalbenia.starter.event.enums.ExchangeTypeEnum;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.core.annotation.AliasFor;

@Target({})
@Retention(RetentionPolicy.RUNTIME)
public @interface EventExchange {

    boolean TRUE = true;
    boolean FALSE = false;

    // value and name are Spring AliasFor partners: read through Spring's annotation support,
    // setting either fills both, and setting both to different strings is an error.
    @AliasFor("name")
    String value() default "";

    @AliasFor("value")
    String name() default "";

    ExchangeTypeEnum type() default ExchangeTypeEnum.DIRECT;

    boolean durable() default TRUE;

    boolean autoDelete() default FALSE;

    boolean internal() default FALSE;

    boolean ignoreDeclarationExceptions() default false;

    boolean delayed() default false;

    Argument[] arguments() default {};

    boolean declare() default true;

    String[] admins() default {};

}
