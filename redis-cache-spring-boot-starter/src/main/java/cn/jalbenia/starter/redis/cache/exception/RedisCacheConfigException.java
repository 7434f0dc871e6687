/*
 * Checked exception carrying only a message, for Redis cache configuration errors.
 */
package cn.jalbenia.starter.redis.cache.exception;

/**
 * Redis缓存配置异常
 */
public class RedisCacheConfigException extends Exception {

    public RedisCacheConfigException(final String message) {
        super(message);
    }
}
