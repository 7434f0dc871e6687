/*
 * Binds the jalbenia.data-security properties, whose api settings the auto-configuration passes to
 * the object mapper, both rules and the response body advice.
 */
package cn.jalbenia.starter.api.data.security.config;

import cn.jalbenia.starter.api.data.security.properties.ApiDataSecurityProperties;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@ConfigurationProperties(prefix = "jalbenia.data-security")
@Data
@NoArgsConstructor
@AllArgsConstructor
@Configuration
public class ApiDataSecurityConfig {

    /**
     * Bound from jalbenia.data-security.api. The mapper's date pattern comes from here.
     */
    private ApiDataSecurityProperties api;
}
