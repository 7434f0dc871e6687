/*
 * Holds data-security settings as a plain bean whose accessors, equals, hashCode and toString come
 * from Lombok's @Data; encryption starts disabled, output defaults to base64, and text uses UTF-8
 * unless set.
 */
package cn.jalbenia.starter.common.properties;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Both a no-argument and an all-field constructor are generated, so instances can be filled by
 * setters or built in one call.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DataSecurityProperties {

    /**
     * 是否开启，默认关闭
     */
    private Boolean enabled = false;

    /**
     * 加密模式/填充
     */
    private String cipherModePadding;

    /**
     * 初始向量
     */
    private String cryptogram;

    /**
     * 初始化偏移量
     */
    private String offset;

    /**
     * 输出格式，默认base64
     */
    private String outType = "base64";

    /**
     * 字符集，默认UTF-8
     */
    private String characterName = "UTF-8";

    /**
     * 加密数据后缀，默认空
     */
    private String dataSuffix;

    /**
     * 加密数据前缀，默认空
     */
    private String dataBeforeSuffix;

    /**
     * 加密数据后缀，默认空
     */
    private String dataAfterSuffix;


}
