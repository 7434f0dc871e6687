/*
 * Keeps each service's list of encryption and decryption mapping configurations as one JSON value
 * in Redis, and lets callers read it, page it in reverse order, and add, update, remove or roll
 * back entries. Each write loads the current list through getAllConfigs and edits it in memory. It
 * then records the full list through the injected IDataSecurityVersion and overwrites the Redis
 * value with patchOrmConfigs. Paged indexes count from 1 over the reversed list, so update and
 * remove reverse the list before editing and reverse it back before storing. Storage therefore
 * keeps the order in which entries were appended.
 */
package cn.jalbenia.starter.web.data.security.handler;

import cn.jalbenia.starter.common.util.Page;
import cn.jalbenia.starter.mybatis.data.security.properties.ResultConfiguration;
import cn.jalbenia.starter.mybatis.data.security.properties.ResultMapConfiguration;
import cn.jalbenia.starter.redis.cache.exception.RedisCacheConfigException;
import cn.jalbenia.starter.redis.cache.exception.RedisCacheConfigNotFoundException;
import cn.jalbenia.starter.redis.cache.exception.RedisRelatedException;
import cn.jalbenia.starter.redis.cache.properties.MultiRedisProperties;
import cn.jalbenia.starter.web.data.security.IDataSecurityConfig;
import cn.jalbenia.starter.web.data.security.IDataSecurityVersion;
import cn.jalbenia.starter.web.data.security.entity.DataSecurityConfigBO;
import cn.jalbenia.starter.web.data.security.entity.DataSecurityConfigDTO;
import cn.jalbenia.starter.web.data.security.entity.DataSecurityVersionBO;
import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONUtil;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.redis.core.RedisTemplate;

@Slf4j
@Data
public class DataSecurityConfigHandler implements IDataSecurityConfig {


    /**
     * Template that reads and overwrites the configuration value; the constructor injects it with
     * required set to false.
     */
    public final RedisTemplate amosMultiRedisTemplate;

    /**
     * Version store; save, update, remove and rollback each pass the full resulting list to its
     * addRecords before the Redis value is overwritten.
     */
    public final IDataSecurityVersion dataSecurityVersion;

    /**
     * Source of the names returned by getDynamicRedis; only its dynamic map's keys are read.
     */
    private final MultiRedisProperties multiRedisProperties;

    public DataSecurityConfigHandler(@Autowired(required = false)  @Qualifier("amosMultiRedisTemplate") RedisTemplate amosMultiRedisTemplate,
                                     IDataSecurityVersion dataSecurityVersion,
                                     MultiRedisProperties multiRedisProperties) {
        this.amosMultiRedisTemplate = amosMultiRedisTemplate;
        this.dataSecurityVersion = dataSecurityVersion;
        this.multiRedisProperties = multiRedisProperties;
    }

    /**
     * Maps the stored value to ResultMapConfiguration objects; a missing key or an empty array
     * yields a new empty list, which the write paths then edit in place.
     */
    @Override
    public List<ResultMapConfiguration> getAllConfigs(String serviceName) throws RedisRelatedException, RedisCacheConfigException {

        assertService(serviceName);

        Object object = amosMultiRedisTemplate.opsForValue().get(getSecurityConfigKey(serviceName));
        if (object == null) {
            log.info("获取" + serviceName + " redis加解密配置json为空.");
            return Lists.newArrayList();
        }

        // Serialising the value back to JSON before parsing lets this work whether the template's
        // serializer returned a String or an already built structure.
        JSONArray jsonArray = JSONUtil.parseArray(JSONUtil.toJsonStr(object));
        List<ResultMapConfiguration> ormConfigs = JSONUtil.toList(jsonArray, ResultMapConfiguration.class);
        if (CollectionUtil.isEmpty(ormConfigs)) {
            return Lists.newArrayList();
        }
        log.info("获取" + serviceName + " redis加解密配置json {} 个.", ormConfigs.size());
        return ormConfigs;
    }

    /**
     * 获取原始加解密配置projects
     * @param serviceName
     * @param isReverse
     * @exception RedisCacheConfigException 配置非法
     * @exception RedisRelatedException redis相关
     * @return
     */
    protected List<ResultMapConfiguration> getOriginConfigs(String serviceName, boolean isReverse) throws
            RedisCacheConfigException, RedisRelatedException {

        // The list is reversed in place on the copy just read, so nothing in Redis changes until
        // patchOrmConfigs writes a list back.
        List<ResultMapConfiguration> ormConfigs = getAllConfigs(serviceName);
        if (isReverse) {
            Collections.reverse(ormConfigs);
        }
        return ormConfigs;
    }

    /**
     * 获取加解密业务分页列表
     * @param serviceName 微服务应用名
     * @param current 页码
     * @param size 条数
     * @param tableName 数据库表名
     * @exception RedisCacheConfigException 配置非法
     * @exception RedisRelatedException redis相关
     * @return
     */
    @Override
    public Page<DataSecurityConfigBO> getOriginConfigs(String serviceName, int current, int size, String tableName)
            throws RedisRelatedException, RedisCacheConfigException {

        assertService(serviceName);

        // The page carries the requested current and size even when it is returned with no
        // records.
        Page page = new Page();
        page.setCurrent(current);
        page.setSize(size);

        //序号倒序显示
        List<ResultMapConfiguration> ormConfigs = getOriginConfigs(serviceName, true);
        if (CollectionUtil.isEmpty(ormConfigs)) {
            return page;
        }
        // Indexes are given before any filtering, over the reversed list: stored [A,B,C] becomes
        // [C,B,A] with C=1, B=2, A=3, which are the numbers update and remove accept.
        List<DataSecurityConfigBO> records = convertToBO(serviceName, ormConfigs);

        // Substring match on the trimmed input, so "user" keeps both "t_user" and "user_log"; a
        // blank filter keeps all records, and filtered records keep their unfiltered indexes.
        if (StrUtil.isNotEmpty(tableName) && StrUtil.isNotEmpty
                (tableName.trim())) {
            //依据表名过滤加解密配置项
            records = records.stream().filter(config ->
                    config.getTableName().contains(tableName.trim())
            ).collect(Collectors.toList());
        }

        if (CollectionUtil.isEmpty(records)) {
            return page;
        }
        page.computeRecords(records);

        return page;
    }

    /**
     * Any rule broken throws RedisCacheConfigException, so the method returns true or throws and
     * never returns false; the list is read three times, once per rule.
     */
    @Override
    public boolean checkConfig(String serviceName, List<ResultMapConfiguration> resultMapConfigurations) throws
            RedisCacheConfigNotFoundException, RedisCacheConfigException {

        if (CollectionUtil.isEmpty(resultMapConfigurations)) {
            throw new RedisCacheConfigException("安全配置项不允许为空.");
        }

        //类名&表名 判断 只存在唯一
        Set<String> onlyConfigSet = new HashSet<>(resultMapConfigurations.size());
        // The key joins table and class name, so one table may appear under different classes but
        // not twice with the same class; null parts are appended as the text "null", so two
        // entries with neither set also clash.
        for (ResultMapConfiguration mapConfig : resultMapConfigurations) {
            String tableNameObjectName = new StringBuilder("表名:").append(mapConfig.getTableName()).append
                    (",类名"
                    + ":")
                    .append(mapConfig.getObjectClassName()).toString();
            if (onlyConfigSet.contains(tableNameObjectName)) {
                throw new RedisCacheConfigException("安全配置项存在重复,请检查"
                        + tableNameObjectName);
            }
            onlyConfigSet.add(tableNameObjectName);
        }

        //表名&表字段在加密配置中是唯一的, 跨配置项检查
        Map<String, Boolean> tableFiledEncryptMap = new HashMap<>(16);
        // A column may repeat across entries only with the same encrypt flag: t_user.phone marked
        // encrypt in two entries passes, but encrypt in one and not in the other throws.
        for (ResultMapConfiguration mapConfig : resultMapConfigurations) {
            for (ResultConfiguration resultConfig : mapConfig.getResults()) {
                String tableNameFiledName = new StringBuilder("表名:").append(mapConfig.getTableName()).append
                        (",表字段:").append(resultConfig.getColumn()).toString();
                if (tableFiledEncryptMap.containsKey(tableNameFiledName) &&
                        resultConfig.isEncrypt() != (tableFiledEncryptMap.get(tableNameFiledName).booleanValue())) {
                    throw new RedisCacheConfigException("加密安全配置项存在重复,请检查表名&表字段:" + tableNameFiledName);
                }
                tableFiledEncryptMap.put(tableNameFiledName, resultConfig.isEncrypt());
            }
        }

        //类名&属性名在解密配置中是唯一的, 跨配置项检查
        Map<String, Boolean> objectPropertyDecryptMap = new HashMap<>(16);
        for (ResultMapConfiguration mapConfig : resultMapConfigurations) {
            for (ResultConfiguration resultConfig : mapConfig.getResults()) {

                // A property needs a class name to be decrypted against; results with no property
                // are left out of the decrypt rule.
                if (StrUtil.isEmpty(mapConfig.getObjectClassName()) && StrUtil.isNotEmpty(resultConfig.getProperty
                        ())) {
                    throw new RedisCacheConfigException("解密安全配置项存在属性名,请配置对应类名.");
                }
                if (StrUtil.isEmpty(resultConfig.getProperty())) {
                    continue;
                }

                String objectPropertyName = new StringBuilder("类名:").append(mapConfig.getObjectClassName()).append
                        (",属性名:").append(resultConfig.getProperty()).toString();
                // Same rule as the column check, keyed by class and property and comparing the
                // decrypt flag.
                if (objectPropertyDecryptMap.containsKey(objectPropertyName) &&
                        resultConfig.isDecrypt() != (objectPropertyDecryptMap.get(objectPropertyName).booleanValue())) {
                    throw new RedisCacheConfigException("解密安全配置项存在重复,请检查类名&属性名: " + objectPropertyName);
                }
                objectPropertyDecryptMap.put(objectPropertyName, resultConfig.isDecrypt());
            }
        }

        return true;
    }


    /**
     * 保存原始Mapper，添加新的加解密配置项
     * @param param
     * @exception RedisCacheConfigNotFoundException 配置错误
     * @exception RedisCacheConfigException 配置非法
     * @exception RedisRelatedException redis相关
     * @return
     */
    @Override
    public boolean save(DataSecurityConfigDTO param) throws RedisRelatedException, RedisCacheConfigException,
            RedisCacheConfigNotFoundException {

        // Appending to the list as stored puts the new entry last, which the reversed paged view
        // shows as index 1.
        assertService(param.getServiceName());

        //序号升序获取加解密配置projects
        List<ResultMapConfiguration> ormConfigs = getOriginConfigs(param.getServiceName(), false);
        //添加新的加解密配置
        ormConfigs.add(BeanUtil.copyProperties(param, ResultMapConfiguration.class));
        //保存前，先check
        checkConfig(param.getServiceName(), ormConfigs);
        // checkConfig has already run on the edited list, so an invalid list throws before either
        // the version record or the Redis value is written.
        dataSecurityVersion.addRecords(param.getUserId(), param.getServiceName(), ormConfigs);

        //更新redis中的加解密配置
        patchOrmConfigs(param.getServiceName(), ormConfigs);

        return true;
    }

    /**
     * 更新原始Mapper，更新加解密配置项
     * @param param
     * @exception RedisCacheConfigNotFoundException 配置错误
     * @exception RedisCacheConfigException 配置非法
     * @exception RedisRelatedException redis相关
     * @return
     */
    @Override
    public boolean update(DataSecurityConfigDTO param) throws RedisRelatedException, RedisCacheConfigException,
            RedisCacheConfigNotFoundException {

        assertService(param.getServiceName());

        // Update rejects an entry with no results; remove has no such check.
        if (CollectionUtil.isEmpty(param.getResults())) {
            throw new RedisCacheConfigException("更新安全配置项不允许为空.");
        }

        // Index in the reversed paged view: with stored [A,B,C] the view is [C,B,A], so index 1
        // names C.
        int updateIndex = param.getIndex();

        //序号倒序显示
        List<ResultMapConfiguration> ormConfigs = getOriginConfigs(param.getServiceName(), true);

        //数据检查
        checkData(updateIndex, ormConfigs);

        //设置对应序号的源配置项为新加解密配置项
        ormConfigs.set(updateIndex - 1, BeanUtil.copyProperties(param, ResultMapConfiguration.class));

        //更新前，先check
        checkConfig(param.getServiceName(), ormConfigs);

        //更新版本
        Collections.reverse(ormConfigs);
        // Reversing back keeps the stored position: replacing index 1 in [C,B,A] with X gives
        // [X,B,A], which is stored as [A,B,X].
        dataSecurityVersion.addRecords(param.getUserId(), param.getServiceName(), ormConfigs);

        //更新redis中的加解密配置
        patchOrmConfigs(param.getServiceName(), ormConfigs);

        return true;
    }

    /**
     * 删除原始Mapper，更新加解密配置项
     * @param param
     * @exception RedisCacheConfigException 配置非法
     * @exception RedisRelatedException redis相关
     * @return
     */
    @Override
    public boolean remove(DataSecurityConfigDTO param) throws RedisRelatedException, RedisCacheConfigException {

        assertService(param.getServiceName());

        // Index into the reversed view; with stored [A,B,C], index 2 removes B and [A,C] is
        // stored.
        int removeIndex = param.getIndex();

        //序号倒序显示
        List<ResultMapConfiguration> ormConfigs = getOriginConfigs(param.getServiceName(), true);

        //数据检查
        checkData(removeIndex, ormConfigs);

        //移除倒序后的对应序号的加解密配置项(因为加解密配置项为序号倒序展示的，移除信息也是应对的)
        ormConfigs.remove(removeIndex - 1);

        //更新版本
        Collections.reverse(ormConfigs);
        // Remove does not call checkConfig, so removing the last entry stores an empty list, which
        // checkConfig would reject on save or update.
        dataSecurityVersion.addRecords(param.getUserId(), param.getServiceName(), ormConfigs);

        //更新redis中的加解密配置
        patchOrmConfigs(param.getServiceName(), ormConfigs);

        return true;
    }

    /**
     * 数据检查
     * @param dataIndex 需要检查的序号
     * @param ormConfigs 加密配置projects
     * @exception RedisCacheConfigException 配置非法
     */
    private void checkData(int dataIndex, List ormConfigs) throws RedisCacheConfigException {

        // The index must lie in 1..size: for three entries, 1 to 3 pass, 0 throws, and 4 throws as
        // stale data that changed since the page was loaded.
        if (ObjectUtil.isEmpty(dataIndex) || dataIndex < 1) {
            throw new RedisCacheConfigException("序号为空,请刷新后重试.");
        }
        if (CollectionUtil.isEmpty(ormConfigs)) {
            throw new RedisCacheConfigException("数据为空,请刷新后重试.");
        }
        if (dataIndex - 1 >= ormConfigs.size()) {
            throw new RedisCacheConfigException("数据已更新,请刷新后重试.");
        }
    }

    /**
     * 加解密BO 转换
     * @param serviceName 微服务应用名
     * @param result 加解密配置projects
     * @return List<DataSecurityConfigBO></>
     */
    private List<DataSecurityConfigBO> convertToBO(String serviceName, List<ResultMapConfiguration> result) {

        // Returns null for empty input; the paged caller has already returned before it can reach
        // this case.
        if (CollectionUtil.isEmpty(result)) {
            return null;
        }

        // Indexes follow the order of the list passed in, which is the reversed order when called
        // from the paged query.
        List<DataSecurityConfigBO> records = BeanUtil.copyToList(result, DataSecurityConfigBO.class);
        int index = 1;
        for (DataSecurityConfigBO bo : records) {
            bo.setIndex(index);
            bo.setServiceName(serviceName);
            index++;
        }
        return records;
    }

    /**
     * 将加解密配置项持久化到redis
     * @param serviceName 微服务应用名
     * @param ormConfigs 加解密配置projects
     * @exception RedisCacheConfigException 配置非法
     * @exception RedisRelatedException redis相关
     * @return true or false
     */
    protected boolean patchOrmConfigs(String serviceName, List<ResultMapConfiguration> ormConfigs) throws
            RedisRelatedException, RedisCacheConfigException {

        assertService(serviceName);
        // The whole list replaces the previous value as one JSON string; no merge with what is
        // already stored.
        amosMultiRedisTemplate.opsForValue().set(getSecurityConfigKey(serviceName), JSONUtil.toJsonStr(ormConfigs));
        return true;
    }

    /**
     * 回滚到指定版本信息
     * @param userId 用户Id
     * @param serviceName 微服务应用名
     * @param version 版本Md5
     * @exception RedisCacheConfigException 配置非法
     * @exception RedisRelatedException redis相关
     * @return true or false
     */
    @Override
    public boolean rollback(String userId, String serviceName, String version) throws RedisCacheConfigException,
            RedisRelatedException {

        assertService(serviceName);
        // isLastVersion throws for a blank or unknown version before its own check, so this also
        // rejects rolling back to the newest record.
        if (dataSecurityVersion.isLastVersion(serviceName, version)) {
            throw new RedisCacheConfigException("当前已是最新版本.");
        }

        DataSecurityVersionBO dataSecurityVersionBO = dataSecurityVersion.get(serviceName, version);
        if (ObjectUtil.isNull(dataSecurityVersionBO)) {
            log.warn("回滚版本不存在,请重新选择.");
            return false;
        }

        List<ResultMapConfiguration> ormConfigs = null;
        // The stored versionValue is the JSON text that addRecords produced, parsed here back into
        // configuration objects.
        if (ObjectUtil.isNotNull(dataSecurityVersionBO) && StrUtil.isNotEmpty(dataSecurityVersionBO.getVersionValue()
        )) {
            JSONArray jsonArray = JSONUtil.parseArray(JSONUtil.toJsonStr(dataSecurityVersionBO.getVersionValue()));
            ormConfigs = JSONUtil.toList(jsonArray, ResultMapConfiguration.class);
        }

        // Rollback adds a version rather than moving a pointer; the same list restored by the same
        // user hashes to the same version and overwrites that record with a new createTime, making
        // it the newest.
        dataSecurityVersion.addRecords(userId, serviceName, ormConfigs);
        //更新redis中的加解密配置
        patchOrmConfigs(serviceName, ormConfigs);

        return true;
    }

    /**
     * 获取配置的redis的keys
     * @return List<String></>
     */
    @Override
    public List<String> getDynamicRedis() {

        // Returns an empty list when the properties are absent or have no dynamic entries;
        // otherwise returns the dynamic map's keys in its iteration order.
        if (ObjectUtil.isEmpty(multiRedisProperties) ||
                CollectionUtil.isEmpty(multiRedisProperties.getDynamic())) {
            return new ArrayList<>(0);
        }

        return multiRedisProperties.getDynamic().keySet().stream().collect(Collectors.toList());
    }
}
