/*
 * Unit tests for EncryptRule and DecryptRule built straight from DataSecurityProperties, without
 * Spring. They cover base64 and hex output, with and without surrounding marker strings. They
 * check that marked values are not encrypted twice and that unmarked ones are returned as is. Bad
 * cipher settings must fail with the expected exception types.
 */
package cn.jalbenia.starter.common.crypto.rule;

import cn.jalbenia.starter.common.properties.DataSecurityProperties;

import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CryptoRuleTest {

    /**
     * Every test shares the same cryptogram and offset and varies only cipher string, output type
     * and markers; null markers mean none.
     */
    static DataSecurityProperties properties(String cipherModePadding, String outType, String before, String after) {
        DataSecurityProperties properties = new DataSecurityProperties();
        properties.setCipherModePadding(cipherModePadding);
        properties.setCryptogram("0123456789abcdef");
        properties.setOffset("fedcba9876543210");
        properties.setOutType(outType);
        properties.setDataBeforeSuffix(before);
        properties.setDataAfterSuffix(after);
        return properties;
    }

    @Test
    void base64RoundTripWithoutMarkers() throws Exception {
        DataSecurityProperties properties = properties("AES/CBC/PKCS5Padding", "base64", null, null);
        String encrypted = new EncryptRule(properties).encodeEncryptValue("13812345678");
        // 11 bytes of input pad to one 16-byte block, and base64 of 16 bytes is 22 characters plus
        // two padding signs.
        assertTrue(encrypted.matches("[A-Za-z0-9+/]{22}=="), encrypted);
        assertEquals("13812345678", new DecryptRule(properties).getDecryptValue(encrypted));
        // genericDecryptValue must round-trip the same ciphertext as getDecryptValue.
        assertEquals("13812345678", new DecryptRule(properties).genericDecryptValue(encrypted));
    }

    @Test
    void hexRoundTripWithMarkers() throws Exception {
        DataSecurityProperties properties = properties("AES/CBC/PKCS5Padding", "hex", "ENC(", ")");
        EncryptRule encryptRule = new EncryptRule(properties);
        String encrypted = encryptRule.encodeEncryptValue("13812345678");
        // One 16-byte block is 32 hex characters, wrapped in the configured markers.
        assertTrue(encrypted.matches("ENC\\([0-9a-f]{32}\\)"), encrypted);
        // a marked value is not encrypted twice, an unmarked one is not decrypted
        assertEquals(encrypted, encryptRule.encodeEncryptValue(encrypted));
        DecryptRule decryptRule = new DecryptRule(properties);
        assertEquals("13812345678", decryptRule.getDecryptValue(encrypted));
        // A value without the markers is returned unchanged rather than decrypted.
        assertEquals("plain", decryptRule.getDecryptValue("plain"));
    }

    @Test
    void base64WithMarkersAndHexWithout() throws Exception {
        DataSecurityProperties marked = properties("AES/CBC/PKCS5Padding", "base64", "{", "}");
        // Any marker strings work, not only ENC( and ).
        String encrypted = new EncryptRule(marked).encodeEncryptValue("x");
        assertTrue(encrypted.startsWith("{") && encrypted.endsWith("}"));
        assertEquals("x", new DecryptRule(marked).getDecryptValue(encrypted));

        DataSecurityProperties hex = properties("AES/CBC/PKCS5Padding", "hex", null, null);
        String hexEncrypted = new EncryptRule(hex).encodeEncryptValue("x");
        // Without markers the hex output is the bare 32 characters of the single block.
        assertTrue(hexEncrypted.matches("[0-9a-f]{32}"), hexEncrypted);
        assertEquals("x", new DecryptRule(hex).getDecryptValue(hexEncrypted));
    }

    @Test
    void refusesUnknownAlgorithmAndMissingMode() throws Exception {
        // The failures appear only when encodeEncryptValue runs, not when the rule is constructed.
        EncryptRule unknown = new EncryptRule(properties("RC4/CBC/PKCS5Padding", "base64", null, null));
        assertThrows(NoSuchAlgorithmException.class, () -> unknown.encodeEncryptValue("x"));
        EncryptRule noMode = new EncryptRule(properties("AES", "base64", null, null));
        assertThrows(NoSuchPaddingException.class, () -> noMode.encodeEncryptValue("x"));
    }
}
