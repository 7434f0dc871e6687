/*
 * MyBatis plugin registered on Executor.update and on the four-argument Executor.query. It passes
 * every intercepted call through unchanged.
 */
package cn.jalbenia.starter.mybatis.data.security.interceptor;

import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;

/**
 * 执行器拦截器，不做处理，直接放行
 */
@Intercepts({
        // Only the four-argument query overload is matched; the overload that also takes a
        // CacheKey and a BoundSql is not intercepted.
        @Signature(type = Executor.class, method = "update", args = {MappedStatement.class, Object.class}),
        @Signature(type = Executor.class, method = "query", args = {MappedStatement.class, Object.class, RowBounds.class, ResultHandler.class})
})
public class ExecutorInterceptor implements Interceptor {

    @Override
    public Object intercept(Invocation invocation) throws Throwable {
        // Parameters are encrypted in StatementHandlerInterceptor and rows decrypted in
        // ResultSetHandlerInterceptor.
        return invocation.proceed();
    }
}
