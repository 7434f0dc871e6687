/*
 * Collects every table a parsed statement names, each with its alias, by hooking table visits of
 * JSqlParser's TablesNamesFinder.
 */
package cn.jalbenia.starter.mybatis.data.security.visitor;

import cn.jalbenia.starter.mybatis.data.security.core.CCJSQLTable;
import cn.hutool.core.util.StrUtil;

import java.util.ArrayList;
import java.util.List;

import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.util.TablesNamesFinder;

/**
 * 查找语句中的表及其别名
 */
public class TablesNamesFinderPlus {

    /**
     * 语句中出现的每一张表, 含别名
     *
     * @param statement statement
     * @return 表列表
     */
    public List<CCJSQLTable> getTableList(Statement statement) {
        List<CCJSQLTable> tableList = new ArrayList<>();
        // The anonymous subclass records each visited Table. Calling super keeps the base
        // traversal and name collection, and the base class's result is discarded.
        new TablesNamesFinder() {
            @Override
            public void visit(Table table) {
                super.visit(table);
                CCJSQLTable ccjsqlTable = new CCJSQLTable();
                ccjsqlTable.setTableName(table.getName());
                // A table written without an alias gets a null alias.
                ccjsqlTable.setAlisaName(table.getAlias() == null ? null : table.getAlias().getName());
                tableList.add(ccjsqlTable);
            }
        }.getTableList(statement);
        return tableList;
    }

    /**
     * 列的限定名(表名或别名), 没有时返回null
     *
     * @param table 列所属的table
     * @return 限定名
     */
    public static String getAlias(Table table) {
        // For a column such as p.phone this is the qualifier as written, here p, which may be an
        // alias rather than the real table name.
        return table == null || StrUtil.isEmpty(table.getName()) ? null : table.getName();
    }
}
