package cn.jalbenia.starter.mybatis.data.security.runner;

import cn.jalbenia.starter.mybatis.data.security.properties.ResultMapConfiguration;

import java.util.List;

/**
 * guava缓存接口
 */
public interface LocalCacheRunner extends CacheRunner{

    /**
     * 刷新guava缓存
     * @param ormConfigs redis加解密配置
     * @return
     */
    public boolean refreshLocalCache(List<ResultMapConfiguration> ormConfigs) throws Exception;
}
