/*
 * A Guava CacheLoader that reads the value stored under a key in Redis through a RedisTemplate. A
 * first load runs in the calling thread and a refresh runs in the injected thread pool. Both paths
 * share generateCacheValue and wrap the value in an Optional.
 */
package cn.jalbenia.starter.mybatis.data.security.loader;

import com.google.common.cache.CacheLoader;
import com.google.common.util.concurrent.JdkFutureAdapters;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.Optional;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * 从redis加载配置的缓存
 */
public class OrmConfigCacheLoader extends CacheLoader<String, Object> {

    private static final Logger log = LoggerFactory.getLogger(OrmConfigCacheLoader.class);
    private final RedisTemplate amosRedisTemplate;
    private final ThreadPoolTaskExecutor amosThreadPoolTaskExecutor;

    /**
     * 缓存实例初始化load(key的值对应需要缓存的key)
     * 实现CacheLoader类, 重写load方法
     */
    @Override
    public Optional<Object> load(final String key) {
        log.info("Guava OrmConfigCacheLoader load更新key: {} ", key);
        return generateCacheValue(key);
    }

    /**
     * 刷新缓存，在线程池中异步执行
     */
    @Override
    public ListenableFuture<Object> reload(final String key, Object oldValue) throws Exception {
        // Submitting to the pool and adapting the Future lets Guava refresh in the background
        // while it keeps serving the old value.
        return JdkFutureAdapters.listenInPoolThread(amosThreadPoolTaskExecutor.submit(new Callable<Object>() {
            @Override
            public Optional<Object> call() throws Exception {
                log.info("Guava OrmConfigCacheLoader reload定时异步更新key: {}", key);
                return generateCacheValue(key);
            }
        }));
    }

    /**
     * 从redis加载缓存
     */
    Optional<Object> generateCacheValue(final String key) {
        // A missing Redis key becomes Optional.empty() rather than null, since Guava rejects a
        // null returned by a loader.
        return Optional.ofNullable(amosRedisTemplate.opsForValue().get(key));
    }

    public OrmConfigCacheLoader(RedisTemplate amosRedisTemplate, ThreadPoolTaskExecutor amosThreadPoolTaskExecutor) {
        this.amosRedisTemplate = amosRedisTemplate;
        this.amosThreadPoolTaskExecutor = amosThreadPoolTaskExecutor;
    }
}
