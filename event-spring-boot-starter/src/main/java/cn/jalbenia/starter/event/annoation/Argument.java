/*
 * Describes one key/value argument, with type holding a fully qualified class name as text (String
 * by default); other annotations here hold it in arrays.
 */
package cn.jalbenia.starter.event.annoation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface Argument {
    String key() default "";

    String value() default "";

    String type() default "java.lang.String";
}
