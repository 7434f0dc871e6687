/*
 * Adapts DecryptRule to ApiDataSecurityConfig: the one constructor reads the api settings from the
 * config and hands them to the superclass, which does all remaining work.
 */
package cn.jalbenia.starter.api.data.security.rule;

import cn.jalbenia.starter.api.data.security.config.ApiDataSecurityConfig;
import cn.jalbenia.starter.common.crypto.rule.DecryptRule;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

/**
 * 解密的适配器
 *
 */

public class ApiDecryptRule extends DecryptRule {

    public ApiDecryptRule(final ApiDataSecurityConfig apiDataSecurityProperties)
            throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, InvalidKeyException, NoSuchPaddingException, UnsupportedEncodingException {
        // A null config throws NullPointerException here, and the declared checked exceptions are
        // not caught, so they reach the caller.
        super(apiDataSecurityProperties.getApi());


    }
}
