/*
 * Routes every Redis connection request to one of several Lettuce factories keyed by service name.
 * A thread picks its service with setCurrentRedis, kept in a ThreadLocal, and each later
 * connection method on that thread delegates to that factory. The selection stays on the thread
 * until it is set again, so pooled threads carry it over. Lifecycle calls pass through to every
 * inner factory.
 */
package cn.jalbenia.starter.redis.cache.connection;

import cn.jalbenia.starter.redis.cache.exception.RedisRelatedException;

import java.util.Map;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.dao.DataAccessException;
import org.springframework.data.redis.connection.RedisClusterConnection;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.connection.RedisSentinelConnection;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;

/**
 * 每个服务一个Lettuce连接, 当前线程使用setCurrentRedis选中的那一个
 */
public class MultiRedisLettuceConnectionFactory implements RedisConnectionFactory, InitializingBean, DisposableBean {

    private final Map<String, LettuceConnectionFactory> connectionFactoryMap;

    /**
     * Per-thread service name; unset until setCurrentRedis runs on this thread.
     */
    private final ThreadLocal<String> currentRedis = new ThreadLocal<>();

    public MultiRedisLettuceConnectionFactory(Map<String, LettuceConnectionFactory> connectionFactoryMap) {
        this.connectionFactoryMap = connectionFactoryMap;
    }

    /**
     * 选择当前线程使用的服务Redis
     *
     * @param serviceName 服务名
     * @throws RedisRelatedException 服务没有配置Redis
     */
    public void setCurrentRedis(String serviceName) throws RedisRelatedException {
        // Checking here means current() can only fail for a thread that never made a selection.
        if (!connectionFactoryMap.containsKey(serviceName)) {
            throw new RedisRelatedException("服务未配置redis: " + serviceName);
        }
        currentRedis.set(serviceName);
    }

    private LettuceConnectionFactory current() {
        // With no selection the lookup key is null, which a LinkedHashMap answers with null,
        // leading to the exception below.
        LettuceConnectionFactory connectionFactory = connectionFactoryMap.get(currentRedis.get());
        if (connectionFactory == null) {
            throw new IllegalStateException("当前线程未选择服务redis.");
        }
        return connectionFactory;
    }

    @Override
    public void afterPropertiesSet() {
        // Starts every inner factory; connections cannot be obtained before this runs.
        connectionFactoryMap.values().forEach(LettuceConnectionFactory::afterPropertiesSet);
    }

    @Override
    public void destroy() {
        connectionFactoryMap.values().forEach(LettuceConnectionFactory::destroy);
    }

    @Override
    public RedisConnection getConnection() {
        return current().getConnection();
    }

    @Override
    public RedisClusterConnection getClusterConnection() {
        return current().getClusterConnection();
    }

    @Override
    public boolean getConvertPipelineAndTxResults() {
        return current().getConvertPipelineAndTxResults();
    }

    @Override
    public RedisSentinelConnection getSentinelConnection() {
        return current().getSentinelConnection();
    }

    @Override
    public DataAccessException translateExceptionIfPossible(RuntimeException ex) {
        return current().translateExceptionIfPossible(ex);
    }
}
