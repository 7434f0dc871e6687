/*
 * Defines amosRedisTemplate on the application's default connection factory. The static builder is
 * shared with MultiRedisConfiguration so both templates write keys as UTF-8 strings and values as
 * JSON.
 */
package cn.jalbenia.starter.redis.cache.config;

import cn.jalbenia.starter.redis.cache.properties.RedisProperties;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.Jackson2JsonRedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;

/**
 * Redis缓存配置: RedisProperties 与 amosRedisTemplate(基于 spring.redis.* 的连接)
 */
@EnableConfigurationProperties(RedisProperties.class)
@Configuration
public class RedisConfiguration {

    /**
     * key为字符串, value为JSON
     */
    @Bean(name = "amosRedisTemplate")
    public RedisTemplate<String, Object> amosRedisTemplate(RedisConnectionFactory redisConnectionFactory) {
        return buildRedisTemplate(redisConnectionFactory);
    }

    /**
     * 构建key为字符串、value为JSON的RedisTemplate
     */
    public static RedisTemplate<String, Object> buildRedisTemplate(RedisConnectionFactory redisConnectionFactory) {
        RedisTemplate<String, Object> redisTemplate = new RedisTemplate<>();
        redisTemplate.setConnectionFactory(redisConnectionFactory);
        // Typed to Object, so values are read back as plain JSON types such as maps, lists and
        // strings, not as their original classes.
        Jackson2JsonRedisSerializer<Object> jsonRedisSerializer = new Jackson2JsonRedisSerializer<>(Object.class);
        redisTemplate.setKeySerializer(StringRedisSerializer.UTF_8);
        redisTemplate.setHashKeySerializer(StringRedisSerializer.UTF_8);
        redisTemplate.setValueSerializer(jsonRedisSerializer);
        redisTemplate.setHashValueSerializer(jsonRedisSerializer);
        // As a @Bean result the container calls afterPropertiesSet on this template; a template
        // built here outside the container needs that call before use.
        return redisTemplate;
    }
}
