/*
 * Checks DesensitizedExecutor.desensitized against one sample value per DesensitizedType,
 * asserting the exact masked string each rule gives, so a change to any masking rule shows up here
 * as a changed expected value.
 */
package cn.jalbenia.starter.common.util;

import cn.jalbenia.starter.common.enums.DesensitizedType;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class DesensitizedExecutorTest {

    @Test
    void masksEveryType() {
        assertEquals("plain", DesensitizedExecutor.desensitized(DesensitizedType.DEFAULT_SKIP, "plain"));
        assertEquals("张**", DesensitizedExecutor.desensitized(DesensitizedType.CHINESE_NAME, "张三丰"));
        // The 18-character ID keeps its first character and last two, and the 15 characters
        // between become stars.
        assertEquals("1***************12", DesensitizedExecutor.desensitized(DesensitizedType.ID_CARD, "110101199003071012"));
        assertEquals("E1****678", DesensitizedExecutor.desensitized(DesensitizedType.PASSPORT, "E12345678"));
        // A 4-character passport is masked entirely, while the 9-character one above keeps its
        // first two and last three characters.
        assertEquals("****", DesensitizedExecutor.desensitized(DesensitizedType.PASSPORT, "E123"));
        assertEquals("0109*****34", DesensitizedExecutor.desensitized(DesensitizedType.FIXED_PHONE, "01099991234"));
        assertEquals("138****5678", DesensitizedExecutor.desensitized(DesensitizedType.MOBILE_PHONE, "13812345678"));
        assertEquals("北京市海淀区********", DesensitizedExecutor.desensitized(DesensitizedType.ADDRESS, "北京市海淀区中关村大街一号院"));
        // Only the first character of the local part stays, its other 8 characters become stars,
        // and the domain is kept.
        assertEquals("d********@gmail.com", DesensitizedExecutor.desensitized(DesensitizedType.EMAIL, "duandazhi@gmail.com"));
        // The 19-digit card keeps its first four and last three digits, with the middle shown as
        // space-separated groups of stars rather than one star per digit.
        assertEquals("6222 **** **** **** 234", DesensitizedExecutor.desensitized(DesensitizedType.BANK_CARD, "6222021234567891234"));
        assertEquals("******", DesensitizedExecutor.desensitized(DesensitizedType.PASSWORD, "secret"));
        // The 12-character key keeps three characters at each end and masks the 6 between.
        assertEquals("abc******xyz", DesensitizedExecutor.desensitized(DesensitizedType.KEY, "abc123456xyz"));
    }
}
