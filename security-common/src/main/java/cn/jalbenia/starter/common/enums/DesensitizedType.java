package cn.jalbenia.starter.common.enums;

/**
 * @Description 脱敏类型枚举类，可以根据实际情况自行扩充
 */
public enum DesensitizedType {
    /**
     * 默认跳过不脱敏
     */
    DEFAULT_SKIP,

    /**
     * 姓名
     */
    CHINESE_NAME,

    /**
     * 身份证
     */
    ID_CARD,

    /**
     * 护照
     */
    PASSPORT,

    /**
     * 座机
     */
    FIXED_PHONE,

    /**
     * 手机号
     */
    MOBILE_PHONE,

    /**
     * 地址
     */
    ADDRESS,

    /**
     * 电子邮件
     */
    EMAIL,

    /**
     * 银行卡
     */
    BANK_CARD,

    /**
     * 密码
     */
    PASSWORD,

    /**
     * 密钥
     */
    KEY

}
