/*
 * Holds one column reference taken from a SQL statement: the column name, a position or parameter
 * index, and the table qualifier used to find its owning table.
 */
package cn.jalbenia.starter.mybatis.data.security.core;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * CCJSQL加密上下文.
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CCJSQLCryptExpression {

    /**
     * Column name as it appears in the SQL, qualifier removed.
     */
    private String columnName;

    /**
     * Index 下标
     */
    private int index;

    /**
     * table 别名.
     */
    private String alias;

}
