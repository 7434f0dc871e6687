package cn.jalbenia.starter.web.data.security;

import cn.jalbenia.starter.common.util.Page;
import cn.jalbenia.starter.mybatis.data.security.properties.ResultMapConfiguration;
import cn.jalbenia.starter.redis.cache.exception.RedisCacheConfigException;
import cn.jalbenia.starter.redis.cache.exception.RedisCacheConfigNotFoundException;
import cn.jalbenia.starter.redis.cache.exception.RedisRelatedException;
import cn.jalbenia.starter.web.data.security.entity.DataSecurityConfigBO;
import cn.jalbenia.starter.web.data.security.entity.DataSecurityConfigDTO;

import java.util.List;

/**
 * 功能描述: 加解密 配置内容
 *
 */
public interface IDataSecurityConfig extends IServiceRedisConfig {
    /**
     * 获取所有配置信息
     * @param serviceName
     * @return
     * @throws RedisRelatedException
     * @throws RedisCacheConfigException
     */
    List<ResultMapConfiguration> getAllConfigs(String serviceName) throws RedisRelatedException, RedisCacheConfigException;

    /**
     * 获取原表的加解密信息
     * @param current
     * @param size
     * @return
     * @throws RedisRelatedException
     * @throws RedisCacheConfigException
     */
    Page<DataSecurityConfigBO> getOriginConfigs(String serviceName, int current, int size, String tableName) throws RedisRelatedException, RedisCacheConfigException;

    /**
     * 检查 加解密配置信息
     * @param serviceName 应用服务名称
     * @param ormConfigs
     * @return
     * @throws RedisCacheConfigNotFoundException
     * @throws RedisCacheConfigException
     */
    boolean checkConfig(String serviceName, List<ResultMapConfiguration> ormConfigs) throws RedisCacheConfigNotFoundException, RedisCacheConfigException;
    /**
     * 新增 加解密配置
     * @param config
     * @return
     * @throws RedisRelatedException
     * @throws RedisCacheConfigException
     * @throws RedisCacheConfigNotFoundException
     */
    boolean save(DataSecurityConfigDTO config) throws RedisRelatedException, RedisCacheConfigException, RedisCacheConfigNotFoundException;

    /**
     * 修改 加解密配置信息
     * @param config
     * @return
     * @throws RedisRelatedException
     * @throws RedisCacheConfigException
     * @throws RedisCacheConfigNotFoundException
     */
    boolean update(DataSecurityConfigDTO config) throws RedisRelatedException, RedisCacheConfigException, RedisCacheConfigNotFoundException;

    /**
     * 删除 加解密配置
     * @param config
     * @return
     * @throws RedisRelatedException
     * @throws RedisCacheConfigException
     */
    boolean remove(DataSecurityConfigDTO config) throws RedisRelatedException, RedisCacheConfigException;

    /**
     * 加解密配置 版本回滚，根据指定的版本信息
     * @param userId
     * @param version
     * @return
     * @throws RedisCacheConfigException
     * @throws RedisRelatedException
     */
    boolean rollback(String userId, String serviceName, String version) throws RedisCacheConfigException, RedisRelatedException;

    List<String> getDynamicRedis();
}
