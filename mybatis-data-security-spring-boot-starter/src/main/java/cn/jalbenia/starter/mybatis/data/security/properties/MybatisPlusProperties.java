/*
 * Settings for the MyBatis-Plus data security starter. On top of the shared
 * DataSecurityProperties, they say where the rules come from, hold the rules themselves when those
 * come from configuration, and size the local rule cache.
 */
package cn.jalbenia.starter.mybatis.data.security.properties;

import cn.jalbenia.starter.common.properties.DataSecurityProperties;
import cn.jalbenia.starter.mybatis.data.security.enums.ConfigTypeEnum;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * @Description MybatisPlus的数据安全配置类, 绑定 jalbenia.data-security.mybatisPlus
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class MybatisPlusProperties extends DataSecurityProperties {

    /**
     * 加解密规则的来源: yml 或 redis
     */
    private ConfigTypeEnum configType;

    /**
     * configType为yml时的加解密规则
     */
    private List<ResultMapConfiguration> ormConfigs;

    /**
     * 规则的本地缓存配置
     */
    private Cache cache = new Cache();

    /**
     * Because the field is initialised, these defaults of 1000 entries and 60 seconds apply
     * whenever no cache settings are given.
     */
    @Data
    public static class Cache {

        /**
         * 缓存的最大条数
         */
        private long maximumSize = 1000;

        /**
         * 写入后多少秒刷新
         */
        private long duration = 60;
    }
}
