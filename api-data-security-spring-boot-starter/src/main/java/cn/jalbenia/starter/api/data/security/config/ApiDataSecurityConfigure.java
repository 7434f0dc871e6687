/*
 * Auto-configures API data security: a Jackson mapper with fixed date formats and non-null output
 * for null values, a Bouncy Castle security provider, and decrypt and encrypt rules built from the
 * bound properties. Both rule factories take the provider bean as a parameter, so Spring creates
 * and registers the provider before either rule is built. The decrypt rule feeds the rewriter used
 * by the after-returning aspect. The encrypt rule and the amosObjectMapper bean feed the rewriter
 * used by the response body advice.
 */
package cn.jalbenia.starter.api.data.security.config;

import cn.jalbenia.starter.api.data.security.advice.EncryptResponseBodyAdvice;
import cn.jalbenia.starter.api.data.security.aspect.DataSecurityAspect;
import cn.jalbenia.starter.api.data.security.rewrite.DecryptObjectRewriter;
import cn.jalbenia.starter.api.data.security.rewrite.EncryptObjectRewriter;
import cn.jalbenia.starter.api.data.security.rule.ApiDecryptRule;
import cn.jalbenia.starter.api.data.security.rule.ApiEncryptRule;
import cn.jalbenia.starter.common.util.DateTimeUtil;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateDeserializer;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateTimeDeserializer;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalTimeDeserializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateSerializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateTimeSerializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalTimeSerializer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import lombok.extern.slf4j.Slf4j;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Every bean here exists only when jalbenia.data-security.api.enabled is exactly "true". If the
 * property is absent, nothing is created.
 */
@ConditionalOnProperty(prefix = "jalbenia.data-security", name = "api.enabled", havingValue = "true")
@Slf4j
@EnableConfigurationProperties(ApiDataSecurityConfig.class)
@Configuration
public class ApiDataSecurityConfigure {

    /**
     * 一个自定义的配置，支持对日期、LocalDateTime、LocalDate、LocalTime进行统一的格式化
     **/
    @Bean(value = "amosObjectMapper")
    @ConditionalOnMissingBean(name = "amosObjectMapper")
    @ConditionalOnClass(value = {ApiDataSecurityConfig.class})
    ObjectMapper htJsonConfig(final ApiDataSecurityConfig apiDataSecurityConfig) {
        // Jackson formats Date values in UTC unless told otherwise, so the time zone is set to the
        // system default. The Date pattern comes from the patternDatetime setting and must be a
        // valid SimpleDateFormat pattern, or building this bean fails.
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.setLocale(Locale.CHINA);
        //序列化时 对于date 及其子类 不使用时间戳
        objectMapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
        //设置时区
        objectMapper.setTimeZone(TimeZone.getTimeZone(ZoneId.systemDefault()));
        //设置序列化Date类型时的格式
        objectMapper.setDateFormat(new SimpleDateFormat(apiDataSecurityConfig.getApi().getPatternDatetime(), Locale.CHINA));
        //允许未转义的控制字符
        objectMapper.configure(JsonReadFeature.ALLOW_UNESCAPED_CONTROL_CHARS.mappedFeature(), true);
        //允许反斜杠转义任意字符
        objectMapper.configure(JsonReadFeature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER.mappedFeature(), true);
        //允许序列化没有Field属性的Bean
        objectMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        //忽略多余未获取的对象
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        //允许JSON字符串含有单引号字符
        objectMapper.configure(JsonReadFeature.ALLOW_SINGLE_QUOTES.mappedFeature(), true);
        //忽略未知属性
        objectMapper.getDeserializationConfig().withoutFeatures(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        // The custom time module is registered before findAndRegisterModules. By default Jackson
        // ignores a second registration of the same module type, so a JavaTimeModule found on the
        // classpath does not replace these formats.
        objectMapper.registerModule(build());
        objectMapper.findAndRegisterModules();

        //设置NULL的属性返回
        setNullValueSerializer(objectMapper);

        return objectMapper;
    }

    /**
     * For each of LocalDateTime, LocalDate and LocalTime, the serializer and deserializer share
     * one DateTimeUtil formatter, so a value this mapper writes reads back with the same pattern.
     */
    public JavaTimeModule build() {
        JavaTimeModule javaTimeModule = new JavaTimeModule();
        //LocalDateTime的转换器
        javaTimeModule.addDeserializer(LocalDateTime.class, new LocalDateTimeDeserializer(DateTimeUtil.DATETIME_FORMAT));
        //LocalDate的转换器
        javaTimeModule.addDeserializer(LocalDate.class, new LocalDateDeserializer(DateTimeUtil.DATE_FORMAT));
        //LocalTime的转换器
        javaTimeModule.addDeserializer(LocalTime.class, new LocalTimeDeserializer(DateTimeUtil.TIME_FORMAT));

        //LocalDateTime的转换器
        javaTimeModule.addSerializer(LocalDateTime.class, new LocalDateTimeSerializer(DateTimeUtil.DATETIME_FORMAT));
        //LocalDate的转换器
        javaTimeModule.addSerializer(LocalDate.class, new LocalDateSerializer(DateTimeUtil.DATE_FORMAT));
        //LocalTime的转换器
        javaTimeModule.addSerializer(LocalTime.class, new LocalTimeSerializer(DateTimeUtil.TIME_FORMAT));
        return javaTimeModule;
    }

    /**
     * Replaces the mapper's null serializer so a null is never written as JSON null. The output is
     * chosen by the declared type of the field being written.
     */
    protected void setNullValueSerializer(ObjectMapper objectMapper) {
        objectMapper.getSerializerProvider().setNullValueSerializer(new JsonSerializer<Object>() {
            @Override
            public void serialize(Object o, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
                String fieldName = jsonGenerator.getOutputContext().getCurrentName();
                // A list element or a top-level value has no field to look up, and gets "".
                if (fieldName == null || jsonGenerator.getCurrentValue() == null) {
                    jsonGenerator.writeString("");
                    return;
                }
                Field field;
                try {
                    // The field is looked up by its JSON name on the current object's own class
                    // only. An inherited field, or a property whose JSON name differs from its
                    // field name, throws NoSuchFieldException and falls through to an empty
                    // string.
                    field = jsonGenerator.getCurrentValue().getClass().getDeclaredField(fieldName);
                    // For example, a null String field becomes "", a null List field becomes []
                    // and a null Map field becomes {}.
                    if (CharSequence.class.isAssignableFrom(field.getType())) {
                        jsonGenerator.writeString("");
                        return;
                    } else if (Collection.class.isAssignableFrom(field.getType())) {
                        jsonGenerator.writeStartArray();
                        jsonGenerator.writeEndArray();
                        return;
                    } else if (Map.class.isAssignableFrom(field.getType())) {
                        jsonGenerator.writeStartObject();
                        jsonGenerator.writeEndObject();
                        return;
                    }

                } catch (NoSuchFieldException ignored) {
                }
                // Any other declared type, such as a null Integer or Date, is also written as an
                // empty string.
                jsonGenerator.writeString("");
            }
        });
    }

    /**
     * Security.addProvider installs the provider for the whole JVM. If a provider with the same
     * name is already installed, it returns -1 and changes nothing, but this new instance is still
     * returned as the bean.
     */
    @Bean
    @ConditionalOnMissingBean(BouncyCastleProvider.class)
    public BouncyCastleProvider addBouncyCastleProvider() {
        BouncyCastleProvider bouncyCastleProvider = new BouncyCastleProvider();
        Security.addProvider(bouncyCastleProvider);
        return bouncyCastleProvider;
    }

    /**
     * The provider parameter is not used in the body. Declaring it makes Spring create the
     * provider bean, and so register it with Security, before the rule is constructed. An
     * exception from the rule constructor stops context startup.
     */
    @Bean
    @ConditionalOnClass(value = {ApiDataSecurityConfig.class})
    public ApiDecryptRule apiDecryptRule(BouncyCastleProvider bouncyCastleProvider, ApiDataSecurityConfig apiDataSecurityConfig) throws Exception {
        return new ApiDecryptRule(apiDataSecurityConfig);
    }

    @Bean
    @ConditionalOnClass(value = {ApiDecryptRule.class})
    public DecryptObjectRewriter decryptObjectRewriter(ApiDecryptRule apiDecryptRule) {
        return new DecryptObjectRewriter(apiDecryptRule);
    }

    /**
     * As with the decrypt rule, the provider parameter makes sure the provider is registered
     * first.
     */
    @Bean
    @ConditionalOnClass(value = {ApiDataSecurityConfig.class})
    public ApiEncryptRule apiEncryptRule(BouncyCastleProvider bouncyCastleProvider, ApiDataSecurityConfig apiDataSecurityConfig) throws Exception{
        return new ApiEncryptRule(apiDataSecurityConfig);
    }

    /**
     * The condition only checks that an ApiEncryptRule and some ObjectMapper exist. The mapper
     * itself is injected by the name amosObjectMapper, which is the one built above unless the
     * application defines its own bean with that name.
     */
    @Bean
    @ConditionalOnBean(value = {ApiEncryptRule.class, ObjectMapper.class})
    public EncryptObjectRewriter encryptObjectRewriter(ApiEncryptRule apiEncryptRule, @Qualifier("amosObjectMapper") ObjectMapper objectMapper) {
        return new EncryptObjectRewriter(apiEncryptRule, objectMapper);
    }

    /**
     * Encrypts the body of ApiDataSecurity methods when api.encrypt-response-data is true.
     */
    @Bean
    EncryptResponseBodyAdvice encryptResponseBodyAdvice(ApiDataSecurityConfig apiDataSecurityConfig, EncryptObjectRewriter encryptObjectRewriter) {
        // The EncryptObjectRewriter parameter is required, so this bean can only be created when
        // the conditional rewriter bean above exists.
        return new EncryptResponseBodyAdvice(apiDataSecurityConfig, encryptObjectRewriter);
    }

    /**
     * The aspect only decrypts. The encrypt rewriter is used by the response body advice.
     */
    @Bean
    @ConditionalOnClass(value = {DecryptObjectRewriter.class})
    DataSecurityAspect dataSecurityAspect(DecryptObjectRewriter decryptObjectRewriter) {
        return new DataSecurityAspect(decryptObjectRewriter);
    }
}
