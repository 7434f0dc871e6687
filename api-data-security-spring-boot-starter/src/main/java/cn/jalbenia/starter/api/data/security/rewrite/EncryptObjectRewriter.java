/*
 * Encrypts an object as a whole: the Jackson ObjectMapper writes it to a JSON string, which is
 * passed to the rule's encodeEncryptValue and returned. Both fields must be set, by the
 * all-arguments constructor or setters, before rewriter is called.
 */
package cn.jalbenia.starter.api.data.security.rewrite;

import cn.jalbenia.starter.api.data.security.rule.ApiEncryptRule;

import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description 将对象加密的改写器
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class EncryptObjectRewriter {

    private static final Logger log = LoggerFactory.getLogger(EncryptObjectRewriter.class);

    private ApiEncryptRule apiEncryptRule;

    private ObjectMapper objectMapper;

    /**
     * 将对象序列化为JSON后整体加密
     *
     * @param object 任意对象
     * @return 加密后的JSON
     * @throws Exception 序列化或加密异常
     */
    public String rewriter(Object object) throws Exception {
        // Serialization and rule failures propagate unchanged.
        return apiEncryptRule.encodeEncryptValue(objectMapper.writeValueAsString(object));
    }
}
