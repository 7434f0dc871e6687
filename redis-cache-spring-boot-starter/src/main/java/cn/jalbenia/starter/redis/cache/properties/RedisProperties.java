package cn.jalbenia.starter.redis.cache.properties;

import cn.jalbenia.starter.common.constant.Constant;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Redis缓存配置, 绑定 jalbenia.redis
 */
@Data
@ConfigurationProperties(prefix = Constant.AMOS_SUN_REDIS)
public class RedisProperties {

    /**
     * 缓存key的前缀, 为空时不加前缀
     */
    private String prefix;
}
