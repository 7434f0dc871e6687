/*
 * Keeps each service's history of configuration lists in a Redis hash, with one field per version
 * whose value is the full record. addRecords writes entries. getAllRecords reads every value and
 * sorts them newest first by createTime, and getRecords, get and isLastVersion are built on that
 * sorted list. Each of these reloads the whole hash on every call, and isLastVersion does so twice
 * through assertVersion.
 */
package cn.jalbenia.starter.web.data.security.handler;

import cn.jalbenia.starter.common.util.Page;
import cn.jalbenia.starter.mybatis.data.security.properties.ResultMapConfiguration;
import cn.jalbenia.starter.redis.cache.exception.RedisCacheConfigException;
import cn.jalbenia.starter.redis.cache.exception.RedisRelatedException;
import cn.jalbenia.starter.web.data.security.IDataSecurityVersion;
import cn.jalbenia.starter.web.data.security.entity.DataSecurityVersionBO;
import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.digest.MD5;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * <p>
 *  版本处理业务类，包含redis更新等操作
 *  </p>
 *
 */
@Slf4j
@Data
public class DataSecurityVersionHandler implements IDataSecurityVersion {

    /**
     * Template used for every hash read and write of the version history; injected with required
     * set to false.
     */
    public final RedisTemplate amosMultiRedisTemplate;

    public DataSecurityVersionHandler(@Autowired(required = false) @Qualifier("amosMultiRedisTemplate") RedisTemplate amosMultiRedisTemplate) {
        this.amosMultiRedisTemplate = amosMultiRedisTemplate;
    }

    /**
     * Redis中获取加解密配置历史列表
     * @param serviceName 微服务应用名
     * @exception RedisCacheConfigException 配置非法
     * @exception RedisRelatedException redis相关
     * @return List<DataSecurityVersionBO></>
     */
    @Override
    public List<DataSecurityVersionBO> getAllRecords(String serviceName) throws RedisRelatedException,
            RedisCacheConfigException {

        assertService(serviceName);

        // values returns every entry in the service's hash in an order Redis chooses, which is why
        // the list is sorted below.
        List redisResult = amosMultiRedisTemplate.opsForHash().values(getSecurityVersionKey(serviceName));

        // Serialising and parsing again turns whatever the hash value serializer returned into
        // DataSecurityVersionBO objects.
        JSONArray jsonArray = JSONUtil.parseArray(JSONUtil.toJsonStr(redisResult));
        List<DataSecurityVersionBO> securityVersionRecords = JSONUtil.toList(jsonArray, DataSecurityVersionBO.class);

        if (CollectionUtil.isEmpty(securityVersionRecords)) {
            return new ArrayList<>(0);
        }

        //根据创建时间倒序排序
        Collections.sort(securityVersionRecords, new Comparator<DataSecurityVersionBO>() {
            @Override
            public int compare(DataSecurityVersionBO o1, DataSecurityVersionBO o2) {
                // Arguments are swapped so the newest createTime comes first; Collections.sort is
                // stable, so records with equal times keep the order values returned.
                return o2.getCreateTime().compareTo(o1.getCreateTime());
            }
        });
        return securityVersionRecords;
    }

    /**
     * 获取加解密配置历史分页列表
     * @param serviceName 微服务应用名
     * @param current 页码
     * @param size 条数
     * @param version 版本Md5
     * @exception RedisCacheConfigException 配置非法
     * @exception RedisRelatedException redis相关
     * @return Page
     */
    @Override
    public Page getRecords(String serviceName, int current, int size, String version) throws RedisRelatedException,
            RedisCacheConfigException {

        assertService(serviceName);

        List<DataSecurityVersionBO> securityVersionRecords = getAllRecords(serviceName);
        Page page = new Page();
        page.setCurrent(current);
        page.setSize(size);
        if (CollectionUtil.isEmpty(securityVersionRecords)) {
            return page;
        }

        // Substring match on the trimmed version, so the first few characters of an MD5 hex string
        // are enough to find a record; a blank filter keeps everything.
        if (StrUtil.isNotEmpty(version) && StrUtil.isNotEmpty(version.trim()) && CollectionUtil.isNotEmpty(securityVersionRecords)) {
            //依据版本号过滤加解密配置历史记录
            securityVersionRecords = securityVersionRecords.stream().filter(versionBO ->
                    versionBO.getVersion().contains(version.trim())
            ).collect(Collectors.toList());
        }

        if (CollectionUtil.isEmpty(securityVersionRecords)) {
            return page;
        }
        page.computeRecords(securityVersionRecords);

        return page;
    }

    /**
     * 添加加解密配置历史列表记录
     * @param userId 用户ID
     * @param serviceName 微服务应用名
     * @param newsList 加解密配置记录project
     * @exception RedisCacheConfigException 配置非法
     * @exception RedisRelatedException redis相关
     * @return true or false
     */
    @Override
    public boolean addRecords(String userId, String serviceName, List<ResultMapConfiguration> newsList) throws
            RedisRelatedException, RedisCacheConfigException {

        assertService(serviceName);

        String newsJson = JSONUtil.toJsonStr(newsList);
        //版本号为新加解密配置与用户ID的 Md5值
        String newsJsonMd5 = MD5.create().digestHex(new StringBuilder(newsJson).append(userId).toString());

        DataSecurityVersionBO dataSecurityVersionBO = DataSecurityVersionBO
                .builder()
                .serviceName(serviceName)
                .version(newsJsonMd5)
                .versionValue(newsJson)
                .createTime(DateUtil.date())
                .userId(userId)
                .build();

        //按照serviceName存入到hashmap中
        amosMultiRedisTemplate.opsForHash().put(getSecurityVersionKey(serviceName), newsJsonMd5, dataSecurityVersionBO);

        return true;
    }

    /**
     * 通过Version获取加解密配置历史列表记录
     * @param version 版本Md5
     * @param serviceName 微服务应用名
     * @exception RedisCacheConfigException 配置非法
     * @exception RedisRelatedException redis相关
     * @return DataSecurityVersionBO
     */
    @Override
    public DataSecurityVersionBO get(String serviceName, String version) throws RedisCacheConfigException,
            RedisRelatedException {

        List<DataSecurityVersionBO> securityVersionRecords = getAllRecords(serviceName);

        // toMap throws on duplicate keys; records written by addRecords use their version as the
        // hash field, so those versions are distinct.
        Map<String, DataSecurityVersionBO> sourceMap = securityVersionRecords.stream()
                .collect(Collectors.toMap(DataSecurityVersionBO::getVersion, versionBO -> versionBO));

        // Returns null when no record has this version.
        return sourceMap.get(version);
    }

    @Override
    public boolean isLastVersion(String serviceName, String version) throws RedisCacheConfigException, RedisRelatedException {

        // Throws for a blank or unknown version, so false below means a known version that is not
        // the newest.
        assertVersion(serviceName, version);

        List<DataSecurityVersionBO> securityVersionRecords = getAllRecords(serviceName);
        if (CollectionUtil.isEmpty(securityVersionRecords)) {
            return false;
        }

        // Index 0 is the newest record after getAllRecords sorts by createTime descending.
        DataSecurityVersionBO dataSecurityVersionBO = securityVersionRecords.get(0);
        return version.equals(dataSecurityVersionBO.getVersion());
    }

    protected void assertVersion(String serviceName, String version) throws RedisCacheConfigException, RedisRelatedException {

        if (StrUtil.isEmpty(version)) {
            throw new RedisCacheConfigException("选择版本不允许为空");
        }
        // A blank version never reaches Redis; a non-blank one loads the whole history to look it
        // up.
        DataSecurityVersionBO dataSecurityVersionBO = get(serviceName, version);
        if (dataSecurityVersionBO == null) {
            throw new RedisCacheConfigException("选择版本非法");
        }
    }
}
