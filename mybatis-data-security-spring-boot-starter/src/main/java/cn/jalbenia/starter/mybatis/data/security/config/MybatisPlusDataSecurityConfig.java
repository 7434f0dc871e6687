package cn.jalbenia.starter.mybatis.data.security.config;

import cn.jalbenia.starter.mybatis.data.security.properties.MybatisPlusProperties;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * MybatisPlusDataSecurityConfiguration
 */
@ConditionalOnProperty(prefix = "jalbenia.data-security", name = "mybatisPlus.enabled", havingValue = "true")
@ConfigurationProperties(prefix = "jalbenia.data-security")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MybatisPlusDataSecurityConfig {
    /**
     * Bound from jalbenia.data-security.mybatisPlus.*; its enabled key also gates this class and
     * the whole configuration.
     */
    private MybatisPlusProperties mybatisPlus;
}
