package cn.jalbenia.starter.mybatis.data.security.properties;

import cn.jalbenia.starter.common.enums.DesensitizedType;

import lombok.Data;

/**
 * @Description 一个字段的加解密规则
 */
@Data
public class ResultConfiguration {

    /**
     * 数据库列名(小写)
     */
    private String column;

    /**
     * 模型类的属性名
     */
    private String property;

    /**
     * 写入与查询条件是否加密; 为false时仅INSERT加密
     */
    private boolean encrypt;

    /**
     * 读出时是否解密
     */
    private boolean decrypt;

    /**
     * 脱敏类型, 为空时不脱敏
     */
    private DesensitizedType desensitizedType;

    /**
     * 分隔符, 设置后逐段加解密
     */
    private String encryptDelimiter;
}
