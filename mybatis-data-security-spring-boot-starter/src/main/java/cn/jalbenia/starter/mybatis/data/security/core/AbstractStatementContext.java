package cn.jalbenia.starter.mybatis.data.security.core;

import cn.jalbenia.starter.mybatis.data.security.enums.SqlDmlTypeEnum;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import net.sf.jsqlparser.statement.Statement;

/**
 * Statement 上下文.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public abstract class AbstractStatementContext {

    /**
     * SQL 语句
     */
    private String sql;

    /**
     * SQL 数据操作(DML)类型
     */
    private SqlDmlTypeEnum sqlDmlTypeEnum;

    /**
     * Statement statement
     */
    private Statement statement;

    /**
     * statement 语句中的 table 信息.
     */
    private List<CCJSQLTable> tableList;

}
