/*
 * Binds a map from service name to connection settings; LinkedHashMap keeps the configured order,
 * which MultiRedisConfiguration preserves when it builds one factory per entry.
 */
package cn.jalbenia.starter.redis.cache.properties;

import cn.jalbenia.starter.common.constant.Constant;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 多个服务的Redis配置, 绑定 jalbenia.multi-redis
 */
@Data
@ConfigurationProperties(prefix = Constant.AMOS_SUN_MULTI_REDIS)
public class MultiRedisProperties {

    /**
     * 服务名 -> 该服务的Redis
     */
    private Map<String, DynamicRedisProperties> dynamic = new LinkedHashMap<>();

    /**
     * Unset fields default to localhost, port 6379, database 0 and no password.
     */
    @Data
    public static class DynamicRedisProperties {

        private String host = "localhost";

        private int port = 6379;

        private int database;

        private String password;

        /**
         * 为true时该服务的key不加服务名前缀
         */
        private boolean publicPrefix;
    }
}
