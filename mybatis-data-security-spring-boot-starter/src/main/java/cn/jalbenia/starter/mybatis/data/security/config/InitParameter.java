/*
 * After the Spring application has started, calls initCache on each CacheRunner bean, one after
 * another in the injected list's order.
 */
package cn.jalbenia.starter.mybatis.data.security.config;

import cn.jalbenia.starter.mybatis.data.security.runner.CacheRunner;
import cn.hutool.core.collection.CollectionUtil;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Component;

/**
 * <B>InitParameter</B>
 * <p>
 * 初始化参数
 */
@Component
public class InitParameter implements ApplicationRunner {

    @Autowired(required = false)
    private List<CacheRunner> cacheRunnerList;

    @Override
    public void run(ApplicationArguments args) throws Exception {
        // The list is null when no CacheRunner bean exists, because injection is optional;
        // isNotEmpty treats null and empty alike.
        if (CollectionUtil.isNotEmpty(this.cacheRunnerList)) {
            // 初始化缓存
            for (CacheRunner cacheRunner : this.cacheRunnerList) {
                cacheRunner.initCache();
            }
        }
    }
}
