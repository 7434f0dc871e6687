/*
 * Names the two places decryption rules can be kept, a yml file or Redis, each with its lowercase
 * type string.
 */
package cn.jalbenia.starter.mybatis.data.security.enums;

/**
 * 脱敏规则
 * 1、存yml文件
 * 2、存redis
 */
public enum ConfigTypeEnum {

    // yml
    YML("yml"),
    // redis
    REDIS("redis");

    // 类型
    private String typeValue;

    public String getTypeValue() {
        return this.typeValue;
    }

    ConfigTypeEnum() {
    }

    ConfigTypeEnum(String typeValue) {
        this.typeValue = typeValue;
    }
}
