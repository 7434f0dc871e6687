/*
 * Decrypts, and where the rules say masks, the row objects that MyBatis result handling returns,
 * changing them in place rather than building new ones. rewrite walks the result list and hands
 * each row to rewriteObject. rewriteObject asks FieldConditionContext which fields need work. A
 * field whose type has its own rule, keyed by class name, is recursed into as a child object; any
 * other field gets the value from decryptObjectValue. Rules load lazily on first use, and the two
 * single-value helpers turn failures into null.
 */
package cn.jalbenia.starter.mybatis.data.security.rewrite;

import cn.jalbenia.starter.common.util.ClassUtil;
import cn.jalbenia.starter.mybatis.data.security.core.FieldConditionContext;
import cn.jalbenia.starter.mybatis.data.security.properties.ResultConfiguration;
import cn.jalbenia.starter.mybatis.data.security.rule.MybatisDecryptRule;
import cn.hutool.core.collection.CollectionUtil;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 将查询结果中需要解密的字段改写为明文(并脱敏)的改写器
 */
public class DecryptPreParameterRewriter {

    private static final Logger log = LoggerFactory.getLogger(DecryptPreParameterRewriter.class);

    private final MybatisDecryptRule decryptRule;

    public DecryptPreParameterRewriter(MybatisDecryptRule decryptRule) {
        this.decryptRule = decryptRule;
    }

    /**
     * 解密handleResultSets返回的结果列表, 在原对象上改写
     *
     * @param result 结果集
     * @throws Exception 解密异常
     */
    public void rewrite(Object result) throws Exception {
        // Anything but a non-empty List, such as a single object or an update count, is left
        // untouched.
        if (!(result instanceof List) || CollectionUtil.isEmpty((List<?>) result)) {
            return;
        }
        // The rule map is filled on the first call that needs it, so the lookup on containsKey
        // below has a map to read.
        if (decryptRule.getDecryptRuleMap() == null) {
            decryptRule.refreshDecryptRuleMap();
        }
        for (Object row : (List<?>) result) {
            rewriteObject(row);
        }
    }

    /**
     * 解密一个对象的字段, 有规则的子对象递归处理
     */
    protected void rewriteObject(Object object) throws Exception {
        // Rows that are maps or primitive wrappers have no fields to rewrite, so queries that
        // return them pass through unchanged.
        if (object == null || ClassUtil.isPrimitive(object.getClass()) || object instanceof Map) {
            return;
        }
        List<Field> decryptFields = new FieldConditionContext(object, decryptRule).getDecryptFields();
        if (CollectionUtil.isEmpty(decryptFields)) {
            return;
        }
        String className = object.getClass().getName();
        for (Field field : decryptFields) {
            // Model fields are usually private, so reflection must open them before reading and
            // writing.
            field.setAccessible(true);
            Object value = field.get(object);
            if (value == null) {
                continue;
            }
            // The key is the field type's class name, matching objectClassName in the rules, so a
            // child such as Person.Contact is decrypted field by field.
            if (decryptRule.getDecryptRuleMap().containsKey(field.getType().getName())) {
                rewriteObject(value);
                continue;
            }
            Optional<ResultConfiguration> configuration = decryptRule.checkObjectValue(className, field.getName());
            if (configuration != null) {
                field.set(object, decryptRule.decryptObjectValue(configuration, value));
            }
        }
    }

    /**
     * 解密一个值, 失败时返回null
     *
     * @param value 密文
     * @return 明文
     */
    public String getDecryptValueOrNull(String value) {
        // Any exception is logged with its message only, and the caller gets null instead of an
        // error.
        try {
            return decryptRule.getDecryptValue(value);
        } catch (Exception e) {
            log.error("解密失败: {}", e.getMessage());
            return null;
        }
    }
}
