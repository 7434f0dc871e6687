/*
 * Declares the data-security beans and the order they must be built in. A shared thread pool feeds
 * the two cache loaders, and the ORM config loader feeds OrmConfigCacheRunner. That runner and the
 * bound configuration build the encrypt and decrypt rules, each rule builds its rewriter, and the
 * rewriters go to the MyBatis interceptors. The loader, runner and provider beans back off when
 * the application already defines a bean of that type. A BouncyCastle provider is also registered
 * in the JVM-wide security provider list.
 */
package cn.jalbenia.starter.mybatis.data.security.config;

import cn.jalbenia.starter.mybatis.data.security.interceptor.ExecutorInterceptor;
import cn.jalbenia.starter.mybatis.data.security.interceptor.ParameterHandlerInterceptor;
import cn.jalbenia.starter.mybatis.data.security.interceptor.ResultSetHandlerInterceptor;
import cn.jalbenia.starter.mybatis.data.security.interceptor.StatementHandlerInterceptor;
import cn.jalbenia.starter.mybatis.data.security.loader.DecryptRuleCacheLoader;
import cn.jalbenia.starter.mybatis.data.security.loader.OrmConfigCacheLoader;
import cn.jalbenia.starter.mybatis.data.security.rewrite.DecryptPreParameterRewriter;
import cn.jalbenia.starter.mybatis.data.security.rewrite.EncryptPreParameterRewriter;
import cn.jalbenia.starter.mybatis.data.security.rule.MybatisDecryptRule;
import cn.jalbenia.starter.mybatis.data.security.rule.MybatisEncryptRule;
import cn.jalbenia.starter.mybatis.data.security.runner.DecryptRuleLocalCacheRunner;
import cn.jalbenia.starter.mybatis.data.security.runner.OrmConfigCacheRunner;
import cn.jalbenia.starter.redis.cache.properties.RedisProperties;

import java.security.Security;
import java.util.concurrent.ThreadPoolExecutor;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * MybatisDataSecurityConfigure
 * <p>
 * AmosThreadPoolTaskExecutor
 * ExecutorInterceptor
 * ParameterHandlerInterceptor
 * ResultSetHandlerInterceptor
 * StatementHandlerInterceptor
 * EncryptPreParameterRewriter
 * DecryptPreParameterRewriter
 * <p>
 * MybatisEncryptRule
 * MybatisDecryptRule
 * <p>
 * DecryptRuleCacheLoader
 * DecryptRuleLocalCacheRunner
 * OrmConfigCacheLoader
 * OrmConfigCacheRunner
 */
@ConditionalOnProperty(prefix = "jalbenia.data-security", name = "mybatisPlus.enabled", havingValue = "true")
@EnableConfigurationProperties({MybatisPlusDataSecurityConfig.class})
@Import(InitParameter.class)
@Configuration
public class MybatisDataSecurityConfigure {

    // None of these beans exist unless jalbenia.data-security.mybatisPlus.enabled is "true". Both
    // loaders look this pool up by this name, so renaming it breaks their qualifiers.
    @Bean(name = "amosThreadPoolTaskExecutor")
    public ThreadPoolTaskExecutor amosThreadPoolTaskExecutor() {
        // With 2 core threads, a 100-slot queue and a cap of 4, a third thread starts only once
        // 100 tasks are waiting; when 4 threads are busy and the queue is full, CallerRunsPolicy
        // runs the extra task on the submitting thread, so submissions slow down instead of being
        // dropped.
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        //核心线程数
        executor.setCorePoolSize(2);
        //最大线程数
        executor.setMaxPoolSize(4);
        //线程池所使用的缓冲队列
        executor.setQueueCapacity(100);
        //线程名称前缀
        executor.setThreadNamePrefix("amos-starter-async-");
        // rejection-policy：当pool已经达到max size的时候，如何处理新任务
        // CALLER_RUNS：不在新线程中执行任务，而是有调用者所在的线程来执行
        executor.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
        //初始化
        executor.initialize();
        return executor;
    }

    @Bean
    @ConditionalOnMissingBean(DecryptRuleCacheLoader.class)
    public DecryptRuleCacheLoader decryptRuleCacheLoader(@Autowired @Qualifier("amosThreadPoolTaskExecutor") ThreadPoolTaskExecutor amosThreadPoolTaskExecutor,
                                                         OrmConfigCacheRunner ormConfigCacheRunner, MybatisDecryptRule mybatisDecryptRule) {
        // Needs the decrypt rule and OrmConfigCacheRunner already built, so Spring creates those
        // beans before this loader.
        return new DecryptRuleCacheLoader(amosThreadPoolTaskExecutor, ormConfigCacheRunner, mybatisDecryptRule);
    }

    @Bean
    @ConditionalOnMissingBean(DecryptRuleLocalCacheRunner.class)
    public DecryptRuleLocalCacheRunner decryptRuleLocalCacheRunner(MybatisPlusDataSecurityConfig mybatisConfig,
                                                                   MybatisDecryptRule mybatisDecryptRule,
                                                                   DecryptRuleCacheLoader decryptRuleCacheLoader,
                                                                   OrmConfigCacheRunner ormConfigCacheRunner) {
        // Receives the singleton DecryptRuleCacheLoader and OrmConfigCacheRunner, the same
        // instances the other beans here are given.
        return new DecryptRuleLocalCacheRunner(mybatisConfig, mybatisDecryptRule, decryptRuleCacheLoader, ormConfigCacheRunner);
    }

    @Bean
    @ConditionalOnMissingBean(OrmConfigCacheLoader.class)
    public OrmConfigCacheLoader ormConfigCacheLoader(@Autowired(required = false) @Qualifier("amosRedisTemplate") RedisTemplate amosRedisTemplate,
                                                     @Autowired @Qualifier("amosThreadPoolTaskExecutor") ThreadPoolTaskExecutor amosThreadPoolTaskExecutor) {
        // When no bean named amosRedisTemplate exists, the optional injection passes null here
        // instead of failing startup; the pool qualifier, by contrast, is required.
        return new OrmConfigCacheLoader(amosRedisTemplate, amosThreadPoolTaskExecutor);
    }

    @Bean
    @ConditionalOnMissingBean(OrmConfigCacheRunner.class)
    public OrmConfigCacheRunner ormConfigCacheRunner(RedisProperties redisProperties, MybatisPlusDataSecurityConfig mybatisConfig,
                                                     OrmConfigCacheLoader ormConfigCacheLoader) {
        // RedisProperties is not defined in this class, so it has to come from elsewhere in the
        // context; without it this bean, and every bean depending on it, cannot be created.
        return new OrmConfigCacheRunner(redisProperties, mybatisConfig, ormConfigCacheLoader);
    }

    @Bean
    @ConditionalOnMissingBean(BouncyCastleProvider.class)
    public BouncyCastleProvider addBouncyCastleProvider() {
        final BouncyCastleProvider bouncyCastleProvider = new BouncyCastleProvider();
        // addProvider appends at the lowest priority and leaves the list unchanged if a provider
        // with the same name is already present; when the application supplies its own
        // BouncyCastleProvider bean, this method is skipped and nothing is registered here.
        Security.addProvider(bouncyCastleProvider);
        return bouncyCastleProvider;
    }

    @Bean
    @ConditionalOnClass({MybatisPlusDataSecurityConfig.class, OrmConfigCacheRunner.class})
    public MybatisEncryptRule mybatisEncryptRule(final MybatisPlusDataSecurityConfig mybatisConfig, OrmConfigCacheRunner remoteCache) throws Exception {
        // Any exception from the rule's constructor propagates out of this factory method, fails
        // bean creation and stops the context from starting.
        return new MybatisEncryptRule(mybatisConfig, remoteCache);
    }

    @Bean
    @ConditionalOnClass({MybatisPlusDataSecurityConfig.class, OrmConfigCacheRunner.class})
    public MybatisDecryptRule mybatisDecryptRule(final MybatisPlusDataSecurityConfig mybatisConfig, OrmConfigCacheRunner remoteCache) throws Exception {
        return new MybatisDecryptRule(mybatisConfig, remoteCache);
    }

    @Bean
    @ConditionalOnClass(MybatisEncryptRule.class)
    public EncryptPreParameterRewriter encryptPreParameterRewriter(BouncyCastleProvider bouncyCastleProvider, MybatisEncryptRule mybatisEncryptRule) throws Exception {
        // The provider parameter is not used in the body; asking for it makes Spring create the
        // provider bean, and so register it with Security, before this rewriter exists.
        return new EncryptPreParameterRewriter(mybatisEncryptRule);
    }

    @Bean
    @ConditionalOnClass(MybatisDecryptRule.class)
    public DecryptPreParameterRewriter decryptPreParameterRewriter(BouncyCastleProvider bouncyCastleProvider, MybatisDecryptRule mybatisDecryptRule) throws Exception {
        // As with the encrypt rewriter, the provider is requested only so that it is registered
        // first.
        return new DecryptPreParameterRewriter(mybatisDecryptRule);
    }

    @Bean
    @ConditionalOnClass(EncryptPreParameterRewriter.class)
    ParameterHandlerInterceptor parameterHandlerInterceptor(EncryptPreParameterRewriter encryptRewriter) {
        // The rewriter argument is not passed on; it only forces the encrypt rewriter to be built
        // before this interceptor.
        return new ParameterHandlerInterceptor();
    }

    @Bean
    @ConditionalOnClass(EncryptPreParameterRewriter.class)
    StatementHandlerInterceptor statementHandlerInterceptor(EncryptPreParameterRewriter encryptRewriter) {
        // Unlike the parameter interceptor, this one holds the encrypt rewriter itself.
        return new StatementHandlerInterceptor(encryptRewriter);
    }

    @Bean
    @ConditionalOnClass({EncryptPreParameterRewriter.class, DecryptPreParameterRewriter.class})
    ExecutorInterceptor executorInterceptor(EncryptPreParameterRewriter encryptRewriter, DecryptPreParameterRewriter decryptRewriter) {
        // Both rewriters are requested only so they exist first; the interceptor is built without
        // them.
        return new ExecutorInterceptor();
    }

    @Bean
    @ConditionalOnClass({EncryptPreParameterRewriter.class, DecryptPreParameterRewriter.class})
    ResultSetHandlerInterceptor resultSetHandlerInterceptor(DecryptPreParameterRewriter decryptRewriter) {
        // Takes only the decrypt rewriter, the counterpart of the statement interceptor taking the
        // encrypt one.
        return new ResultSetHandlerInterceptor(decryptRewriter);
    }
}
