package cn.jalbenia.starter.mybatis.data.security.core;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * CCJSQLTable.
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class CCJSQLTable {

    /**
     * 表名
     */
    private String tableName;

    /**
     * 别名
     */
    private String alisaName;
}
