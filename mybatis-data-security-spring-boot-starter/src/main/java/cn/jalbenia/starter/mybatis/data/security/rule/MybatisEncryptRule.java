/*
 * Resolves per-column encryption rules for SQL rewriting and encrypts parameter values with them.
 * Rules are loaded from the YML-bound configuration or from a JSON array in the Redis-backed
 * cache, depending on the config type. They are grouped by table name, with each table's columns
 * keyed in lower case. Every rule lookup goes through getOrmConfigMap, which reloads from the
 * source, so no separate refresh call is needed. getEncryptedValue with a DML type decides whether
 * a column is encrypted, and the private getEncryptValue encrypts the value, segment by segment
 * when a delimiter is configured.
 */
package cn.jalbenia.starter.mybatis.data.security.rule;

import cn.jalbenia.starter.common.crypto.rule.EncryptRule;
import cn.jalbenia.starter.mybatis.data.security.config.MybatisPlusDataSecurityConfig;
import cn.jalbenia.starter.mybatis.data.security.enums.ConfigTypeEnum;
import cn.jalbenia.starter.mybatis.data.security.enums.SqlDmlTypeEnum;
import cn.jalbenia.starter.mybatis.data.security.properties.ResultConfiguration;
import cn.jalbenia.starter.mybatis.data.security.properties.ResultMapConfiguration;
import cn.jalbenia.starter.mybatis.data.security.runner.OrmConfigCacheRunner;
import cn.jalbenia.starter.redis.cache.exception.RedisCacheConfigException;
import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * mybatis 数据库字段加密规则对象；<br/>
 *
 */
public class MybatisEncryptRule extends EncryptRule {

    private static final Logger log = LoggerFactory.getLogger(MybatisEncryptRule.class);

    private final MybatisPlusDataSecurityConfig mybatisConfig;
    private final OrmConfigCacheRunner ormConfigCacheRunner;

    /**
     * Keyed by table name; each entry maps lower-cased column names to their rules.
     */
    private Map<String, ResultMapConfiguration> ormConfigMap;

    /**
     * 构造方法 <br/>
     *
     * @param mybatisConfig mybatis加密解密配置
     * @param ormConfigCacheRunner 模型字段加解密配置redis处理对象
     * @throws Exception 异常
     */
    public MybatisEncryptRule(MybatisPlusDataSecurityConfig mybatisConfig, OrmConfigCacheRunner ormConfigCacheRunner) throws Exception {
        // 构造父类加解密公共属性
        super(mybatisConfig.getMybatisPlus());
        // Loading in the constructor means an exception from the cache read or from JSON parsing
        // is thrown at creation time.
        this.mybatisConfig = mybatisConfig;
        this.ormConfigCacheRunner = ormConfigCacheRunner;
        // 初始化map
        this.ormConfigMap = this.buildMapByTableName(getOrmConfigs());
    }

    /**
     * 刷新 MybatisPlusDataSecurityConfig ormConfigs
     *
     * @return boolean
     * @throws Exception 异常
     */
    public boolean updateOrmConfigMap() throws Exception {
        // 初始化map
        this.ormConfigMap = this.buildMapByTableName(getOrmConfigs());
        return true;
    }

    /**
     * 获取配置
     *
     * @return java.util.Map<java.lang.String, cn.jalbenia.starter.mybatis.data.security.properties.ResultMapConfiguration>
     */
    public Map<String, ResultMapConfiguration> getOrmConfigMap() throws Exception {
        // Reloads before returning, so each lookup sees the source's current rules;
        // getChildRuleConfiguration calls this twice per lookup, reloading each time.
        updateOrmConfigMap();
        return ormConfigMap;
    }

    /**
     * 获取 加密解密配置；<br/>
     *
     * @return java.util.List<cn.jalbenia.starter.mybatis.data.security.properties.ResultMapConfiguration>
     */
    protected List<ResultMapConfiguration> getOrmConfigs() throws ExecutionException, RedisCacheConfigException {
        // These fallbacks return null without logging; buildMapByTableName turns null into an
        // empty map.
        if (mybatisConfig.getMybatisPlus() == null) {
            return null;
        }

        if (mybatisConfig.getMybatisPlus().getConfigType() == ConfigTypeEnum.YML) {
            return mybatisConfig.getMybatisPlus().getOrmConfigs();
        }

        if (mybatisConfig.getMybatisPlus().getConfigType() == ConfigTypeEnum.REDIS) {
            // 从redis 读取数据
            Object object = ormConfigCacheRunner.getCacheValue();
            // The cached value must be a present Optional whose content parses as a JSON array of
            // ResultMapConfiguration; otherwise no rules are loaded.
            if ( object != null && object instanceof Optional && ((Optional<?>)object).isPresent() ) {
                return JSONUtil.toList(JSONUtil.parseArray(((Optional<?>)object).get()), ResultMapConfiguration.class);
            }
            return null;
        }

        return null;
    }

    /**
     * 加密解密配置转换为MAP<br/>
     *
     * @param ormConfigs 模型加密解密配置
     * @return java.util.Map<java.lang.String, cn.jalbenia.starter.mybatis.data.security.properties.ResultMapConfiguration>
     */
    protected Map<String, ResultMapConfiguration> buildMapByTableName(List<ResultMapConfiguration> ormConfigs) {
        // Null or empty input yields an empty map, so lookups then find no table and values pass
        // through unencrypted.
        if (CollectionUtil.isEmpty(ormConfigs)) {
            return MapUtil.newHashMap(0);
        }
        // The guard avoids serialising the whole rule list to JSON when debug logging is off.
        if (log.isDebugEnabled()) {
            log.debug("ormConfigs info-> {}",JSONUtil.toJsonStr(ormConfigs));
        }

        // 表名映射字段配置
        Map<String, ResultMapConfiguration> resultMapConfigurationMap = new HashMap<>(ormConfigs.size());
        ormConfigs.stream().forEach(source -> {
            // Rules are keyed by the lower-cased column, as lookups lower-case the column name.
            // When columns repeat, the first entry is kept.
            Map<String, ResultConfiguration> propertyMap = source.getResults().stream()
                    .collect(Collectors.toMap(result -> StrUtil.toLowerCase(result.getColumn()), Function.identity(), (exiting, replacement) -> exiting));

            ResultMapConfiguration resultMapConfiguration = new ResultMapConfiguration();
            resultMapConfiguration.setTableName(source.getTableName());
            resultMapConfiguration.setPropertyMap(propertyMap);
            // Tables are keyed by tableName exactly as configured; a later configuration with the
            // same table name replaces an earlier one.
            resultMapConfigurationMap.put(source.getTableName(), resultMapConfiguration);
        });
        return resultMapConfigurationMap;
    }

    /**
     * 获取字段的加密配置信息 <br/>
     *
     * @param tableName 表名
     * @param columnName  字段名
     * @return java.util.Optional<cn.jalbenia.starter.mybatis.data.security.properties.ResultConfiguration>
     * @throws Exception exception
     */
    public Optional<ResultConfiguration> getChildRuleConfiguration(String tableName, String columnName) throws Exception {
        // 判断 模型对象的加密规则存在;
        if (!getOrmConfigMap().containsKey(tableName)) {
            return Optional.empty();
        }
        // Table names must match exactly, while the column is lower-cased to match the keys; for
        // example, column PHONE_NO finds a rule configured for phone_no.
        ResultMapConfiguration resultMapConfiguration = getOrmConfigMap().get(tableName);
        Map<String, ResultConfiguration> propertyMap = resultMapConfiguration.getPropertyMap();

        // 判断 对象属性加密规则存在
        if (!propertyMap.containsKey(columnName.toLowerCase())) {
            return Optional.empty();
        }
        return Optional.of(propertyMap.get(columnName.toLowerCase()));
    }

    /**
     * 判断表字段是否配置了加密规则
     * @param tableName 表名
     * @param columnName 字段名
     * @throws Exception 异常
     */
    public boolean containsColumn(String tableName,String columnName) throws Exception {
        // True whenever any rule exists for the column, even one with encryption switched off.
        return getChildRuleConfiguration(tableName, columnName).isPresent();
    }

    /**
     * 获取加密后的字段值
     * @param configuration 配置
     * @param originalValue 原始值
     * @throws Exception 异常
     */
    public Object getEncryptedValue(ResultConfiguration configuration, Object originalValue) throws Exception {
        // Encrypts with the given rule unconditionally, without consulting isEncrypt or the DML
        // type.
        return getEncryptValue(configuration, originalValue);
    }

    /**
     * 获取加密后的字段值
     * @param tableName 表名
     * @param columnName 字段名
     * @param originalValue 原始值
     * @param sqlDmlTypeEnum SQL类型
     * @throws Exception 异常
     */
    public Object getEncryptedValue(String tableName, String columnName, Object originalValue, SqlDmlTypeEnum sqlDmlTypeEnum) throws Exception {
        // 判断 模型对象和字段的加密规则存在
        Optional<ResultConfiguration> resultConfigurationOptional = getChildRuleConfiguration(tableName, columnName);
        // Columns without a rule keep their original value.
        if (!resultConfigurationOptional.isPresent()) {
            return originalValue;
        }

        ResultConfiguration configuration = resultConfigurationOptional.get();
        // A null sqlDmlTypeEnum is treated like a non-INSERT statement, so the value stays plain.
        if (!configuration.isEncrypt()) {
            // 未配置加密时，仅INSERT操作加密
            return sqlDmlTypeEnum == null || sqlDmlTypeEnum != SqlDmlTypeEnum.INSERT ? originalValue : getEncryptValue(configuration, originalValue);
        }

        // 直接加密字段
        return getEncryptValue(configuration, originalValue);
    }

    /**
     * 获取加密后的字段值，配置了分隔符时逐段加密
     *
     * @param configuration 配置
     * @param originalValue 原始值
     */
    private Object getEncryptValue(ResultConfiguration configuration, Object originalValue) throws BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, InvalidKeyException, NoSuchPaddingException, UnsupportedEncodingException {
        // Only String and Number values are encrypted; null and other types, such as dates, are
        // returned as given. Numbers are encrypted from their String form, so the result is a
        // String.
        if (!(originalValue instanceof String) && !(originalValue instanceof Number)) {
            return originalValue;
        }
        if (null == originalValue) {
            return originalValue;
        }
        if (configuration != null && StrUtil.isNotEmpty(configuration.getEncryptDelimiter())) {
            // The delimiter is taken literally, and empty segments are kept. With delimiter ",", a
            // value "a,b" has "a" and "b" encrypted separately and then rejoined with ",".
            List<String> originalValueList = StrUtil.split(String.valueOf(originalValue), configuration.getEncryptDelimiter());
            List<String> encryptedValueList = new ArrayList<>(originalValueList.size());
            for (String sourceStr : originalValueList) {
                encryptedValueList.add(encodeEncryptValue(sourceStr));
            }
            return StrUtil.join(configuration.getEncryptDelimiter(), encryptedValueList);
        }
        // Without a delimiter the whole value is encrypted as a single string by the inherited
        // encodeEncryptValue.
        return encodeEncryptValue(String.valueOf(originalValue));
    }
}
