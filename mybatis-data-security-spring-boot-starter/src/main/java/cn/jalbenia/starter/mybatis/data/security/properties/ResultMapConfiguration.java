package cn.jalbenia.starter.mybatis.data.security.properties;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * @Description 一张表(一个模型类)的加解密规则
 */
@Data
public class ResultMapConfiguration {

    /**
     * 数据库表名, 加密规则以此为key
     */
    private String tableName;

    /**
     * 模型类的全限定名, 解密规则以此为key
     */
    private String objectClassName;

    /**
     * 解密版本
     */
    private Integer decryptVersion;

    /**
     * 字段规则
     */
    private List<ResultConfiguration> results;

    /**
     * 由results转换的规则, key为列名(加密)或属性名(解密)
     */
    private Map<String, ResultConfiguration> propertyMap;
}
