/*
 * Rewrites the parameter values of a statement into ciphertext before it runs.
 * CCJSQLStatementContext parses the SQL and returns the placeholders whose column has an encrypt
 * rule, each with a 1-based index. That index picks a ParameterMapping. The mapping's property
 * path is read and then overwritten on the parameter object through MyBatis MetaObject, so the
 * caller's object holds the ciphertext afterwards.
 */
package cn.jalbenia.starter.mybatis.data.security.rewrite;

import cn.jalbenia.starter.mybatis.data.security.core.CCJSQLStatementContext;
import cn.jalbenia.starter.mybatis.data.security.rewrite.condition.DecryptEncryptCondition;
import cn.jalbenia.starter.mybatis.data.security.rewrite.condition.DmlDecryptEncryptCondition;
import cn.jalbenia.starter.mybatis.data.security.rule.MybatisEncryptRule;
import cn.hutool.core.collection.CollectionUtil;

import java.util.List;

import org.apache.ibatis.mapping.ParameterMapping;
import org.apache.ibatis.reflection.MetaObject;
import org.apache.ibatis.reflection.SystemMetaObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 将语句中需要加密的参数值改写为密文的改写器
 */
public class EncryptPreParameterRewriter {

    private static final Logger log = LoggerFactory.getLogger(EncryptPreParameterRewriter.class);

    private final MybatisEncryptRule encryptRule;

    public EncryptPreParameterRewriter(MybatisEncryptRule encryptRule) {
        this.encryptRule = encryptRule;
    }

    /**
     * 加密参数: 每个条件的下标(从1开始)对应一个参数映射, 其属性值在parameterObject上被改写为密文
     *
     * @param sql               执行语句
     * @param parameterMappings 参数映射
     * @param parameterObject   参数对象
     * @throws Exception 解析或加密异常
     */
    public void rewrite(String sql, List<ParameterMapping> parameterMappings, Object parameterObject) throws Exception {
        // A statement with no parameter object or no placeholders has nothing to encrypt.
        if (parameterObject == null || CollectionUtil.isEmpty(parameterMappings)) {
            return;
        }
        // The SQL is parsed again on every call, and a statement with no rule columns returns
        // early.
        DmlDecryptEncryptCondition dmlCondition = new CCJSQLStatementContext(sql, encryptRule).findEncryptConditions();
        if (dmlCondition == null || CollectionUtil.isEmpty(dmlCondition.getEncryptConditions())) {
            return;
        }
        MetaObject metaObject = SystemMetaObject.forObject(parameterObject);
        for (DecryptEncryptCondition condition : dmlCondition.getEncryptConditions()) {
            // Index is 1-based over every placeholder in the statement: in UPDATE t_person SET
            // name = ?, id_card = ? WHERE id = ? AND phone = ?, id_card is 2 and phone is 4, so
            // mappings 1 and 3 are rewritten.
            String property = parameterMappings.get(condition.getIndex() - 1).getProperty();
            Object value = metaObject.getValue(property);
            // The statement kind is passed on because a rule can encrypt on one kind only, as the
            // email rule does on insert.
            metaObject.setValue(property, encryptRule.getEncryptedValue(condition.getTableName(),
                    condition.getColumnName(), value, dmlCondition.getSqlDmlTypeEnum()));
        }
    }

    /**
     * 加密一个值, 失败时返回null
     *
     * @param value 原始值
     * @return 密文
     */
    public String getEncryptedValueOrNull(String value) {
        // Failures are logged and turned into null so callers need not handle the checked
        // exception.
        try {
            return encryptRule.encodeEncryptValue(value);
        } catch (Exception e) {
            log.error("加密失败: {}", e.getMessage());
            return null;
        }
    }
}
