/*
 * A Guava CacheLoader keyed by fully qualified class name that fills LocalCache with the decrypt
 * fields of that class. Both load and the pooled async reload go through generateCacheValue. That
 * method reads the rule JSON from OrmConfigCacheRunner, finds the entry for the class, refreshes
 * the MybatisDecryptRule map, builds the field list with FieldConditionContext and stores it.
 * Guava is then given an Optional of whatever LocalCache holds for the class.
 */
package cn.jalbenia.starter.mybatis.data.security.loader;

import cn.jalbenia.starter.mybatis.data.security.cache.LocalCache;
import cn.jalbenia.starter.mybatis.data.security.core.FieldConditionContext;
import cn.jalbenia.starter.mybatis.data.security.properties.ResultMapConfiguration;
import cn.jalbenia.starter.mybatis.data.security.rule.MybatisDecryptRule;
import cn.jalbenia.starter.mybatis.data.security.runner.OrmConfigCacheRunner;
import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.ClassUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;

import com.google.common.cache.CacheLoader;
import com.google.common.util.concurrent.JdkFutureAdapters;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * 需要脱敏的对象缓存
 */
public class DecryptRuleCacheLoader extends CacheLoader<String, Object> {

    private static final Logger log = LoggerFactory.getLogger(DecryptRuleCacheLoader.class);
    private final ThreadPoolTaskExecutor amosThreadPoolTaskExecutor;
    private final OrmConfigCacheRunner ormConfigCacheRunner;
    private final MybatisDecryptRule mybatisDecryptRule;

    /**
     * 缓存实例初始化load(key的值对应需要缓存的key，解密对象的class类名)
     * 实现CacheLoader类, 重写load方法
     */
    @Override
    public Optional<Object> load(final String objectClassName) throws Exception {
        log.info("Guava DecryptRuleCacheLoader load更新key: {} ", objectClassName);
        return generateCacheValue(objectClassName);
    }

    /**
     * 刷新缓存，在线程池中异步执行
     */
    @Override
    public ListenableFuture<Object> reload(final String objectClassName, Object oldValue) throws Exception {
        // The task runs on the injected pool and its Future is adapted into a ListenableFuture, so
        // a refresh does not run on the thread that triggered it, and Guava keeps serving the old
        // value until it completes.
        return JdkFutureAdapters.listenInPoolThread(amosThreadPoolTaskExecutor.submit(new Callable<Object>() {
            @Override
            public Optional<Object> call() throws Exception {
                log.info("Guava DecryptRuleCacheLoader reload定时异步更新key: {}", objectClassName);
                return generateCacheValue(objectClassName);
            }
        }));
    }

    /**
     * 根据配置规则加载脱敏对象缓存
     */
    Optional<Object> generateCacheValue(final String objectClassName) throws Exception {
        Object object = ormConfigCacheRunner.getCacheValue();
        // Any config value that is not a present Optional ends with an empty result and leaves
        // LocalCache untouched.
        if (object == null||!(object instanceof Optional)) {
            return Optional.empty();
        }

        Optional<Object> optional = (Optional<Object>) object;
        if (!optional.isPresent()) {
            return Optional.empty();
        }

        // The Optional's content is parsed as a JSON array of ResultMapConfiguration entries.
        List<ResultMapConfiguration> resultMapConfigurationList = JSONUtil.toList(JSONUtil.parseArray(optional.get()), ResultMapConfiguration.class);
        if (CollectionUtil.isEmpty(resultMapConfigurationList)) {
            return Optional.empty();
        }

        // 循环处理当前对象的配置规则
        for (ResultMapConfiguration resultMapConfiguration : resultMapConfigurationList) {
            // Entries that are empty or lack a class name are skipped, and the match against the
            // key ignores case.
            if (!ObjectUtil.isNotEmpty(resultMapConfiguration) ||
                    !StrUtil.isNotEmpty(resultMapConfiguration.getObjectClassName()) ||
                    !resultMapConfiguration.getObjectClassName().equalsIgnoreCase(objectClassName)) {
                continue;
            }

            // 当前线程上下文类加载器中是否存在该类
            if (!isPresent(objectClassName)) {
                continue;
            }
            // 请求参数对象
            Class objectClass = ClassUtil.loadClass(objectClassName);
            // Needs an accessible no-argument constructor, otherwise the exception propagates out
            // of load or reload.
            Object parameterObject = objectClass.newInstance();

            // 刷新规则
            mybatisDecryptRule.refreshDecryptRuleMap();
            // 条件上下文
            FieldConditionContext context = new FieldConditionContext(parameterObject, mybatisDecryptRule);
            // 更新解密本地缓存
            LocalCache.updateObjectFiledCache(objectClassName, context.buildDecryptFields());
            log.info("更新本地本地缓存对象完成: {}.", objectClassName);
            // Only the first matching entry is used.
            break;
        }
        // With no matching entry this returns any list LocalCache already held for the class, or
        // empty.
        return Optional.ofNullable(LocalCache.getObjectFiledCache(objectClassName));
    }

    private boolean isPresent(String name) {
        try {
            // Uses the thread context class loader, so a class visible only to another loader
            // counts as absent.
            Thread.currentThread().getContextClassLoader().loadClass(name);
        } catch (ClassNotFoundException e) {
            return false;
        }
        return true;
    }

    public DecryptRuleCacheLoader(ThreadPoolTaskExecutor amosThreadPoolTaskExecutor, OrmConfigCacheRunner ormConfigCacheRunner, MybatisDecryptRule mybatisDecryptRule) {
        this.amosThreadPoolTaskExecutor = amosThreadPoolTaskExecutor;
        this.ormConfigCacheRunner = ormConfigCacheRunner;
        this.mybatisDecryptRule = mybatisDecryptRule;
    }
}
