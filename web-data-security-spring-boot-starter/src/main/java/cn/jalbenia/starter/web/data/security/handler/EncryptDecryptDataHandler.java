/*
 * Connects web-layer encryption and decryption to the MyBatis decrypt and encrypt rules passed in
 * at construction. Decryption and query-side encryption hand the value straight to the rules.
 * Write-side encryption first checks two things: that the table appears in the encrypt rule's ORM
 * config map, and that the value is not already marked. The encrypt rule's properties supply the
 * prefix and suffix that mark a value as already encrypted.
 */
package cn.jalbenia.starter.web.data.security.handler;

import cn.jalbenia.starter.common.properties.DataSecurityProperties;
import cn.jalbenia.starter.mybatis.data.security.rule.MybatisDecryptRule;
import cn.jalbenia.starter.mybatis.data.security.rule.MybatisEncryptRule;
import cn.jalbenia.starter.web.data.security.IDecryptData;
import cn.jalbenia.starter.web.data.security.IEncryptData;
import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.StrUtil;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * 加密解密
 * </p>
 */
@Data
@AllArgsConstructor
public class EncryptDecryptDataHandler implements IDecryptData, IEncryptData {

    private static final Logger log = LoggerFactory.getLogger(EncryptDecryptDataHandler.class);

    private final MybatisDecryptRule mybatisDecryptRule;

    private final MybatisEncryptRule mybatisEncryptRule;

    @Override
    public String handlerDecryptData(String value) throws Exception {
        return mybatisDecryptRule.getDecryptValue(value);
    }

    /**
     * Encrypts only when both checks pass: table "Order" is looked up as "order", and an empty
     * value or one already wrapped in the markers comes back unchanged.
     */
    @Override
    public String handlerEncryptData(String tableName, String value) throws Exception {
        //值非加密 && 灰度
        if (checkGrayLevelVersion(tableName) && !isDecryptData(value)) {
            log.info("表: {} 进入加密.", tableName);
            String encryptValue = mybatisEncryptRule.encodeEncryptValue(value);
            log.info("表: {}, 字段: {} 进入值加密.", tableName, encryptValue);
            return encryptValue;
        }
        return value;
    }

    /**
     * True means leave the value as it is: it is empty, there is no encrypt rule or no properties,
     * or it is already wrapped. Only a non-empty value missing a marker gives false.
     */
    @Override
    public boolean isDecryptData(String originalValue) {
        if (StrUtil.isEmpty(originalValue)) {
            return true;
        }
        //代表未开启加密
        if (mybatisEncryptRule == null) {
            return true;
        }
        DataSecurityProperties properties = mybatisEncryptRule.getProperties();
        //判断前缀后缀
        if (properties == null) {
            return true;
        }
        // Both markers must match, so a value carrying only the prefix still counts as plain and
        // gets encrypted.
        if (originalValue.startsWith(properties.getDataBeforeSuffix()) && originalValue.endsWith(properties.getDataAfterSuffix())) {
            return true;
        }
        return false;
    }

    /**
     * Encrypts unconditionally, without the table and marker checks that handlerEncryptData
     * applies.
     */
    @Override
    public String selectEncryptData(String value) throws Exception {
        return mybatisEncryptRule.encodeEncryptValue(value);
    }

    /**
     * 检查对应表是否需要加密
     *
     * @param tableName 表名称
     * @return true:需要 / false:不需要
     */
    boolean checkGrayLevelVersion(String tableName) {
        try {
            if (StrUtil.isEmpty(tableName)) {
                return false;
            }
            if (CollectionUtil.isEmpty(mybatisEncryptRule.getOrmConfigMap())) {
                return false;
            }
            // Only the lower-cased name is looked up, so "User" matches an entry keyed "user".
            return mybatisEncryptRule.getOrmConfigMap().containsKey(tableName.toLowerCase());
        } catch (Exception exception) {
            // Any exception, including one from a null encrypt rule, is logged, and the table is
            // then treated as not needing encryption.
            log.error("checkGrayLevelVersion ex: {}.", exception.getMessage());
        }
        return Boolean.FALSE;
    }

}
