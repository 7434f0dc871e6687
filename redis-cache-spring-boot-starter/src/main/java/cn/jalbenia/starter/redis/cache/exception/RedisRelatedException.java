/*
 * Checked exception; setCurrentRedis throws it for a service without Redis.
 */
package cn.jalbenia.starter.redis.cache.exception;

/**
 * Redis相关异常
 */
public class RedisRelatedException extends Exception {

    public RedisRelatedException(final String message) {
        super(message);
    }
}
