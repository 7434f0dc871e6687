package cn.jalbenia.starter.common.annotation;

import cn.jalbenia.starter.common.enums.DesensitizedType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 数据加解密注解，用于字段
 */
@Inherited
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface DataSecurity {

    /**
     * 是否解密
     * @return
     */
    public boolean decrypt() default false;
    /**
     * 分隔符
     * @return
     */
    public String delimiter() default "";

    /**
     * 脱敏类型
     * @return
     */
    public DesensitizedType desensitizedType() default DesensitizedType.DEFAULT_SKIP;
}
