package cn.jalbenia.starter.mybatis.data.security.rewrite.condition;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 需要加密的参数: 表名、列名与参数下标(从1开始)
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DecryptEncryptCondition {

    /**
     * 表名
     */
    private String tableName;

    /**
     * 列名
     */
    private String columnName;

    /**
     * 参数下标, 从1开始
     */
    private int index;
}
