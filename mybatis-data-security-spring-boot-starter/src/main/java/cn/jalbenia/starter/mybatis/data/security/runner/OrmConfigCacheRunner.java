/*
 * Keeps the ORM encryption configuration, read through OrmConfigCacheLoader, in a Guava loading
 * cache under a single key. The key is fixed at construction from the optional Redis prefix, and
 * getCacheKey, getCacheValue and refresh all work on that one key. initCache loads it at startup
 * and logs the result. Other runners, such as the decryption-rule runner, read it later through
 * getCacheValue and can force a reload with refresh.
 */
package cn.jalbenia.starter.mybatis.data.security.runner;

import cn.jalbenia.starter.mybatis.data.security.config.MybatisPlusDataSecurityConfig;
import cn.jalbenia.starter.mybatis.data.security.loader.OrmConfigCacheLoader;
import cn.jalbenia.starter.redis.cache.exception.RedisCacheConfigException;
import cn.jalbenia.starter.redis.cache.properties.RedisProperties;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.LoadingCache;

import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

@Data
@Slf4j
public class OrmConfigCacheRunner implements RedisCacheRunner {

    /**
     * redis的key
     */
    public static final String ORM_CACHE_KEY = "platform-mall:orm-cache-key";

    /**
     * 加解密规则缓存加载器
     */
    private final LoadingCache<String, Object> loadingCache;

    /**
     * 缓存key
     */
    private final String ormCacheKey;

    public OrmConfigCacheRunner(RedisProperties redisProperties,
                                MybatisPlusDataSecurityConfig mybatisConfig,
                                OrmConfigCacheLoader ormConfigCacheLoader) {
        // Same size cap and seconds-based refresh interval as the decryption-rule cache.
        loadingCache = CacheBuilder.newBuilder()
                .maximumSize(mybatisConfig.getMybatisPlus().getCache().getMaximumSize())
                .refreshAfterWrite(mybatisConfig.getMybatisPlus().getCache().getDuration(), TimeUnit.SECONDS)
                .build(ormConfigCacheLoader);
        // Computed once, so the key does not follow later changes to the Redis properties.
        ormCacheKey = getOrmCacheKey(redisProperties);
    }

    protected String getOrmCacheKey(RedisProperties redisProperties) {
        // Null properties or an empty prefix give the bare constant; otherwise the trimmed prefix
        // is joined with a colon, so prefix " shop " yields shop:platform-mall:orm-cache-key.
        if (ObjectUtil.isNull(redisProperties) || StrUtil.isEmpty(redisProperties.getPrefix())) {
            return ORM_CACHE_KEY;
        } else {
            return  new StringBuilder(redisProperties.getPrefix().trim()).append(":").append(ORM_CACHE_KEY).toString();
        }
    }

    @Override
    public void initCache() throws Exception {
        // 获取redis中的加解密规则
        log.info("OrmConfigCacheRunner加载数据中.");

        // The first get runs the loader and stores its result; a loader error leaves initCache as
        // an ExecutionException.
        Object object = loadingCache.get(getCacheKey());

        // Only Optional values are logged, and an empty Optional logs null.
        if (object != null && object instanceof Optional) {
            Optional<Object> optionalObject = (Optional<Object>) object;

            log.info("OrmConfigCacheRunner加载数据至GuavaCache: {}", optionalObject.isPresent() ? JSONUtil.toJsonStr(optionalObject.get()) : null);
        }
    }

    @Override
    public LoadingCache<String, Object> getLoadingCache() {
        return loadingCache;
    }


    /**
     * 获取缓存key
     * @return key值
     */
    @Override
    public String getCacheKey() throws RedisCacheConfigException {
        // Guards the one key that every cache operation uses; this throws when getOrmCacheKey
        // produced an empty key.
        if (StrUtil.isEmpty(ormCacheKey))  {
            throw new RedisCacheConfigException("key为空值.");
        }
        return ormCacheKey;
    }

    /**
     * 获取缓存中的value
     * @return
     * @throws RedisCacheConfigException
     * @throws ExecutionException
     */
    @Override
    public Object getCacheValue() throws RedisCacheConfigException, ExecutionException {
       String cacheKey = getCacheKey();
       // Returns the cached value or loads it on a miss; after the refresh interval, the access
       // can trigger a reload through the loader.
       return getLoadingCache().get(cacheKey);
    }

    /**
     * 刷新缓存
     * @return
     * @throws RedisCacheConfigException
     */
    @Override
    public boolean refresh() throws RedisCacheConfigException {
        String cacheKey = getCacheKey();
        // Guava's refresh reloads the key through the loader, logging and swallowing load failures
        // and keeping the old value, so the true below does not report whether the reload
        // succeeded.
        getLoadingCache().refresh(cacheKey);
        return true;
    }
}
