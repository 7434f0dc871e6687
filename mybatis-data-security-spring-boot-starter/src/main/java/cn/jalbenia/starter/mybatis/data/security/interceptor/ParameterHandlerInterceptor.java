/*
 * Hooks MyBatis's ParameterHandler.setParameters(PreparedStatement) step and only proceeds, so
 * parameters are bound just as MyBatis would bind them without this plugin.
 */
package cn.jalbenia.starter.mybatis.data.security.interceptor;

import java.sql.PreparedStatement;

import org.apache.ibatis.executor.parameter.ParameterHandler;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Signature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 参数处理拦截器，不做处理，直接放行
 */
@Intercepts({
        @Signature(type = ParameterHandler.class, method = "setParameters", args = {PreparedStatement.class})
})
public class ParameterHandlerInterceptor implements Interceptor {

    private static final Logger log = LoggerFactory.getLogger(ParameterHandlerInterceptor.class);

    public ParameterHandlerInterceptor() {
    }

    @Override
    public Object intercept(Invocation invocation) throws Throwable {
        // Returning proceed()'s result unchanged keeps this plugin transparent in the chain.
        return invocation.proceed();
    }

}
