/*
 * Drives the API starter through MockMvc against the sample controller. Request bodies carry
 * values encrypted with ApiEncryptRule, and the annotated /view endpoint must return them
 * decrypted and masked as each field's @DataSecurity asks. /raw echoes them untouched. Other tests
 * call DecryptObjectRewriter directly on an object that refers to itself, and check how the
 * amosObjectMapper bean writes dates, nulls and empty collections.
 */
package cn.jalbenia.starter.api.data.security.sample;

import cn.jalbenia.starter.api.data.security.rewrite.DecryptObjectRewriter;
import cn.jalbenia.starter.api.data.security.rule.ApiEncryptRule;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

@SpringBootTest(properties = {SampleApplication.PROPERTIES, SampleApplication.CIPHER, SampleApplication.KEY,
        SampleApplication.OFFSET, "jalbenia.data-security.api.pattern-datetime=yyyy/MM/dd HH:mm"})
@AutoConfigureMockMvc
class ApiDataSecurityTest {

    @Autowired
    MockMvc mockMvc;

    @Autowired
    ApiEncryptRule apiEncryptRule;

    @Autowired
    DecryptObjectRewriter decryptObjectRewriter;

    @Autowired
    @Qualifier("amosObjectMapper")
    ObjectMapper amosObjectMapper;

    @Test
    void decryptsAndMasksTheReturnedObject() throws Exception {
        // Each value is encrypted on its own; the delimited field joins two cipher texts with the
        // comma its annotation declares.
        String phone = apiEncryptRule.encodeEncryptValue("13812345678");
        String phones = apiEncryptRule.encodeEncryptValue("13900000001") + "," + apiEncryptRule.encodeEncryptValue("13900000002");
        String name = apiEncryptRule.encodeEncryptValue("张三丰");
        // note is unannotated but holds the same cipher text as phone, and children nests a
        // Person, so one body checks both the skipped field and recursion.
        String body = "{\"phone\":\"" + phone + "\",\"name\":\"" + name + "\",\"phones\":\"" + phones
                + "\",\"note\":\"" + phone + "\",\"children\":[{\"phone\":\"" + phone + "\"}]}";

        // Expected: phone only decrypted, name decrypted then masked to 张**, each phones piece
        // decrypted and masked separately to 139****0001 and 139****0002, note still cipher text.
        mockMvc.perform(post("/view").contentType(MediaType.APPLICATION_JSON).content(body))
                .andExpect(content().json("{\"phone\":\"13812345678\",\"name\":\"张**\",\"phones\":\"139****0001,139****0002\","
                        + "\"note\":\"" + phone + "\",\"children\":[{\"phone\":\"13812345678\"}]}"));
        // a method without @ApiDataSecurity is left alone
        mockMvc.perform(post("/raw").contentType(MediaType.APPLICATION_JSON).content(body))
                .andExpect(content().json("{\"phone\":\"" + phone + "\"}"));
    }

    @Test
    void delimitedValuesKeepEmptyPiecesAndNumbersTakeNoText() throws Exception {
        // The trailing comma leaves an empty second piece, which must survive as an empty piece
        // rather than be dropped.
        String phones = apiEncryptRule.encodeEncryptValue("13900000001") + ",";
        // mobile is a Number with masking only; the expected output gives it an empty string
        // instead of masked digits.
        mockMvc.perform(post("/view").contentType(MediaType.APPLICATION_JSON).content("{\"phones\":\"" + phones + "\",\"mobile\":13812345678}"))
                .andExpect(content().json("{\"phones\":\"139****0001,\",\"mobile\":\"\"}"));
    }

    @Test
    void anObjectReachedAgainIsRewrittenOnce() throws Exception {
        SampleApplication.Person person = new SampleApplication.Person();
        person.setPhone(apiEncryptRule.encodeEncryptValue("13812345678"));
        // The person is its own child, so the walk must recognise an object already visited to
        // finish, and the phone must end up decrypted once.
        person.setChildren(new ArrayList<>(Collections.singletonList(person)));
        decryptObjectRewriter.rewriter(person);
        assertEquals("13812345678", person.getPhone());
    }

    @Test
    void amosObjectMapperWritesDatesAndNulls() throws Exception {
        SampleApplication.Person person = new SampleApplication.Person();
        // Parsed in the default time zone; the expected JSON shows it written back with the
        // configured yyyy/MM/dd HH:mm pattern.
        person.setBirthday(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2020-01-02 03:04"));
        person.setJoined(java.time.LocalDate.of(2021, 5, 6));
        // Null strings, Number and dates come out as "", a null List as [] and a null Map as {};
        // LocalDate keeps ISO form despite the datetime pattern.
        assertEquals("{\"phone\":\"\",\"name\":\"\",\"phones\":\"\",\"note\":\"\",\"birthday\":\"2020/01/02 03:04\","
                + "\"joined\":\"2021-05-06\",\"children\":[],\"tags\":{},\"mobile\":\"\"}", amosObjectMapper.writeValueAsString(person));
        // A null list element and a null root value are both written as an empty string.
        assertEquals("[\"a\",\"\"]", amosObjectMapper.writeValueAsString(Arrays.asList("a", null)));
        assertEquals("\"\"", amosObjectMapper.writeValueAsString(null));
    }
}
