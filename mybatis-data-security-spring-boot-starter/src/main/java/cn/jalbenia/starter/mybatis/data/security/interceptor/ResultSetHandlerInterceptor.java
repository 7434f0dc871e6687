/*
 * Hooks MyBatis's ResultSetHandler.handleResultSets so that MyBatis maps the rows first and the
 * mapped result is then passed to a DecryptPreParameterRewriter. Only a DefaultResultSetHandler,
 * found after unwrapping any plugin proxies, is handled this way; other handlers just proceed.
 */
package cn.jalbenia.starter.mybatis.data.security.interceptor;

import cn.jalbenia.starter.mybatis.data.security.rewrite.DecryptPreParameterRewriter;

import com.baomidou.mybatisplus.core.toolkit.PluginUtils;

import java.sql.Statement;

import org.apache.ibatis.executor.resultset.DefaultResultSetHandler;
import org.apache.ibatis.executor.resultset.ResultSetHandler;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Signature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 结果集处理拦截器
 */
@Intercepts(
        { @Signature(type = ResultSetHandler.class, method = "handleResultSets", args = {Statement.class})
        })
public class ResultSetHandlerInterceptor implements Interceptor {

    private static final Logger log = LoggerFactory.getLogger(ResultSetHandlerInterceptor.class);

    private final DecryptPreParameterRewriter decryptRewriter;

    public ResultSetHandlerInterceptor(DecryptPreParameterRewriter decryptRewriter) {
        this.decryptRewriter = decryptRewriter;
    }

    /**
     * 对返回的结果集进行解密处理
     */
    @Override
    public Object intercept(Invocation invocation) throws Throwable {
        //  目标
        Object target = PluginUtils.realTarget(invocation.getTarget());
        // 只代理 DefaultResultSetHandler, 其他不代理
        if (target instanceof DefaultResultSetHandler) {
            // 返回结果
            Object result = invocation.proceed();
            // Rewriting after proceed() means it works on mapped objects, and because the same
            // reference is returned, any change has to be made inside result itself.
            decryptRewriter.rewrite(result);
            return result;
        }
        // 不改变结构, 继续调用
        return invocation.proceed();
    }
}
