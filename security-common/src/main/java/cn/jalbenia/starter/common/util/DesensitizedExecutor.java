/*
 * Maps each desensitization type to the matching DesensitizedUtils masking call and returns that
 * call's result for the given string.
 */
package cn.jalbenia.starter.common.util;

import cn.jalbenia.starter.common.enums.DesensitizedType;

/**
 * @Description DesensitizedExecutor是脱敏类型与实际脱敏工具类的连结枢纽
 */
public class DesensitizedExecutor {

    public static String desensitized(DesensitizedType type, String origin) {

        String result;
        // A null type throws NullPointerException at the switch itself, before any case runs.
        switch (type) {
            case DEFAULT_SKIP:          // 跳过

                // The input is returned untouched, with no masking call made.
                return origin;

            // 姓名
            case CHINESE_NAME:

                result = DesensitizedUtils.chineseName(origin);
                break;

            // 身份证号
            case ID_CARD:

                result = DesensitizedUtils.idCardNum(origin);
                break;

            // 护照
            case PASSPORT:

                result = DesensitizedUtils.idPassport(origin);
                break;

            // 电话号码 - 固定电话
            case FIXED_PHONE:

                result = DesensitizedUtils.fixedPhone(origin);
                break;

            // 电话号码 - 移动电话
            case MOBILE_PHONE:

                result = DesensitizedUtils.mobilePhone(origin);
                break;

            // 地址
            case ADDRESS:

                result = DesensitizedUtils.address(origin);
                break;

            // 电子邮件
            case EMAIL:

                result = DesensitizedUtils.email(origin);
                break;

            // 银行卡
            case BANK_CARD:

                result = DesensitizedUtils.bankCard(origin);
                break;

            // 密码
            case PASSWORD:

                result = DesensitizedUtils.password(origin);
                break;

            // 密钥
            case KEY:

                result = DesensitizedUtils.key(origin);
                break;

            // Each current constant has its own case, so this is reached only if a constant is
            // added without one, turning that gap into an IllegalArgumentException.
            default:
                throw new IllegalArgumentException("Unknown sensitive type enum " + type);
        }
        // Every masking branch breaks to here; only DEFAULT_SKIP returns early.
        return result;
    }
}
