/*
 * REST endpoints under /security/config for managing per-table encryption settings. Each call is
 * handed to the IDataSecurityConfig bean, and its return value (a list, page or boolean) is
 * wrapped in a Result. The listing endpoint reads paging and filters from request parameters,
 * while save, update, remove and rollback read a JSON body. The controller is registered only when
 * an IDataSecurityConfig bean exists.
 */
package cn.jalbenia.starter.web.data.security.controller;

import cn.jalbenia.starter.common.enums.DesensitizedType;
import cn.jalbenia.starter.common.util.Page;
import cn.jalbenia.starter.redis.cache.exception.RedisCacheConfigException;
import cn.jalbenia.starter.redis.cache.exception.RedisRelatedException;
import cn.jalbenia.starter.web.data.security.IDataSecurityConfig;
import cn.jalbenia.starter.web.data.security.entity.DataSecurityConfigDTO;
import cn.jalbenia.starter.web.data.security.entity.Query;
import cn.jalbenia.starter.web.data.security.entity.Result;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 功能描述: 加解密配置 Controller
 *
 */
@RestController
@RequestMapping("/security/config")
@ConditionalOnBean(IDataSecurityConfig.class)
public class DataSecurityConfigController {

    /**
     * Set once through the constructor; every configuration endpoint except the enum listing
     * delegates to it.
     */
    public final IDataSecurityConfig dataSecurityConfig;

    @GetMapping("/dynamic/redis")
    public Result<List<String>> getDynamicRedis() {
        return new Result(dataSecurityConfig.getDynamicRedis());
    }

    @GetMapping("/dynamic/desensitizedType")
    public Result<List<DesensitizedType>> getDesensitizedType() {
        // getEnumConstants returns every DesensitizedType constant in declaration order, so the
        // client receives the full set.
        return new Result(Arrays.stream(DesensitizedType.class.getEnumConstants()).collect(Collectors.toList()));
    }

    /**
     * 获取所有数据库表 要做加解密的字段配置信息
     * @param param 分页参数
     * @return
     * @throws Exception
     */
    @GetMapping("/page")
    public Result<Page> getConfigs(DataSecurityConfigDTO param) throws Exception {
        // Parameters bind from the query string. current and size must be present, because
        // intValue on a missing value throws before the lookup. Example: current=2, size=10,
        // tableName=user passes 2, 10 and user through unchanged.
        return new Result(dataSecurityConfig.getOriginConfigs(param.getServiceName(),
                param.getCurrent().intValue(), param.getSize().intValue(), param.getTableName()));
    }

    /**
     * 新增 加解密配置
     * @param param
     * @return
     * @throws Exception
     */
    @PostMapping("/save")
    public Result<Boolean> save(@RequestBody DataSecurityConfigDTO param) throws Exception {
        // The whole DTO goes to the config bean; its boolean is reported as is, and its declared
        // exceptions propagate out of the handler.
        return new Result(dataSecurityConfig.save(param));
    }

    /**
     * 修改 加解密配置
     * @param param
     * @return
     * @throws Exception
     */
    @PostMapping("/update")
    public Result<Boolean> update(@RequestBody DataSecurityConfigDTO param) throws Exception {
        return new Result(dataSecurityConfig.update(param));
    }

    /**
     * 删除 加解密配置
     * @param param
     * @return
     * @throws Exception
     */
    @PostMapping("/remove")
    public Result<Boolean> remove(@RequestBody DataSecurityConfigDTO param) throws Exception {
        return new Result(dataSecurityConfig.remove(param));
    }

    /**
     * 加解密配置 回滚到指定版本
     * @param query
     * @return Result
     */
    @PostMapping("/rollback")
    public Result<Boolean> rollback(@RequestBody Query query) throws RedisCacheConfigException, RedisRelatedException {
        // Rollback is keyed by service name and version, with the user id forwarded alongside.
        return new Result(dataSecurityConfig.rollback(query.getUserId(), query.getServiceName(), query.getVersion()));
    }

    /**
     * Constructor injection lets the dependency stay final.
     */
    public DataSecurityConfigController(IDataSecurityConfig dataSecurityConfig) {

        this.dataSecurityConfig = dataSecurityConfig;
    }
}
