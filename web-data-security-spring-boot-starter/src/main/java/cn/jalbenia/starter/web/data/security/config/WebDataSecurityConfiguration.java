/*
 * Auto-configuration for the web layer of data encryption. It is ordered after the MyBatis
 * data-security and multi-Redis configurations, so their beans exist when its conditions are
 * checked, and it imports the three REST controllers. Two nested groups declare singleton
 * handlers: one for encrypting and decrypting values, and one for the Redis-backed configuration
 * and version records. Each group is gated on the beans it needs.
 */
package cn.jalbenia.starter.web.data.security.config;

import cn.jalbenia.starter.mybatis.data.security.config.MybatisDataSecurityConfigure;
import cn.jalbenia.starter.mybatis.data.security.rewrite.DecryptPreParameterRewriter;
import cn.jalbenia.starter.mybatis.data.security.rewrite.EncryptPreParameterRewriter;
import cn.jalbenia.starter.mybatis.data.security.rule.MybatisDecryptRule;
import cn.jalbenia.starter.mybatis.data.security.rule.MybatisEncryptRule;
import cn.jalbenia.starter.redis.cache.config.MultiRedisConfiguration;
import cn.jalbenia.starter.redis.cache.properties.MultiRedisProperties;
import cn.jalbenia.starter.web.data.security.IDataSecurityVersion;
import cn.jalbenia.starter.web.data.security.controller.DataSecurityConfigController;
import cn.jalbenia.starter.web.data.security.controller.DataSecurityController;
import cn.jalbenia.starter.web.data.security.controller.DataSecurityVersionController;
import cn.jalbenia.starter.web.data.security.handler.DataSecurityConfigHandler;
import cn.jalbenia.starter.web.data.security.handler.DataSecurityVersionHandler;
import cn.jalbenia.starter.web.data.security.handler.EncryptDecryptDataHandler;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Scope;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * 功能描述: Web模块 SpringBoot 配置文件
 *
 */
@Configuration(proxyBeanMethods = false)
@AutoConfigureAfter({MybatisDataSecurityConfigure.class, MultiRedisConfiguration.class})
@Import({DataSecurityController.class, DataSecurityConfigController.class, DataSecurityVersionController.class})
public class WebDataSecurityConfiguration {

    // Declared only when both the encrypt and the decrypt parameter rewriters are beans.
    @ConditionalOnBean({EncryptPreParameterRewriter.class, DecryptPreParameterRewriter.class})
    public class WebEncryptDecryptManager {
        @Bean
        @Scope("singleton")
        public EncryptDecryptDataHandler encryptDecryptDataHandler(MybatisDecryptRule mybatisDecryptRule,
                                                                   MybatisEncryptRule mybatisEncryptRule) {
            // The handler takes the decrypt rule first and the encrypt rule second, matching its
            // constructor order.
            return new EncryptDecryptDataHandler(mybatisDecryptRule, mybatisEncryptRule);
        }
    }

    // Gated on the multi-Redis configuration being a bean; both handlers below are built on its
    // template.
    @ConditionalOnBean(MultiRedisConfiguration.class)
    public class WebConfigManager {
        /**
         * The template is resolved by the qualifier amosMultiRedisTemplate and is optional, so the
         * handler is constructed with null when no such bean exists.
         */
        @Bean
        @Scope("singleton")
        public DataSecurityConfigHandler dataSecurityConfigHandler(
                @Qualifier("amosMultiRedisTemplate") @Autowired(required = false) RedisTemplate amosMultiRedisTemplate,
                IDataSecurityVersion dataSecurityVersion, MultiRedisProperties multiRedisProperties) {
            // The version dependency is whatever IDataSecurityVersion bean the context provides;
            // the Redis properties are passed on as well.
            return new DataSecurityConfigHandler(amosMultiRedisTemplate, dataSecurityVersion, multiRedisProperties);
        }

        @Bean
        @Scope("singleton")
        public DataSecurityVersionHandler dataSecurityVersionHandler(
                @Qualifier("amosMultiRedisTemplate") @Autowired(required = false) RedisTemplate amosMultiRedisTemplate) {
            // Takes only the optional multi-Redis template, which is null when the qualified bean
            // is absent.
            return new DataSecurityVersionHandler(amosMultiRedisTemplate);
        }
    }
}
