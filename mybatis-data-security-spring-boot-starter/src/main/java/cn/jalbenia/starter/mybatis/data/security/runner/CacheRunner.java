package cn.jalbenia.starter.mybatis.data.security.runner;

import com.google.common.cache.LoadingCache;

/**
 * 缓存加载器接口
 */
public interface CacheRunner {

    /**
     * 初始化缓存加载器
     */
    void initCache() throws Exception;

    /**
     * 获取缓存加载器实例
     * @return
     */
    LoadingCache<String, Object> getLoadingCache();
}
