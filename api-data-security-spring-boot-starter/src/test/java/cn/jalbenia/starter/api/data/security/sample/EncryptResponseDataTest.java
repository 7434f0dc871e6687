/*
 * Checks that, with response encryption switched on, the annotated /view endpoint returns its
 * whole body encrypted as one JSON string, while /raw still returns plain JSON. The cipher text is
 * decoded with ApiDecryptRule, built from the same key settings, to inspect what was serialized.
 */
package cn.jalbenia.starter.api.data.security.sample;

import cn.jalbenia.starter.api.data.security.rule.ApiDecryptRule;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

@SpringBootTest(properties = {SampleApplication.PROPERTIES, SampleApplication.CIPHER, SampleApplication.KEY,
        SampleApplication.OFFSET, "jalbenia.data-security.api.encrypt-response-data=true"})
@AutoConfigureMockMvc
class EncryptResponseDataTest {

    @Autowired
    MockMvc mockMvc;

    @Autowired
    ApiDecryptRule apiDecryptRule;

    @Test
    void encryptsTheBodyOfAnnotatedMethodsOnly() throws Exception {
        MockHttpServletRequestBuilder view = post("/view").contentType(MediaType.APPLICATION_JSON).content("{\"note\":\"hi\"}");
        String body = mockMvc.perform(view).andReturn().getResponse().getContentAsString();
        // The body is a JSON string literal, so Jackson unquotes it to give the bare cipher text.
        String cipherText = new ObjectMapper().readValue(body, String.class);
        // The decrypted text shows the object was serialized with nulls turned into "", [] and {}
        // before it was encrypted.
        assertEquals("{\"phone\":\"\",\"name\":\"\",\"phones\":\"\",\"note\":\"hi\",\"birthday\":\"\",\"joined\":\"\",\"children\":[],\"tags\":{},\"mobile\":\"\"}",
                apiDecryptRule.getDecryptValue(cipherText));

        mockMvc.perform(post("/raw").contentType(MediaType.APPLICATION_JSON).content("{\"note\":\"hi\"}"))
                .andExpect(content().json("{\"note\":\"hi\"}"));
    }
}
