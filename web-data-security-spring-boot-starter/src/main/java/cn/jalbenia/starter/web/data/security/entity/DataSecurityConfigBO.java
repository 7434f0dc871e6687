/*
 * Lombok data holder for one data-masking configuration record: @Data, @Builder and both
 * constructors generate accessors, equality and construction, so it has no logic of its own.
 */
package cn.jalbenia.starter.web.data.security.entity;

import cn.jalbenia.starter.mybatis.data.security.properties.ResultConfiguration;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
* @description 数据库脱敏配置数据对象
**/
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class DataSecurityConfigBO {
    /**
     * Service name is the one field the DTO lacks.
     */
    private String serviceName;
    private Integer index;
    private String tableName;
    private String objectClassName;
    private Integer decryptVersion;
    private List<ResultConfiguration> results;
}
