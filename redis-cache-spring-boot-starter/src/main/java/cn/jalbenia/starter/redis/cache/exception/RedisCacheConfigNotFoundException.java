/*
 * Checked exception carrying only a message, for a missing Redis cache configuration.
 */
package cn.jalbenia.starter.redis.cache.exception;

/**
 * Redis缓存配置不存在异常
 */
public class RedisCacheConfigNotFoundException extends Exception {

    public RedisCacheConfigNotFoundException(final String message) {
        super(message);
    }
}
