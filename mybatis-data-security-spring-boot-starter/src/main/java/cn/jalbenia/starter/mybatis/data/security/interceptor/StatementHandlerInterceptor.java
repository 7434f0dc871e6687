/*
 * Hooks MyBatis's StatementHandler.parameterize so that, before parameters are bound to the JDBC
 * statement, the bound SQL text, its parameter mappings and the parameter object go to an
 * EncryptPreParameterRewriter. They are read through MetaObject paths that start at the handler's
 * delegate, so the unwrapped target must expose a delegate with a boundSql property, as MyBatis's
 * routing statement handler does.
 */
package cn.jalbenia.starter.mybatis.data.security.interceptor;

import cn.jalbenia.starter.mybatis.data.security.rewrite.EncryptPreParameterRewriter;

import com.baomidou.mybatisplus.core.toolkit.PluginUtils;

import java.sql.Statement;
import java.util.List;

import org.apache.ibatis.executor.statement.StatementHandler;
import org.apache.ibatis.mapping.ParameterMapping;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.reflection.MetaObject;
import org.apache.ibatis.reflection.SystemMetaObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 语句处理拦截器
 */
@Intercepts(
        { @Signature(type = StatementHandler.class, method = "parameterize", args = {Statement.class})
        })
public class StatementHandlerInterceptor implements Interceptor {

    private static final Logger log = LoggerFactory.getLogger(StatementHandlerInterceptor.class);

    private final EncryptPreParameterRewriter encryptRewriter;

    public StatementHandlerInterceptor(EncryptPreParameterRewriter encryptRewriter) {
        this.encryptRewriter = encryptRewriter;
    }

    /**
     * 加密参数
     */
    @Override
    public Object intercept(Invocation invocation) throws Throwable {
        // 目标对象
        Object target = PluginUtils.realTarget(invocation.getTarget());
        // 反射
        MetaObject metaStatementHandler = SystemMetaObject.forObject(target);
        // 入参
        Object parameterObject = metaStatementHandler.getValue("delegate.boundSql.parameterObject");
        // 执行语句
        String sql = (String) metaStatementHandler.getValue("delegate.boundSql.sql");
        // 参数
        List<ParameterMapping> parameterMappings = (List<ParameterMapping>) metaStatementHandler.getValue("delegate.boundSql.parameterMappings");
        // 转换
        encryptRewriter.rewrite(sql, parameterMappings, parameterObject);
        // Nothing read above is written back, so the rewriter's changes reach the statement only
        // through the objects it changes in place; proceeding after it lets binding see them.
        return invocation.proceed();
    }

}
