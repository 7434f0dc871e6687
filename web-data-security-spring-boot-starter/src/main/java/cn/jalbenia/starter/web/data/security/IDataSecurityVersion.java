package cn.jalbenia.starter.web.data.security;

import cn.jalbenia.starter.common.util.Page;
import cn.jalbenia.starter.mybatis.data.security.properties.ResultMapConfiguration;
import cn.jalbenia.starter.redis.cache.exception.RedisCacheConfigException;
import cn.jalbenia.starter.redis.cache.exception.RedisRelatedException;
import cn.jalbenia.starter.web.data.security.entity.DataSecurityVersionBO;

import java.util.List;

/**
 * 功能描述: 版本更新记录
 *
 */
public interface IDataSecurityVersion extends IServiceRedisConfig {
    /**
     * 查询应用服务的 加解密 版本列表信息
     * @param serviceName
     * @return
     * @throws RedisRelatedException
     * @throws RedisCacheConfigException
     */
    List<DataSecurityVersionBO> getAllRecords(String serviceName) throws RedisRelatedException, RedisCacheConfigException;
    /**
     * 根据版本信息分页查询 加解密 版本列表信息
     * @param version
     * @param current
     * @param size
     * @return
     * @throws RedisRelatedException
     * @throws RedisCacheConfigException
     */
    Page getRecords(String serviceName, int current, int size, String version) throws RedisRelatedException, RedisCacheConfigException;

    /**
     * 新增 加解密版本递增记录
     * @param userId
     * @param ormConfigs
     * @return
     * @throws RedisRelatedException
     * @throws RedisCacheConfigException
     */
    boolean addRecords(String userId, String serviceName, List<ResultMapConfiguration> ormConfigs) throws RedisRelatedException, RedisCacheConfigException;

    /**
     * 根据serviceName、version信息，获取 加解密配置信息
     * @param version
     * @return
     * @throws RedisCacheConfigException
     * @throws RedisRelatedException
     */
    DataSecurityVersionBO get(String serviceName, String version) throws RedisCacheConfigException, RedisRelatedException;

    /**
     * 指定版本是否是最新的版本
     * @param version
     * @return
     * @throws RedisCacheConfigException
     * @throws RedisRelatedException
     */
    boolean isLastVersion(String serviceName, String version) throws RedisCacheConfigException, RedisRelatedException;
}
