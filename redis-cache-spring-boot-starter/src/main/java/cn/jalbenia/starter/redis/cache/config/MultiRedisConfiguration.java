/*
 * Builds one Lettuce connection factory per service entry under jalbenia.multi-redis.dynamic. It
 * wraps them in a MultiRedisLettuceConnectionFactory that routes by the service selected on the
 * current thread. It also exposes a template over that factory with the same serializers as
 * amosRedisTemplate.
 */
package cn.jalbenia.starter.redis.cache.config;

import cn.jalbenia.starter.redis.cache.connection.MultiRedisLettuceConnectionFactory;
import cn.jalbenia.starter.redis.cache.properties.MultiRedisProperties;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * 多服务Redis配置: 每个 jalbenia.multi-redis.dynamic 一个连接, 与 amosMultiRedisTemplate。
 * 连接工厂不参与按类型注入, spring.redis.* 的连接仍是应用默认的连接。
 */
@AutoConfigureAfter(RedisAutoConfiguration.class)
@EnableConfigurationProperties(MultiRedisProperties.class)
@Configuration
public class MultiRedisConfiguration {

    @Bean(autowireCandidate = false)
    public MultiRedisLettuceConnectionFactory multiRedisLettuceConnectionFactory(MultiRedisProperties multiRedisProperties) {
        // LinkedHashMap keeps services in configured order.
        Map<String, LettuceConnectionFactory> connectionFactoryMap = new LinkedHashMap<>();
        multiRedisProperties.getDynamic().forEach((serviceName, properties) -> {
            // Only standalone servers are supported; host, port, database and password come
            // straight from each entry.
            RedisStandaloneConfiguration configuration = new RedisStandaloneConfiguration(properties.getHost(), properties.getPort());
            configuration.setDatabase(properties.getDatabase());
            configuration.setPassword(properties.getPassword());
            // These inner factories are not beans themselves; the wrapper's afterPropertiesSet and
            // destroy start and stop them.
            connectionFactoryMap.put(serviceName, new LettuceConnectionFactory(configuration));
        });
        return new MultiRedisLettuceConnectionFactory(connectionFactoryMap);
    }

    /**
     * 与amosRedisTemplate相同的序列化方式
     */
    @Bean(name = "amosMultiRedisTemplate")
    public RedisTemplate<String, Object> amosMultiRedisTemplate(MultiRedisProperties multiRedisProperties) {
        // Inside a @Configuration class this call is intercepted by Spring and returns the
        // registered singleton, so no second set of connections is built.
        return RedisConfiguration.buildRedisTemplate(multiRedisLettuceConnectionFactory(multiRedisProperties));
    }
}
