/*
 * Endpoints at the root path for maintaining the ORM encryption configuration held in Redis and
 * for trying out single-value encryption and decryption. Writes and deletes go straight to Redis
 * under the key reported by OrmConfigCacheRunner, then refresh that runner's loading cache so the
 * change takes effect. getOrmConfigs also pushes the parsed configs into
 * DecryptRuleLocalCacheRunner's local cache. The rewriters and the template are injected by field
 * and chosen by qualifier name. The controller is registered only when both parameter rewriters
 * are beans.
 */
package cn.jalbenia.starter.web.data.security.controller;

import cn.jalbenia.starter.mybatis.data.security.cache.LocalCache;
import cn.jalbenia.starter.mybatis.data.security.properties.ResultMapConfiguration;
import cn.jalbenia.starter.mybatis.data.security.rewrite.DecryptPreParameterRewriter;
import cn.jalbenia.starter.mybatis.data.security.rewrite.EncryptPreParameterRewriter;
import cn.jalbenia.starter.mybatis.data.security.runner.DecryptRuleLocalCacheRunner;
import cn.jalbenia.starter.mybatis.data.security.runner.OrmConfigCacheRunner;
import cn.jalbenia.starter.redis.cache.exception.RedisCacheConfigException;
import cn.jalbenia.starter.web.data.security.entity.Result;
import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONUtil;

import java.util.List;
import java.util.Optional;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 功能描述: 加解密测试 Controller
 *
 */
@RestController
@ConditionalOnBean({EncryptPreParameterRewriter.class, DecryptPreParameterRewriter.class})
public class DataSecurityController {

    private static final Logger log = LoggerFactory.getLogger(DataSecurityController.class);

    @Resource
    @Qualifier("encryptPreParameterRewriter")
    private EncryptPreParameterRewriter encryptRewriter;

    @Resource
    @Qualifier("decryptPreParameterRewriter")
    private DecryptPreParameterRewriter decryptRewriter;

    // Writes and deletes of the config key go through this template.
    @Resource
    @Qualifier("amosRedisTemplate")
    private RedisTemplate amosRedisTemplate;

    @Autowired
    private OrmConfigCacheRunner ormConfigCacheRunner;

    @Autowired
    private DecryptRuleLocalCacheRunner decryptRuleLocalCacheRunner;

    @PostMapping("/patchOrmConfigs")
    public Result<Object> patchOrmConfigs(@RequestBody List<ResultMapConfiguration> ormConfigs) throws Exception {
        String ormCacheKey = ormConfigCacheRunner.getCacheKey();
        // The whole list is stored as one JSON string, replacing any previous value rather than
        // merging into it.
        amosRedisTemplate.opsForValue().set(ormCacheKey, JSONUtil.toJsonStr(ormConfigs));
        // Refreshing the entry makes the runner's loading cache re-read the newly written value
        // for that key.
        ormConfigCacheRunner.getLoadingCache().refresh(ormCacheKey);
        // getOrmConfigs refreshes again and rebuilds the decrypt local cache, so the response
        // shows the configs as the runner now sees them.
        return Result.builder().data(getOrmConfigs()).build();
    }

    @PostMapping("/removeOrmConfigs")
    public Result<Boolean> removeOrmConfigs() throws RedisCacheConfigException {
        String ormCacheKey = ormConfigCacheRunner.getCacheKey();
        // The && short-circuits. delete runs only when the key exists, and the caches are reset
        // only when delete reports success. A missing key returns false and leaves every cache
        // unchanged.
        if (amosRedisTemplate.hasKey(ormCacheKey) && amosRedisTemplate.delete(ormCacheKey)) {
            log.info("移除加密配置: {}", ormCacheKey);
            ormConfigCacheRunner.getLoadingCache().refresh(ormCacheKey);
            // LocalCache's object field cache is cleared as well, not only the loading-cache
            // entry.
            LocalCache.removeObjectFiledCache();
            return new Result(true);
        } else {
            log.info("加密配置未设置: {}", ormCacheKey);
            return new Result(false);
        }
    }

    /**
     * 重新读取redis的ormConfigs数据
     * @return
     * @throws RedisCacheConfigException
     */
    @GetMapping("/refreshOrmConfigs")
    public Result<Boolean> refreshOrmConfigs() throws RedisCacheConfigException {
        // Returns the runner's own refresh result and, unlike getOrmConfigs, leaves the decrypt
        // local cache untouched.
        return new Result(ormConfigCacheRunner.refresh());
    }

    /**
     * 刷新后读取数据结果
     * @return
     * @throws Exception
     */
    @GetMapping("/getOrmConfigs")
    public Result<Object> getOrmConfigs() throws Exception {
        ormConfigCacheRunner.refresh();
        // Only an Optional is parsed; any other value is returned without touching the decrypt
        // local cache.
        Object object = ormConfigCacheRunner.getCacheValue();
        if(object != null && object instanceof Optional){
            Optional<Object> optionalObject = (Optional) object;
            if(!optionalObject.isPresent()){
                log.info("获取redis加解密配置json为空.");
                return new Result(object);
            }
            // Round-tripping through a JSON string converts whatever the Optional holds into typed
            // ResultMapConfiguration objects.
            JSONArray jsonArray = JSONUtil.parseArray(JSONUtil.toJsonStr(optionalObject.get()));
            List<ResultMapConfiguration> ormConfigs = JSONUtil.toList(jsonArray, ResultMapConfiguration.class);
            // An empty list leaves the decrypt local cache as it was.
            if(CollectionUtil.isNotEmpty(ormConfigs)){
                log.info("获取redis加解密配置json {} 个.", ormConfigs.size());
                decryptRuleLocalCacheRunner.refreshLocalCache(ormConfigs);
            }
        }
        // The caller receives the raw cached value, Optional or not, rather than the parsed list.
        return new Result(object);
    }

    /**
     * 加密
     * @param encryptValue
     * @return
     */
    @GetMapping("/encrypt")
    public Result<String> encrypt(@RequestParam("encryptValue") String encryptValue) {
        String encryptAfterValue = encryptRewriter.getEncryptedValueOrNull(encryptValue);
        // Input and output are logged together only at debug level, which keeps plaintext out of
        // normal logs.
        if (log.isDebugEnabled()) {
            log.debug("加密前数据: {}, 加密后数据: {}.", encryptValue, encryptAfterValue);
        }
        return new Result(encryptAfterValue);
    }

    /**
     * 解密
     * @param decryptValue
     * @return
     */
    @GetMapping("/decrypt")
    public Result<String> decrypt(@RequestParam("decryptValue") String decryptValue) {
        // Mirrors encrypt, using the decrypt rewriter's getDecryptValueOrNull.
        String decryptAfterValue = decryptRewriter.getDecryptValueOrNull(decryptValue);
        if (log.isDebugEnabled()) {
            log.debug("解密前数据: {}, 解密后数据: {}.", decryptValue, decryptAfterValue);
        }
        return new Result(decryptAfterValue);
    }
}
