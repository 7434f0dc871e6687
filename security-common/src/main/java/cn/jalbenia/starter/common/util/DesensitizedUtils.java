/*
 * Masks personal data for display. Most methods delegate to Hutool's DesensitizedUtil. The
 * passport and key formats use the local hideMiddle instead.
 */
package cn.jalbenia.starter.common.util;

import cn.hutool.core.util.DesensitizedUtil;
import cn.hutool.core.util.StrUtil;

/**
 * @Description 脱敏工具类，每种脱敏类型一个方法，空值返回空字符串
 */
public class DesensitizedUtils {

    /**
     * 中文姓名，只显示第一个汉字，例如：李**
     */
    public static String chineseName(String fullName) {
        return DesensitizedUtil.chineseName(fullName);
    }

    /**
     * 身份证号，显示第一位和最后两位，例如：5***************12
     */
    public static String idCardNum(String idCardNum) {
        // Keeps 1 leading and 2 trailing characters: an 18-character number becomes 1, fifteen
        // stars, then 12.
        return DesensitizedUtil.idCardNum(idCardNum, 1, 2);
    }

    /**
     * 护照号，显示前两位和后三位，例如：E1****678
     */
    public static String idPassport(String passport) {
        // For E12345678 (9 characters), front 2 and end 3 hide indexes 2 to 5, giving E1****678.
        return hideMiddle(passport, 2, 3);
    }

    /**
     * 座机号，显示前四位和后两位
     */
    public static String fixedPhone(String num) {
        return DesensitizedUtil.fixedPhone(num);
    }

    /**
     * 手机号，显示前三位和后四位，例如：138****1234
     */
    public static String mobilePhone(String num) {
        return DesensitizedUtil.mobilePhone(num);
    }

    /**
     * 地址，隐藏后八位
     */
    public static String address(String address) {
        return DesensitizedUtil.address(address, 8);
    }

    /**
     * 电子邮件，显示邮箱前缀的第一位和@及之后的部分
     */
    public static String email(String email) {
        return DesensitizedUtil.email(email);
    }

    /**
     * 银行卡号，显示前四位和后四位，中间每四位一个空格
     */
    public static String bankCard(String cardNum) {
        return DesensitizedUtil.bankCard(cardNum);
    }

    /**
     * 密码，全部替换为*
     */
    public static String password(String password) {
        return DesensitizedUtil.password(password);
    }

    /**
     * 密钥，显示前三位和后三位，例如：abc**********xyz
     */
    public static String key(String key) {
        // A key of six characters or fewer becomes all stars, since nothing is left to hide
        // between the kept ends.
        return hideMiddle(key, 3, 3);
    }

    /**
     * 保留前front位和后end位，其余替换为*；长度不超过front+end时全部替换为*
     */
    private static String hideMiddle(String value, int front, int end) {
        // Null, empty or whitespace-only input gives an empty string.
        if (StrUtil.isBlank(value)) {
            return StrUtil.EMPTY;
        }
        if (value.length() <= front + end) {
            return StrUtil.repeat('*', value.length());
        }
        // StrUtil.hide replaces characters from front up to, not including, length minus end with
        // stars.
        return StrUtil.hide(value, front, value.length() - end);
    }
}
