/*
 * After a method with the ApiDataSecurity annotation returns normally, passes its result to the
 * decrypt rewriter, which works on the returned object itself. The method, arguments, result and
 * target are logged at debug level first.
 */
package cn.jalbenia.starter.api.data.security.aspect;

import cn.jalbenia.starter.api.data.security.rewrite.DecryptObjectRewriter;

import java.util.Arrays;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;

@Aspect
@AllArgsConstructor
@Slf4j
public class DataSecurityAspect {
    private final DecryptObjectRewriter decryptObjectRewriter;

    /**
     * Matches methods with the ApiDataSecurity annotation, except join points whose code lies
     * within the AuthApiDataSecurity type.
     */
    @Pointcut("@annotation(cn.jalbenia.starter.common.annotation.ApiDataSecurity) && !within(cn.jalbenia.starter.common.annotation.AuthApiDataSecurity)")
    public void pointcutAnnotation() {
    }

    /**
     * Runs only on a normal return, not when the method throws. AfterReturning advice cannot swap
     * the returned value, so any change has to be made on that object.
     */
    @AfterReturning(pointcut = "pointcutAnnotation()", returning = "returnValue")
    public void doProcessAnnotation(JoinPoint joinPoint, Object returnValue) throws Throwable {
        doProcess(joinPoint, returnValue);
    }

    protected Object doProcess(JoinPoint joinPoint, Object returnValue) throws Throwable {
        if (log.isDebugEnabled()) {
            log.debug("@AfterReturning：目标方法为：" + joinPoint.getSignature().getDeclaringTypeName() + "." + joinPoint.getSignature().getName());
            log.debug("@AfterReturning：参数为：" + Arrays.toString(joinPoint.getArgs()));
            log.debug("@AfterReturning：返回值为：" + returnValue);
            log.debug("@AfterReturning：切入目标对象为：" + joinPoint.getTarget());
        }
        // A null result, or one whose class the rewriter reports as primitive, is left untouched.
        if (null != returnValue && (!decryptObjectRewriter.isPrimitive(returnValue.getClass()))) {
            decryptObjectRewriter.rewriter(returnValue);
            return returnValue;
        } else {
            // 不处理
            return returnValue;
        }
    }
}
