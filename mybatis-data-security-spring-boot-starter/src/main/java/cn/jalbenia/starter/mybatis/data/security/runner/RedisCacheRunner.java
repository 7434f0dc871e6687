package cn.jalbenia.starter.mybatis.data.security.runner;

import cn.jalbenia.starter.redis.cache.exception.RedisCacheConfigException;

import java.util.concurrent.ExecutionException;

/**
 * Redis缓存加载器接口
 */
public interface RedisCacheRunner extends CacheRunner{

    /**
     * 获取缓存的Key值.
     * @return  key值
     * @throws RedisCacheConfigException
     */
    public String getCacheKey() throws RedisCacheConfigException;

    /**
     * 获取缓存中的value
     * @return
     * @throws RedisCacheConfigException
     */
    public Object getCacheValue() throws ExecutionException, RedisCacheConfigException;

    /**
     * 刷新缓存
     * @return
     * @throws RedisCacheConfigException
     */
    public boolean refresh() throws RedisCacheConfigException;

}
