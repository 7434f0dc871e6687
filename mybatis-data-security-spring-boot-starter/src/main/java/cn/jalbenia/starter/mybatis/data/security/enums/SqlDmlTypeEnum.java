/*
 * Classifies a SQL statement by the data operation it performs.
 */
package cn.jalbenia.starter.mybatis.data.security.enums;

/**
 * SQL 数据操作(DML)类型
 */
public enum SqlDmlTypeEnum {
    INSERT,
    DELETE,
    UPDATE,
    SELECT
}
