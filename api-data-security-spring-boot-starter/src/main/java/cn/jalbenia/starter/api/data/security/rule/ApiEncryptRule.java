/*
 * Builds an EncryptRule from the getApi() settings of ApiDataSecurityConfig, in the same way
 * ApiDecryptRule builds its superclass from that config.
 */
package cn.jalbenia.starter.api.data.security.rule;

import cn.jalbenia.starter.api.data.security.config.ApiDataSecurityConfig;
import cn.jalbenia.starter.common.crypto.rule.EncryptRule;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

public class ApiEncryptRule extends EncryptRule {


    public ApiEncryptRule(final ApiDataSecurityConfig apiDataSecurityProperties)
            throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, InvalidKeyException, NoSuchPaddingException, UnsupportedEncodingException {
        // The declared setup exceptions pass through uncaught, and a null config throws
        // NullPointerException before the superclass constructor runs.
        super(apiDataSecurityProperties.getApi());

    }
}
