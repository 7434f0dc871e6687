/*
 * Turns stored ciphertext back into plain text. getDecryptValue passes through values that lack
 * the configured markers and strips the markers from those that have them. genericDecryptValue
 * then decodes the Base64 or hex text and runs it through a Cipher built in DECRYPT_MODE. Charset,
 * output type and settings are fixed at construction.
 */
package cn.jalbenia.starter.common.crypto.rule;

import cn.jalbenia.starter.common.enums.OutTypeEnum;
import cn.jalbenia.starter.common.properties.DataSecurityProperties;
import cn.hutool.core.codec.Base64Decoder;
import cn.hutool.core.util.HexUtil;
import cn.hutool.core.util.StrUtil;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class DecryptRule extends AbstractRule {
    private static Logger log = Logger.getLogger(DecryptRule.class.toString());

    /**
     * The out type is upper-cased before lookup, so "base64" and "hex" both resolve. A name with
     * no matching OutTypeEnum constant makes valueOf throw IllegalArgumentException, and an
     * unknown charset name fails in Charset.forName.
     */
    public DecryptRule(DataSecurityProperties properties) throws InvalidAlgorithmParameterException,
            NoSuchAlgorithmException, InvalidKeyException, NoSuchPaddingException, UnsupportedEncodingException {
        setCharacterSet(Charset.forName(properties.getCharacterName()));
        setOutType(OutTypeEnum.valueOf(properties.getOutType().toUpperCase()));
        setProperties(properties);
        setOpmode(Cipher.DECRYPT_MODE);
    }

    public String getDecryptValue(String originalValue) throws BadPaddingException, IllegalBlockSizeException,
            NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, InvalidKeyException,
            UnsupportedEncodingException {
        if (StrUtil.isEmpty(originalValue)) {
            return originalValue;
        }
        // When markers are configured, an unmarked value is taken as plain text and returned
        // untouched; when they are not, every non-empty value goes on to be decrypted.
        if (decryptConfigExists() && !isDecryptData(originalValue)) {
            return originalValue;
        }
        originalValue = subDataSuffix(originalValue);
        return genericDecryptValue(originalValue);
    }

    /**
     * Takes text without markers. An out type other than BASE64 or HEX returns the input
     * unchanged, and a wrong key or padding surfaces as BadPaddingException or
     * IllegalBlockSizeException from doFinal.
     */
    public String genericDecryptValue(String originalValue) throws BadPaddingException, IllegalBlockSizeException,
            NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, InvalidKeyException,
            UnsupportedEncodingException {
        if (getOutType() == OutTypeEnum.BASE64) {
            byte[] decrypted = Base64Decoder.decode(originalValue.getBytes(getCharacterSet()));
            return new String(buildCipher().doFinal(decrypted), getCharacterSet());
        } else if (getOutType() == OutTypeEnum.HEX) {
            byte[] decrypted = HexUtil.decodeHex(String.valueOf(originalValue));
            return new String(buildCipher().doFinal(decrypted), getCharacterSet());
        }
        return originalValue;
    }

    /**
     * With "ENC(" and ")", "ENC(abc)" first loses four characters to give "abc)", then its last
     * one to give "abc"; unmarked values come back as they are.
     */
    protected String subDataSuffix(String originalValue) {
        if (isDecryptData(originalValue)) {
            originalValue = originalValue.substring(getProperties().getDataBeforeSuffix().length());
            return originalValue.substring(0, originalValue.length() - getProperties().getDataAfterSuffix().length());
        }
        return originalValue;
    }
}
