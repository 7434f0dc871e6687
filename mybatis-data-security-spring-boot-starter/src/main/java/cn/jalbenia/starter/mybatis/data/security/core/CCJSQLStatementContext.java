/*
 * Parses a SQL string with JSqlParser and works out which of its columns or bound parameters fall
 * under the encryption rule. The constructor stores the SQL, the parsed statement and the
 * statement's table list in the base class, and the lookups below rely on that table list.
 * findEncryptConditions branches on the statement type and gathers column references: INSERT
 * column lists, UPDATE SET columns plus WHERE, and the WHERE of DELETE or SELECT. Each reference
 * is then resolved to a table, and only those whose table and column the rule contains become
 * conditions tagged with the DML type.
 */
package cn.jalbenia.starter.mybatis.data.security.core;

import cn.jalbenia.starter.mybatis.data.security.enums.SqlDmlTypeEnum;
import cn.jalbenia.starter.mybatis.data.security.rewrite.condition.DecryptEncryptCondition;
import cn.jalbenia.starter.mybatis.data.security.rewrite.condition.DmlDecryptEncryptCondition;
import cn.jalbenia.starter.mybatis.data.security.rule.MybatisEncryptRule;
import cn.jalbenia.starter.mybatis.data.security.visitor.TablesNamesFinderPlus;
import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.StrUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;
import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.JdbcParameter;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectBody;
import net.sf.jsqlparser.statement.select.SetOperationList;
import net.sf.jsqlparser.statement.update.Update;
import net.sf.jsqlparser.util.deparser.ExpressionDeParser;

/**
 * CCJSQLStatementContext.
 */
@Getter
@EqualsAndHashCode
@ToString
@Slf4j
public class CCJSQLStatementContext extends AbstractStatementContext {

    /**
     * 加解密规则
     */
    private final MybatisEncryptRule encryptRule;

    /**
     * Context.
     *
     * @param sql         sql
     * @param encryptRule encryptRule
     */
    public CCJSQLStatementContext(String sql, MybatisEncryptRule encryptRule) throws JSQLParserException {
        setSql(sql);
        // Invalid SQL makes the parser throw JSQLParserException, so no context object is created.
        Statement statement = CCJSqlParserUtil.parse(sql);
        setStatement(statement);
        TablesNamesFinderPlus tablesNamesFinderPlus = new TablesNamesFinderPlus();
        // findTableName reads this list on every lookup, so it must be filled before any
        // conditions are built.
        setTableList(tablesNamesFinderPlus.getTableList(statement));
        this.encryptRule = encryptRule;
    }

    /**
     * Returns null, not an empty condition, when the statement is none of the four DML types, so
     * callers must check for null.
     */
    public DmlDecryptEncryptCondition findEncryptConditions() throws Exception {
        final Statement statements = getStatement();
        // For INSERT the index is the column's 1-based position in the column list, not a
        // parameter index taken from the values.
        if (statements instanceof Insert) {
            Insert insert = (Insert) statements;
            return DmlDecryptEncryptCondition.builder()
                    .encryptConditions(encryptResult(parseColumn(insert.getColumns())))
                    .sqlDmlTypeEnum(SqlDmlTypeEnum.INSERT)
                    .build();
        } else if (statements instanceof Delete) {
            Delete delete = (Delete) statements;
            return DmlDecryptEncryptCondition.builder()
                    .encryptConditions(encryptResult(parseDelete(delete)))
                    .sqlDmlTypeEnum(SqlDmlTypeEnum.DELETE)
                    .build();
        } else if (statements instanceof Update) {
            Update update = (Update) statements;
            return DmlDecryptEncryptCondition.builder()
                    .encryptConditions(encryptResult(parseUpdate(update)))
                    .sqlDmlTypeEnum(SqlDmlTypeEnum.UPDATE)
                    .build();
        } else if (statements instanceof Select) {
            Select select = (Select) statements;
            return DmlDecryptEncryptCondition.builder()
                    .encryptConditions(encryptResult(parseSelect(select)))
                    .sqlDmlTypeEnum(SqlDmlTypeEnum.SELECT)
                    .build();
        }
        // Reached for any other statement kind, such as DDL.
        return null;
    }

    /**
     * Null or empty input gives an empty list, and each expression adds at most one condition, so
     * the output is never longer than the input.
     */
    protected List<DecryptEncryptCondition> encryptResult(List<CCJSQLCryptExpression> ccjSqlCryptExpressionList) throws Exception {
        if (CollectionUtil.isEmpty(ccjSqlCryptExpressionList)) {
            return Collections.emptyList();
        }
        List<DecryptEncryptCondition> result = new ArrayList<>();
        for (CCJSQLCryptExpression ccjSqlCryptExpression : ccjSqlCryptExpressionList) {
            result.addAll(buildEncryptConditions(ccjSqlCryptExpression));
        }
        return result;
    }

    private List<CCJSQLCryptExpression> parseDelete(Delete delete) {
        // A DELETE without WHERE gives null here, which encryptResult treats as empty.
        return whereExpression(delete.getWhere());
    }

    private List<CCJSQLCryptExpression> parseUpdate(Update update) {
        // Columns from all update sets are flattened in order, so "SET a = ?, b = ?" gives a index
        // 1 and b index 2.
        List<CCJSQLCryptExpression> columnList = parseColumn(update.getUpdateSets().stream()
                .flatMap(updateSet -> updateSet.getColumns().stream()).collect(Collectors.toList()));
        // WHERE entries keep the parser's parameter index, so "UPDATE t SET a = ? WHERE c = ?"
        // gives a index 1 from its position and c the index reported for its parameter.
        List<CCJSQLCryptExpression> whereList = whereExpression(update.getWhere());
        // whereList is null when there is no WHERE, so its size is guarded. columnList comes from
        // parseColumn, which never returns null.
        List<CCJSQLCryptExpression> result = new ArrayList<>(columnList.size() + (whereList == null ? 0 : whereList.size()));
        if (CollectionUtil.isNotEmpty(columnList)) {
            result.addAll(columnList);
        }
        if (CollectionUtil.isNotEmpty(whereList)) {
            result.addAll(whereList);
        }
        return result;
    }

    // 解析 column
    private List<CCJSQLCryptExpression> parseColumn(List<Column> columns) {
        // An INSERT without a column list names no columns.
        if (columns == null) {
            return Collections.emptyList();
        }
        List<CCJSQLCryptExpression> ccjSqlCryptExpressionList = new ArrayList<>(columns.size());
        // Example: columns (name, phone) become name index 1 and phone index 2, each with the
        // alias of its own qualifier.
        for (int i = 0; i < columns.size(); i++) {
            Column column = columns.get(i);
            CCJSQLCryptExpression ccjSqlCryptExpression = new CCJSQLCryptExpression();
            ccjSqlCryptExpression.setAlias(TablesNamesFinderPlus.getAlias(column.getTable()));
            ccjSqlCryptExpression.setColumnName(column.getColumnName());
            ccjSqlCryptExpression.setIndex(i + 1);
            ccjSqlCryptExpressionList.add(ccjSqlCryptExpression);
        }
        return ccjSqlCryptExpressionList;
    }

    /**
     * <pre>
     * 解析select语句
     * 1. where条件获取 index
     * 2. 集合操作(例如 UNION)中的各个 select
     * </pre>
     *
     * @param select select
     * @return {@link List<CCJSQLCryptExpression>}
     */
    public List<CCJSQLCryptExpression> parseSelect(Select select) {
        // Only WHERE equalities are collected for SELECT. Select-list columns are not examined
        // here.
        return parseSelectBody(select.getSelectBody());
    }

    protected List<CCJSQLCryptExpression> parseSelectBody(SelectBody selectBody) {
        // A plain select contributes its WHERE entries. A set operation recurses into each branch
        // and concatenates the results in branch order.
        if (selectBody instanceof PlainSelect) {
            PlainSelect plain = (PlainSelect) selectBody;
            return whereExpression(plain.getWhere());
        } else if (selectBody instanceof SetOperationList) {
            SetOperationList setOperationList = (SetOperationList) selectBody;
            if (CollectionUtil.isNotEmpty(setOperationList.getSelects())) {
                List<CCJSQLCryptExpression> ccjSqlCryptExpressionList = new ArrayList<>(16);
                setOperationList.getSelects().forEach(childSelectBody -> {
                    List<CCJSQLCryptExpression> childList = parseSelectBody(childSelectBody);
                    // A branch without WHERE, or of another body kind, yields null and is skipped.
                    if (childList != null) {
                        ccjSqlCryptExpressionList.addAll(childList);
                    }
                });
                return ccjSqlCryptExpressionList;
            }
        }
        // Other body kinds, and set operations with no selects, yield null.
        return null;
    }

    /**
     * 解析where的表达式.
     *
     * @param where where
     * @return {@link List<CCJSQLCryptExpression>}
     */
    protected List<CCJSQLCryptExpression> whereExpression(Expression where) {
        // A missing WHERE returns null, while a WHERE with no matching equality returns an empty
        // list.
        if (where == null) {
            return null;
        }
        // The deparser walks the whole condition tree through AND, OR and parentheses, writing
        // text into the buffer. Only the overridden EqualsTo visit gathers data.
        final StringBuilder buffer = new StringBuilder();
        List<CCJSQLCryptExpression> ccjSqlCryptExpressionList = new ArrayList<>(10);
        where.accept(new ExpressionDeParser(null, buffer) {
            // Because super is not called, the EqualsTo text is not written to the buffer and its
            // sides are not traversed further.
            @Override
            public void visit(EqualsTo equalsTo) {
                Expression leftExpression = equalsTo.getLeftExpression();
                Expression rightExpression = equalsTo.getRightExpression();
                // Only "column = ?" with the column on the left is captured. For example "u.phone
                // = ?" gives alias from u, column phone and the parameter's index. "? = phone",
                // IN, LIKE and literal comparisons are not collected.
                if (leftExpression instanceof Column && rightExpression instanceof JdbcParameter) {
                    Column column = (Column) equalsTo.getLeftExpression();
                    JdbcParameter jdbcParameter = (JdbcParameter) rightExpression;
                    CCJSQLCryptExpression param = new CCJSQLCryptExpression();
                    param.setIndex(jdbcParameter.getIndex());
                    param.setAlias(TablesNamesFinderPlus.getAlias(column.getTable()));
                    param.setColumnName(column.getColumnName());
                    ccjSqlCryptExpressionList.add(param);
                }
                if (leftExpression instanceof Function && rightExpression instanceof JdbcParameter) {
                    Function function = (Function) equalsTo.getLeftExpression();
                    JdbcParameter parameter = (JdbcParameter) rightExpression;
                    // 当前 on 函数没有列名参与判断 所以不处理.
                }
            }
        });
        return ccjSqlCryptExpressionList;
    }

    /**
     * Turns the zero-or-one result into a collection for addAll in encryptResult.
     */
    private Collection<DecryptEncryptCondition> buildEncryptConditions(CCJSQLCryptExpression ccjSqlCryptExpression)
            throws Exception {
        Collection<DecryptEncryptCondition> result = new ArrayList<>();
        buildEncryptCondition(ccjSqlCryptExpression).ifPresent(result::add);
        return result;
    }

    private Optional<DecryptEncryptCondition> buildEncryptCondition(CCJSQLCryptExpression ccjSqlCryptExpression)
            throws Exception {
        Optional<String> tableName = findTableName(ccjSqlCryptExpression);
        // The condition is built before the check but returned only when a table was found and the
        // rule covers that table and column.
        DecryptEncryptCondition condition = new DecryptEncryptCondition(tableName.isPresent() ? tableName.get() : null,
                ccjSqlCryptExpression.getColumnName(), ccjSqlCryptExpression.getIndex());
        return tableName.isPresent()
                && containsColumn(tableName.get(), ccjSqlCryptExpression.getColumnName()) ?
                Optional.of(condition) : Optional.empty();
    }

    /**
     * 查找表名
     *
     * @param ccjSqlCryptExpression ccjSqlCryptExpression
     * @return {@link Optional<String>}
     * @throws Exception Exception
     */
    public Optional<String> findTableName(CCJSQLCryptExpression ccjSqlCryptExpression) throws Exception {
        // With exactly one table, every column is assigned to it and any alias is ignored.
        if (getTableList().size() == 1) {
            return Optional.of(CollectionUtil.getFirst(getTableList()).getTableName());
        }
        // A qualified column in a multi-table statement must match a table name or alias, or
        // findTableNameFromSQL throws IllegalStateException.
        if (StrUtil.isNotEmpty(ccjSqlCryptExpression.getAlias())) {
            return Optional.of(findTableNameFromSQL(ccjSqlCryptExpression.getAlias()));
        }
        // An unqualified column in a multi-table statement goes to the first table, in list order,
        // whose rule contains it. An empty Optional means no table matched, and no condition is
        // made.
        return findTableNameFromMetaData(ccjSqlCryptExpression.getColumnName());
    }

    private Optional<String> findTableNameFromMetaData(final String columnName) throws Exception {
        for (CCJSQLTable each : getTableList()) {
            // If several tables hold a covered column of the same name, the earliest table in the
            // list wins.
            if (containsColumn(each.getTableName(), columnName)) {
                return Optional.of(each.getTableName());
            }
        }
        return Optional.empty();
    }

    private boolean containsColumn(final String tableName, final String columnName) throws Exception {
        // Any exception from the rule propagates up through findEncryptConditions.
        return encryptRule.containsColumn(tableName, columnName);
    }

    // 根据表名或别名找到表名
    private String findTableNameFromSQL(final String tableNameOrAlias) {
        // Table names are compared ignoring case, but aliases are compared case-sensitively, so a
        // qualifier "U" does not match alias "u" unless a table is named "u".
        for (CCJSQLTable ccjsqlTable : getTableList()) {
            if (tableNameOrAlias.equalsIgnoreCase(ccjsqlTable.getTableName())
                    || tableNameOrAlias.equals(ccjsqlTable.getAlisaName())) {
                return ccjsqlTable.getTableName();
            }
        }
        throw new IllegalStateException("Can not find owner from table.");
    }
}
