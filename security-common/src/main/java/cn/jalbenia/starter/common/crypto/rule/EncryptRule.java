/*
 * Produces ciphertext for storage or transfer. encodeEncryptValue encrypts with a Cipher built in
 * ENCRYPT_MODE, encodes the bytes as Base64 or hex according to the out type, and wraps the result
 * in the configured before and after markers so DecryptRule can recognise it. Values that already
 * carry both markers are left alone, which keeps a value from being encrypted twice.
 */
package cn.jalbenia.starter.common.crypto.rule;

import cn.jalbenia.starter.common.enums.OutTypeEnum;
import cn.jalbenia.starter.common.properties.DataSecurityProperties;
import cn.hutool.core.codec.Base64Encoder;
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

public class EncryptRule extends AbstractRule {

    private static Logger log = Logger.getLogger(EncryptRule.class.toString());

    /**
     * Same setup as DecryptRule apart from the mode, so an unknown out type or charset name fails
     * here rather than on first use.
     */
    public EncryptRule(DataSecurityProperties properties) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, InvalidKeyException, NoSuchPaddingException, UnsupportedEncodingException {
        setCharacterSet(Charset.forName(properties.getCharacterName()));
        setOutType(OutTypeEnum.valueOf(properties.getOutType().toUpperCase()));
        setProperties(properties);
        setOpmode(Cipher.ENCRYPT_MODE);
    }

    /**
     * Always emits Base64 whatever the out type, adds no markers and does not check whether the
     * value is already encrypted.
     */
    public String base64EncryptValue(String originalValue) throws BadPaddingException, IllegalBlockSizeException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, InvalidKeyException, UnsupportedEncodingException {
        if (StrUtil.isEmpty(originalValue)) {
            return originalValue;
        }
        byte[] encrypted = buildCipher().doFinal(originalValue.getBytes(getCharacterSet()));
        return Base64Encoder.encode(encrypted);
    }

    public String encodeEncryptValue(String originalValue) throws BadPaddingException, IllegalBlockSizeException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, InvalidKeyException, UnsupportedEncodingException {
        if (StrUtil.isEmpty(originalValue)) {
            return originalValue;
        }
        // Already-marked values are returned as they are, so running the rule twice over the same
        // data gives the same output as running it once.
        if (decryptConfigExists() && isDecryptData(originalValue)) {
            return originalValue;
        }
        byte[] encrypted = buildCipher().doFinal(originalValue.getBytes(getCharacterSet()));
        if (getOutType() == OutTypeEnum.BASE64) {
            return appendDataSuffix(Base64Encoder.encode(encrypted));
        } else if (getOutType() == OutTypeEnum.HEX) {
            return appendDataSuffix(HexUtil.encodeHexStr(encrypted));
        }
        // Reached only for an out type other than BASE64 or HEX, in which case the original value
        // is returned as given.
        return originalValue;
    }

    /**
     * Each marker is added only when it is non-empty. With "ENC(" and ")" and ciphertext "q1w2",
     * the result is "ENC(q1w2)".
     */
    protected String appendDataSuffix(String encryptData) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(StrUtil.isNotEmpty(getProperties().getDataBeforeSuffix()) ? getProperties().getDataBeforeSuffix() : "");
        stringBuilder.append(encryptData);
        stringBuilder.append(StrUtil.isNotEmpty(getProperties().getDataAfterSuffix()) ? getProperties().getDataAfterSuffix() : "");
        return stringBuilder.toString();
    }
}
