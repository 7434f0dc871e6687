/*
 * Resolves per-field decryption and desensitizing rules for result objects and applies them to
 * field values. Rules come either from the YML-bound configuration or from a JSON array held in
 * the Redis-backed cache, chosen by the configured config type. They are regrouped into a map
 * keyed by object class name, where each entry maps property names to their rule. Lookups read
 * decryptRuleMap, which only refreshDecryptRuleMap fills, so that refresh must run before
 * checkObjectValue or getChildRuleConfiguration. A found rule is then passed to
 * decryptObjectValue, which decrypts the value (segment by segment when a delimiter is set) and
 * optionally desensitizes it.
 */
package cn.jalbenia.starter.mybatis.data.security.rule;

import cn.jalbenia.starter.common.crypto.rule.DecryptRule;
import cn.jalbenia.starter.common.util.DesensitizedExecutor;
import cn.jalbenia.starter.mybatis.data.security.config.MybatisPlusDataSecurityConfig;
import cn.jalbenia.starter.mybatis.data.security.enums.ConfigTypeEnum;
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
 * mybatis 数据库字段解密规则对象；<br/>
 *
 */
public class MybatisDecryptRule extends DecryptRule {

    private static final Logger log = LoggerFactory.getLogger(MybatisDecryptRule.class);

    private final MybatisPlusDataSecurityConfig mybatisConfig;
    private final OrmConfigCacheRunner ormConfigCacheRunner;

    /**
     * Rebuilt on every updateOrmConfigMap call and handed back by getOrmConfigMap; the lookup
     * methods never read it directly.
     */
    private Map<String, ResultMapConfiguration> ormConfigMap;

    /**
     * Snapshot that the lookups read; volatile so that a map swapped in by refreshDecryptRuleMap
     * on one thread is seen by readers on other threads. It stays null until the first refresh.
     */
    private volatile Map<String, ResultMapConfiguration> decryptRuleMap;

    /**
     * 构造方法 <br/>
     *
     * @param mybatisConfig       mybatis加密解密配置
     * @param ormConfigCacheRunner 模型字段解密配置redis处理对象
     * @throws Exception 异常
     */
    public MybatisDecryptRule(MybatisPlusDataSecurityConfig mybatisConfig, OrmConfigCacheRunner ormConfigCacheRunner) throws Exception {
        // 构造父类 加解密公共属性
        super(mybatisConfig.getMybatisPlus());
        // The constructor loads ormConfigMap at once but leaves decryptRuleMap unset; only
        // refreshDecryptRuleMap fills it.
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
        // Always true; a failure while loading surfaces as an exception instead of a false result.
        return true;
    }

    /**
     * 获取配置
     *
     * @return java.util.Map<java.lang.String, cn.jalbenia.starter.mybatis.data.security.properties.ResultMapConfiguration>
     */
    public Map<String, ResultMapConfiguration> getOrmConfigMap() throws Exception {
        // Each call reloads the rules from their source, so the returned map reflects the current
        // YML or Redis content.
        updateOrmConfigMap();
        return ormConfigMap;
    }

    /**
     * 刷新缓存
     *
     * @throws Exception 异常
     */
    public void refreshDecryptRuleMap() throws Exception {
        // A null or empty result from the source becomes an empty map, so after this call
        // decryptRuleMap is not null and lookups simply find no rule.
        Map<String, ResultMapConfiguration> decryptRuleMap = getOrmConfigMap();
        if (CollectionUtil.isNotEmpty(decryptRuleMap)) {
            // The map is fully built before this single assignment, so readers see either the old
            // rule set or the new one, never a partly filled map.
            this.decryptRuleMap = decryptRuleMap;
        }
        if (CollectionUtil.isEmpty(decryptRuleMap)) {
            this.decryptRuleMap = MapUtil.newHashMap(0);
        }
    }

    /**
     * 获取转化后的配置
     */
    public Map<String, ResultMapConfiguration> getDecryptRuleMap() {
        // Returns the last refreshed snapshot without reloading; null if refreshDecryptRuleMap has
        // not yet run.
        return decryptRuleMap;
    }

    /**
     * 获取 加密解密配置；<br/>
     *
     * @return java.util.List<cn.jalbenia.starter.mybatis.data.security.properties.ResultMapConfiguration>
     */
    protected List<ResultMapConfiguration> getOrmConfigs() throws ExecutionException, RedisCacheConfigException {
        // Without the mybatisPlus section there is no config type to pick a source, so no rules
        // load; buildMapByTableName turns this null into an empty map.
        if (mybatisConfig.getMybatisPlus() == null) {
            log.warn("mybatisPlus为空.");
            return null;
        }

        if (mybatisConfig.getMybatisPlus().getConfigType() == ConfigTypeEnum.YML) {
            log.info("配置redis json格式为yml.");
            return mybatisConfig.getMybatisPlus().getOrmConfigs();
        }

        // Redis mode reads through OrmConfigCacheRunner; the cached value must be a present
        // Optional whose content parses as a JSON array of ResultMapConfiguration.
        if (mybatisConfig.getMybatisPlus().getConfigType() == ConfigTypeEnum.REDIS) {
            // 从redis 读取数据
            Object object = ormConfigCacheRunner.getCacheValue();
            if (object != null && object instanceof Optional && ((Optional) object).isPresent()) {
                return JSONUtil.toList(JSONUtil.parseArray(((Optional) object).get()), ResultMapConfiguration.class);
            }
            // Anything else, such as an empty Optional or a value of another type, ends here with
            // no rules.
            log.warn("redis json格式配置redis为空.");
            return null;
        }

        // A config type other than YML or REDIS yields no rules.
        log.warn("未配置redis json格式.");
        return null;
    }

    /**
     * 加密解密配置转换为MAP<br/>
     *
     * @param ormConfigs 模型字段解密配置
     * @return java.util.Map<java.lang.String, cn.jalbenia.starter.mybatis.data.security.properties.ResultMapConfiguration>
     */
    protected Map<String, ResultMapConfiguration> buildMapByTableName(List<ResultMapConfiguration> ormConfigs) {
        // Null and empty lists both give a fresh empty map, so callers never receive null from
        // here.
        if (CollectionUtil.isEmpty(ormConfigs)) {
            log.warn("获取redis加解密配置json 为空.");
            return MapUtil.newHashMap(0);
        }
        // 模型对象映射实体类
        Map<String, ResultMapConfiguration> resultMapConfigurationMap = new HashMap<>(ormConfigs.size());
        ormConfigs.stream().forEach(source -> {
            // Within one class, rules are keyed by property name and the first rule wins when a
            // property repeats; for results [phone#1, phone#2] only phone#1 is kept.
            Map<String, ResultConfiguration> propertyMap = source.getResults().stream()
                    .collect(Collectors.toMap(ResultConfiguration::getProperty, Function.identity(), (exiting, replacement) -> exiting));

            ResultMapConfiguration resultMapConfiguration = new ResultMapConfiguration();
            resultMapConfiguration.setObjectClassName(source.getObjectClassName());
            resultMapConfiguration.setDecryptVersion(source.getDecryptVersion());
            resultMapConfiguration.setPropertyMap(propertyMap);
            // Classes are keyed by objectClassName; if two configurations share a name,
            // HashMap.put keeps the later one.
            resultMapConfigurationMap.put(source.getObjectClassName(), resultMapConfiguration);
        });
        return resultMapConfigurationMap;
    }

    /**
     * 获取字段的解密配置信息 <br/>
     *
     * @param objectName 对象类型
     * @param filedName  字段名
     * @return java.util.Optional<cn.jalbenia.starter.mybatis.data.security.properties.ResultConfiguration>
     * @throws Exception exception
     */
    protected Optional<ResultConfiguration> getChildRuleConfiguration(String objectName, String filedName) throws Exception {
        // 判断 模型对象的解密规则存在;
        if (!getDecryptRuleMap().containsKey(objectName)) {
            // The class name must match exactly, and the property name below is also matched
            // exactly, with no lower-casing as on the encrypt side.
            return Optional.empty();
        }
        ResultMapConfiguration resultMapConfiguration = getDecryptRuleMap().get(objectName);
        Map<String, ResultConfiguration> propertyMap = resultMapConfiguration.getPropertyMap();

        // 判断 对象属性解密规则存在
        if (!propertyMap.containsKey(filedName)) {
            return Optional.empty();
        }
        return Optional.of(propertyMap.get(filedName));
    }

    /**
     * 获取解密信息 <br/>
     *
     * @param objectName    模型类型
     * @param filedName     字段名
     * @return java.util.Optional<cn.jalbenia.starter.mybatis.data.security.properties.ResultConfiguration>，无规则时返回null
     */
    public Optional<ResultConfiguration> checkObjectValue(String objectName, String filedName) throws Exception {
        // 判断 模型对象和字段的解密规则存在
        Optional<ResultConfiguration> resultConfigurationOptional = getChildRuleConfiguration(objectName, filedName);
        if (!resultConfigurationOptional.isPresent()) {
            // A missing rule is reported as null rather than an empty Optional, so callers must
            // null-check before handing the result to decryptObjectValue, which calls isPresent on
            // it.
            return null;
        }
        return resultConfigurationOptional;
    }

    /**
     * 对原字段值解密或脱敏 <br/>
     *
     * @param resultConfigurationOptional 解密配置
     * @param originalValue                   原字段值
     * @return java.lang.Object
     */
    public Object decryptObjectValue(Optional<ResultConfiguration> resultConfigurationOptional, Object originalValue) throws Exception {
        // An empty Optional means no rule applies, so the stored value is returned untouched.
        if (!resultConfigurationOptional.isPresent()) {
            return originalValue;
        }

        return decryptValue(resultConfigurationOptional.get(), originalValue);
    }

    /**
     * 获取解密字段值，配置了分隔符时逐段解密
     *
     * @param configuration 解密配置
     * @param originalValue 原字段值
     */
    public Object getDecryptValue(ResultConfiguration configuration, Object originalValue) throws BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, InvalidKeyException, NoSuchPaddingException, UnsupportedEncodingException {
        // Only String and Number values are decrypted; null and all other types pass through
        // unchanged. Numbers are decrypted from their String form.
        if (!(originalValue instanceof String) && !(originalValue instanceof Number)) {
            return originalValue;
        }
        if (configuration != null && StrUtil.isNotEmpty(configuration.getEncryptDelimiter())) {
            // The delimiter is taken literally, and empty segments are kept. With delimiter ",", a
            // value "c1,c2" has "c1" and "c2" decrypted separately and then rejoined with ",".
            List<String> originalValueList = StrUtil.split(String.valueOf(originalValue), configuration.getEncryptDelimiter());
            List<String> decryptValueList = new ArrayList<>(originalValueList.size());
            for (String sourceStr : originalValueList) {
                decryptValueList.add(getDecryptValue(sourceStr));
            }
            return StrUtil.join(configuration.getEncryptDelimiter(), decryptValueList);
        }
        // Without a delimiter the whole value is decrypted as one string by the inherited
        // getDecryptValue(String).
        return getDecryptValue(String.valueOf(originalValue));
    }

    /**
     * 按配置对原字段值解密或脱敏 <br/>
     *
     * @param configuration 解密配置
     * @param originalValue     原字段值
     * @return java.lang.Object
     */
    protected Object decryptValue(ResultConfiguration configuration, Object originalValue) throws BadPaddingException, IllegalBlockSizeException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, InvalidKeyException, UnsupportedEncodingException {
        // Two independent switches apply: isDecrypt controls decryption and desensitizedType
        // controls desensitizing, giving four outcomes; for example, decryption off with a type
        // set desensitizes the raw stored value.
        if (configuration.isDecrypt()) {
            // The decrypted result is forced to a String, so a numeric column comes back as text
            // when decryption is on.
            String decryptStr = String.valueOf(getDecryptValue(configuration, originalValue));

            /*
             * 加解密 对原字段值解密后， 判断需要脱敏，需对解密值脱敏返回
             */
            if (configuration.getDesensitizedType() != null) {
                // Desensitizing works on the decrypted plaintext, not on the stored ciphertext.
                return DesensitizedExecutor.desensitized(configuration.getDesensitizedType(), decryptStr);
            }

            return decryptStr;
        }

        // 返回原字段值，再判断需要脱敏，需对原字段值脱敏返回
        if (configuration.getDesensitizedType() != null) {
            return DesensitizedExecutor.desensitized(configuration.getDesensitizedType(), String.valueOf(originalValue));
        }

        // With neither decryption nor desensitizing configured, the original object is returned
        // with its type intact.
        return originalValue;
    }
}
