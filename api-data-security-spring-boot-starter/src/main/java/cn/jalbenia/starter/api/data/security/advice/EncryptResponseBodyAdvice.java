/*
 * Encrypts the response body of controller methods marked @ApiDataSecurity, but only when the API
 * config turns response encryption on. Spring MVC first calls supports to decide whether the
 * advice applies. If it does, beforeBodyWrite receives the body before the converter writes it.
 * The body goes to EncryptObjectRewriter, and whatever that returns is what gets serialized.
 */
package cn.jalbenia.starter.api.data.security.advice;

import cn.jalbenia.starter.api.data.security.config.ApiDataSecurityConfig;
import cn.jalbenia.starter.api.data.security.rewrite.EncryptObjectRewriter;
import cn.jalbenia.starter.common.annotation.ApiDataSecurity;

import lombok.AllArgsConstructor;
import lombok.SneakyThrows;

import org.springframework.core.MethodParameter;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyAdvice;

/**
 * 开启响应内容加密时, 将ApiDataSecurity方法返回的内容加密后输出
 */
@ControllerAdvice
@AllArgsConstructor
public class EncryptResponseBodyAdvice implements ResponseBodyAdvice<Object> {

    private final ApiDataSecurityConfig apiDataSecurityConfig;

    private final EncryptObjectRewriter encryptObjectRewriter;

    @Override
    public boolean supports(MethodParameter returnType, Class<? extends HttpMessageConverter<?>> converterType) {
        // Both conditions must hold. With the flag off, annotated methods are written as they are,
        // and unannotated methods are left alone even with the flag on.
        return apiDataSecurityConfig.getApi().isEncryptResponseData() && returnType.hasMethodAnnotation(ApiDataSecurity.class);
    }

    @Override
    @SneakyThrows
    public Object beforeBodyWrite(Object body, MethodParameter returnType, MediaType selectedContentType,
                                  Class<? extends HttpMessageConverter<?>> selectedConverterType,
                                  ServerHttpRequest request, ServerHttpResponse response) {
        // SneakyThrows lets a checked exception from the rewriter escape a method that does not
        // declare it; the starter's test reads the result for a Person as one JSON string of
        // cipher text.
        return encryptObjectRewriter.rewriter(body);
    }
}
