/*
 * Shared base for the encrypt and decrypt rules: subclasses set the charset, output encoding,
 * settings and cipher mode. buildCipher then turns the cipherModePadding setting, the cryptogram
 * key and the offset into an initialised javax.crypto Cipher. The suffix helpers tell whether a
 * string is wrapped in the configured before and after markers, which is how already-encrypted
 * values are recognised.
 */
package cn.jalbenia.starter.common.crypto.rule;

import cn.jalbenia.starter.common.enums.OutTypeEnum;
import cn.jalbenia.starter.common.properties.DataSecurityProperties;
import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.StrUtil;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class AbstractRule implements Cloneable {

    private Charset characterSet;
    private OutTypeEnum outType;
    private DataSecurityProperties properties;
    private int opmode;

    public DataSecurityProperties getProperties() {
        return properties;
    }

    public void setProperties(DataSecurityProperties properties) {
        this.properties = properties;
    }

    public int getOpmode() {
        return opmode;
    }

    public void setOpmode(int opmode) {
        this.opmode = opmode;
    }

    public List<String> getALGORITHMS() {
        return ALGORITHMS;
    }

    /**
     * First segments of cipherModePadding that buildCipher accepts; any other algorithm name is
     * rejected with NoSuchAlgorithmException.
     */
    private final List<String> ALGORITHMS = new ArrayList<String>() {
        {
            add("AES");
            add("DES");
            add("RSA");
        }
    };

    public void setCharacterSet(Charset characterSet) {
        this.characterSet = characterSet;
    }

    public void setOutType(OutTypeEnum outType) {
        this.outType = outType;
    }

    public Charset getCharacterSet() {
        return characterSet;
    }

    public OutTypeEnum getOutType() {
        return outType;
    }

    /**
     * Uses the instance's own settings and mode, so the setters must have run first; a fresh
     * Cipher is created and initialised on every call.
     */
    public Cipher buildCipher() throws InvalidAlgorithmParameterException, NoSuchAlgorithmException,
            InvalidKeyException, NoSuchPaddingException, UnsupportedEncodingException {
        return buildCipher(getProperties(), getOpmode());
    }

    public Cipher buildCipher(DataSecurityProperties properties, int opmode) throws NoSuchPaddingException,
            NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException,
            UnsupportedEncodingException {
        // For "AES/CBC/PKCS5Padding" this yields [AES, CBC, PKCS5Padding]: the first part picks
        // the key algorithm and the second the mode. A value without a slash, such as "AES", gives
        // one element and falls through to the NoSuchPaddingException below.
        List<String> algorithms = Arrays.asList(properties.getCipherModePadding().split("/"));
        if (!CollectionUtil.isEmpty(algorithms) && algorithms.size() > 1) {
            String algorithm = algorithms.stream().findFirst().get();
            if (!ALGORITHMS.contains(algorithm)) {
                throw new NoSuchAlgorithmException("算法配置异常,请检查cipherModePadding.");
            }
            // The key is the raw bytes of the cryptogram string in the configured charset, so its
            // length must fit the algorithm, for example 16 bytes for AES-128, or init throws
            // InvalidKeyException.
            byte[] cryptogramBytes = properties.getCryptogram().getBytes(getCharacterSet());
            SecretKeySpec secretKeySpec = new SecretKeySpec(cryptogramBytes, algorithm);

            Cipher cipher = Cipher.getInstance(properties.getCipherModePadding());
            // ECB takes no IV, so the offset is read only for the other modes
            if ("ECB".equalsIgnoreCase(algorithms.get(1))) {
                cipher.init(opmode, secretKeySpec);
                return cipher;
            }
            // In modes such as CBC the IV is the offset's bytes in the same charset, and
            // Cipher.init rejects it unless it matches the block size, which is 16 bytes for AES.
            IvParameterSpec ivParameterSpec = new IvParameterSpec(properties.getOffset().getBytes(getCharacterSet()));
            cipher.init(opmode, secretKeySpec, ivParameterSpec);
            return cipher;
        }
        throw new NoSuchPaddingException("算法配置格式异常,请检查cipherModePadding.");
    }

    /**
     * Marker detection is on only when both the before and the after suffix are non-empty; with
     * either one missing, isDecryptData reports every value as unmarked.
     */
    protected boolean decryptConfigExists() {
        if (StrUtil.isEmpty(getProperties().getDataBeforeSuffix()) || StrUtil.isEmpty(getProperties().getDataAfterSuffix())) {
            return false;
        }
        return true;
    }

    /**
     * Needs a non-null value, which callers ensure by checking for empty first. With suffixes
     * "ENC(" and ")", "ENC(x1)" matches, while "x1" and "ENC(x1" do not.
     */
    protected boolean isDecryptData(String originalValue) {
        if (!decryptConfigExists()) {
            return false;
        }
        if (originalValue.startsWith(getProperties().getDataBeforeSuffix()) && originalValue.endsWith(getProperties().getDataAfterSuffix())) {
            return true;
        }
        return false;
    }
}
