/*
 * Works out which fields of a parameter object's class must be decrypted, using the rule map held
 * by a MybatisDecryptRule and a per-class field list in LocalCache keyed by class name.
 * getDecryptFields() serves the cached list and otherwise calls buildDecryptFields(), then stores
 * what it built. buildDecryptFields() joins the fields the class's own rule marks for decryption,
 * found by getDecryptFields(Class), with fields whose declared types have rules of their own.
 */
package cn.jalbenia.starter.mybatis.data.security.core;

import cn.jalbenia.starter.common.util.ClassUtil;
import cn.jalbenia.starter.mybatis.data.security.cache.LocalCache;
import cn.jalbenia.starter.mybatis.data.security.properties.ResultConfiguration;
import cn.jalbenia.starter.mybatis.data.security.properties.ResultMapConfiguration;
import cn.jalbenia.starter.mybatis.data.security.rule.MybatisDecryptRule;
import cn.hutool.core.collection.CollectionUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 条件上下文
 */
@Data
@AllArgsConstructor
public class FieldConditionContext {

    private static final Logger log = LoggerFactory.getLogger(FieldConditionContext.class);
    /**
     * 参数对象
     */
    private Object parameterObject;

    /**
     * 脱敏规则
     */
    private MybatisDecryptRule mybatisDecryptRule;

    /**
     * 获取对象的属性列表
     *
     * @return
     */
    public List<Field> getDecryptFields() throws Exception {
        // The cache counts as a hit only when the list is non-empty, so a class whose built list
        // was empty or null is rebuilt on every call.
        List<Field> mapFieldList = LocalCache.getObjectFiledCache(parameterObject.getClass().getName());
        if (CollectionUtil.isNotEmpty(mapFieldList)) {
            return mapFieldList;
        }

        List<Field> resultFieldList = buildDecryptFields();
        // 更新缓存
        LocalCache.updateObjectFiledCache(parameterObject.getClass().getName(), resultFieldList);
        return resultFieldList;
    }

    /**
     * 构建脱敏字段
     *
     * @return
     */
    public List<Field> buildDecryptFields() throws Exception {
        // A class with no fields yields null rather than an empty list, and that null is what
        // getDecryptFields() then stores in the cache.
        List<Field> objectFieldList = ClassUtil.getAllClassFields(parameterObject.getClass());
        if (CollectionUtil.isEmpty(objectFieldList)) {
            return null;
        }

        // 当前类（含父类）需要脱敏的字段
        List<Field> rootFieldList = getDecryptFields(parameterObject.getClass());

        // Capacity is an upper bound of every root field plus every field of the class, for
        // example 2 rule fields and 10 class fields give 12.
        List<Field> resultFieldList = new ArrayList<>(CollectionUtil.isNotEmpty(rootFieldList) ? rootFieldList.size() + objectFieldList.size() : objectFieldList.size());
        if (CollectionUtil.isNotEmpty(rootFieldList)) {
            resultFieldList.addAll(rootFieldList);
        }

        // 需要脱敏的子对象
        for (Field childField : objectFieldList) {

            Class clazz = childField.getType();
            if (ClassUtil.isPrimitive(clazz)) {
                // 基本属性跳过，只处理业务子对象
                continue;
            }

            // A non-primitive field counts only when its declared type's full name has a rule with
            // at least one property, and the field itself is added, not its inner fields. Example:
            // an Order whose rule marks phone for decryption, with an address field of type
            // Address that has its own rule, yields [phone, address].
            ResultMapConfiguration resultMapConfiguration = mybatisDecryptRule.getDecryptRuleMap().get(clazz.getName());
            if (resultMapConfiguration == null || CollectionUtil.isEmpty(resultMapConfiguration.getPropertyMap())) {
                continue;
            }

            resultFieldList.add(childField);
        }

        return resultFieldList;
    }

    /**
     * 获取字段信息
     *
     * @return
     */
    protected List<Field> getDecryptFields(Class<?> clazz) throws Exception {
        List<Field> classFieldList = ClassUtil.getAllClassFields(clazz);
        if (CollectionUtil.isEmpty(classFieldList)) {
            return null;
        }

        String className = clazz.getName();
        ResultMapConfiguration resultMapConfiguration = mybatisDecryptRule.getDecryptRuleMap().get(className);
        // No rule for the class, or a rule without properties, returns null instead of an empty
        // list.
        if (resultMapConfiguration == null || CollectionUtil.isEmpty(resultMapConfiguration.getPropertyMap())) {
            return null;
        }

        Map<String, ResultConfiguration> propertyMap = resultMapConfiguration.getPropertyMap();
        List<Field> resultFieldList = new ArrayList<>(resultMapConfiguration.getPropertyMap().size());
        for (Field field : classFieldList) {
            if (!propertyMap.containsKey(field.getName())) {
                continue;
            }

            ResultConfiguration resultConfiguration = propertyMap.get(field.getName());
            // A field listed in the rule with decrypt off is left out; names are matched exactly,
            // so a parent and a subclass field sharing a name both match.
            if (!resultConfiguration.isDecrypt()) {
                continue;
            }
            resultFieldList.add(field);
        }
        return resultFieldList;
    }

}
