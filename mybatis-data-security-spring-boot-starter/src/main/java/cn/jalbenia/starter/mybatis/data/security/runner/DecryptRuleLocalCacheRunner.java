/*
 * Warms a Guava loading cache of decryption rules, keyed by entity class name, from the ORM
 * configuration cached by OrmConfigCacheRunner. initCache reads that runner's cached value,
 * expects an Optional holding a JSON-convertible list, binds it to ResultMapConfiguration objects
 * and passes them to refreshLocalCache. refreshLocalCache calls get for each class name so
 * DecryptRuleCacheLoader fills that entry. The ORM cache must therefore be readable before this
 * cache can be warmed.
 */
package cn.jalbenia.starter.mybatis.data.security.runner;

import cn.jalbenia.starter.mybatis.data.security.config.MybatisPlusDataSecurityConfig;
import cn.jalbenia.starter.mybatis.data.security.loader.DecryptRuleCacheLoader;
import cn.jalbenia.starter.mybatis.data.security.properties.ResultMapConfiguration;
import cn.jalbenia.starter.mybatis.data.security.rule.MybatisDecryptRule;
import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONUtil;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.LoadingCache;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

@Data
@Slf4j
public class DecryptRuleLocalCacheRunner implements LocalCacheRunner {

    /**
     * 加解密规则接口
     */
    private final MybatisDecryptRule mybatisDecryptRule;

    /**
     * 加解密规则缓存加载器
     */
    private final LoadingCache<String, Object> loadingCache;

    /**
     * redis的orm配置缓存加载器
     */
    private final OrmConfigCacheRunner ormConfigCacheRunner;

    /**
     * 构造器
     * @param mybatisConfig
     * @param mybatisDecryptRule
     * @param decryptRuleCacheLoader
     */
    public DecryptRuleLocalCacheRunner(MybatisPlusDataSecurityConfig mybatisConfig,
                                       MybatisDecryptRule mybatisDecryptRule,
                                       DecryptRuleCacheLoader decryptRuleCacheLoader,
                                       OrmConfigCacheRunner ormConfigCacheRunner) {
        this.mybatisDecryptRule = mybatisDecryptRule;
        this.ormConfigCacheRunner = ormConfigCacheRunner;
        // Size cap and refresh interval come from the shared cache settings; the duration is read
        // as seconds, so 60 lets an entry be reloaded through the loader on the first access more
        // than 60 seconds after it was written.
        loadingCache = CacheBuilder.newBuilder()
                .maximumSize(mybatisConfig.getMybatisPlus().getCache().getMaximumSize())
                .refreshAfterWrite(mybatisConfig.getMybatisPlus().getCache().getDuration(), TimeUnit.SECONDS)
                .build(decryptRuleCacheLoader);
    }

    @Override
    public void initCache() throws Exception {
        // 获取redis中的加解密规则
        log.info("DecryptRuleLocalCacheRunner加载数据中.");

        // Goes through the ORM runner's own Guava cache, which loads the configuration on a miss.
        Object object = ormConfigCacheRunner.getCacheValue();

        // A null or non-Optional value skips warming without any log.
        if (object != null && object instanceof Optional) {
            Optional<Object> optionalObject = (Optional<Object>) object;
            if (optionalObject.isPresent() == false) {
                log.warn("获取redis加解密配置为空.");
                return;
            }
            // Round-trips through a JSON string so whatever object the loader stored becomes a
            // JSONArray before being bound to ResultMapConfiguration.
            JSONArray jsonArray = JSONUtil.parseArray(JSONUtil.toJsonStr(optionalObject.get()));

            List<ResultMapConfiguration> ormConfigs = JSONUtil.toList(jsonArray,ResultMapConfiguration.class);
            if (CollectionUtil.isEmpty(ormConfigs)) {
                log.warn("获取redis加解密配置json数组为空.");
                return;
            }
            log.info("获取redis加解密配置json {} 个.", ormConfigs.size());

            // refreshLocalCache returns false only for an empty list, which was already rejected
            // above.
            if (refreshLocalCache(ormConfigs)) {
                log.info("DecryptRuleLocalCacheRunner加载数据至GuavaCache: {}", optionalObject.isPresent() ? JSONUtil.toJsonStr(optionalObject.get()) : null);
            }
        }
    }

    @Override
    public LoadingCache<String, Object> getLoadingCache() {
        return loadingCache;
    }


    @Override
    public boolean refreshLocalCache(List<ResultMapConfiguration> ormConfigs) throws Exception {
        // Null or empty input returns false so callers can tell that nothing was loaded.
        if (CollectionUtil.isEmpty(ormConfigs)) {
            return false;
        }
        // Entries that are empty or lack an object class name are skipped, yet the result is still
        // true. A repeated class name hits the same key, so only its first get loads.
        for (ResultMapConfiguration resultMapConfiguration : ormConfigs) {
            if (ObjectUtil.isNotEmpty(resultMapConfiguration) && StrUtil.isNotEmpty(resultMapConfiguration.getObjectClassName())) {
                // The value is discarded; get is called only so the loader populates the entry,
                // and a loader failure comes out of get as an exception.
                getLoadingCache().get(resultMapConfiguration.getObjectClassName());
            }
        }
        return true;
    }
}
