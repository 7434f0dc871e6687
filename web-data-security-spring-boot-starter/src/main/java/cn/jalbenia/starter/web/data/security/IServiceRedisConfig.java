/*
 * Shared default methods used by the config and version interfaces. They pick the Redis connection
 * for a service and build the keys under which that service's encryption configuration and its
 * version records are stored. assertService must run before any Redis read or write, because it
 * switches the connection factory's current Redis to the named service. Both key builders go
 * through appendPrefix, so a service gets either keys prefixed with its own name or the bare
 * shared keys, depending on its dynamic Redis settings.
 */
package cn.jalbenia.starter.web.data.security;

import cn.jalbenia.starter.redis.cache.connection.MultiRedisLettuceConnectionFactory;
import cn.jalbenia.starter.redis.cache.exception.RedisCacheConfigException;
import cn.jalbenia.starter.redis.cache.exception.RedisRelatedException;
import cn.jalbenia.starter.redis.cache.properties.MultiRedisProperties;
import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.extra.spring.SpringUtil;

/**
 * 功能描述: 加解密 服务的Redis库地址接口
 *
 */
public interface IServiceRedisConfig {
    /**
     * Base key for version records; getSecurityVersionKey may prefix it with the service name.
     */
    String ORM_CACHE_KEY_VERSION = "platform-mall:orm-cache-key:version";

    /**
     * 校验应用服务名称，并切换到该服务的redis
     * @param serviceName
     * @throws RedisRelatedException
     */
    default void assertService(String serviceName) throws RedisRelatedException, RedisCacheConfigException {
        // A null or empty name is rejected before any switch, so whichever Redis was current stays
        // selected.
        if (StrUtil.isEmpty(serviceName)) {
            throw new RedisCacheConfigException("请选择应用服务.");
        } else {
            SpringUtil.getBean(MultiRedisLettuceConnectionFactory.class).setCurrentRedis(serviceName);
        }
    }

    /**
     * 获取加解密配置的key
     * @param serviceName
     * @return
     */
    default String getSecurityConfigKey(String serviceName) {
        // Example: for service order, whose dynamic entry is not public-prefixed, the key becomes
        // order, a colon, then the base key; otherwise the base key is used alone.
        String prefix = appendPrefix(serviceName);
        if (StrUtil.isEmpty(prefix)) {
            return "platform-mall:orm-cache-key";
        } else {
            return new StringBuilder(prefix.trim()).append(":").append("platform-mall:orm-cache-key").toString();
        }
    }
    /**
     * 获取 加解密配置版本 key
     * @param serviceName
     * @return
     */
    default String getSecurityVersionKey(String serviceName) {
        String prefix = appendPrefix(serviceName);
        if (StrUtil.isEmpty(prefix)) {
            return ORM_CACHE_KEY_VERSION;
        } else {
            return new StringBuilder(prefix.trim()).append(":").append(ORM_CACHE_KEY_VERSION).toString();
        }
    }


    default String appendPrefix(String serviceName){
        MultiRedisProperties multiRedisProperties = SpringUtil.getBean(MultiRedisProperties.class);
        // No properties, no dynamic entries, a name without an entry, or a public-prefix entry all
        // yield an empty prefix, which means the shared keys.
        if(ObjectUtil.isNull(multiRedisProperties) || CollectionUtil.isEmpty(multiRedisProperties.getDynamic())){
            return "";
        }
        MultiRedisProperties.DynamicRedisProperties dynamicRedisProperties = multiRedisProperties.getDynamic().get(serviceName);
        if(ObjectUtil.isNull(dynamicRedisProperties) || dynamicRedisProperties.isPublicPrefix()) {
            return "";
        }
        return serviceName;
    }
}
