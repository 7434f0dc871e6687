/*
 * Lombok transfer object with the BO's fields except serviceName, plus whatever it inherits from
 * Query.
 */
package cn.jalbenia.starter.web.data.security.entity;

import cn.jalbenia.starter.mybatis.data.security.properties.ResultConfiguration;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import java.util.List;

/**
* @description 数据脱敏配置数据传输对象
**/
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@EqualsAndHashCode(callSuper = false)
public class DataSecurityConfigDTO extends Query{
    /**
     * The generated equals and hashCode compare only these five fields, because callSuper = false
     * leaves out state inherited from Query.
     */
    private Integer index;
    private String tableName;
    private String objectClassName;
    private Integer decryptVersion;
    private List<ResultConfiguration> results;
}
