/*
 * Boots the sample application with MockMvc and drives the data-security console endpoints end to
 * end, checking that saves, updates, removals and rollbacks each record a version and reach the
 * Redis key that the MyBatis cache runner reads. The tests share one Redis store, so the config
 * key and its ":version" key are cleared before each test. Helpers build request JSON for service
 * "web-test" and user "u1" and read replies with JsonPath. Refused requests surface as exceptions
 * thrown out of MockMvc, and assertRefused checks their cause. Other tests cover the encrypt and
 * decrypt endpoints, patching of the ORM configs, and EncryptDecryptDataHandler called directly.
 */
package cn.jalbenia.starter.web.data.security.sample;

import cn.jalbenia.starter.mybatis.data.security.runner.OrmConfigCacheRunner;
import cn.jalbenia.starter.redis.cache.exception.RedisCacheConfigException;
import cn.jalbenia.starter.redis.cache.exception.RedisRelatedException;
import cn.jalbenia.starter.web.data.security.IDataSecurityConfig;
import cn.jalbenia.starter.web.data.security.handler.EncryptDecryptDataHandler;

import com.jayway.jsonpath.JsonPath;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

@SpringBootTest
@AutoConfigureMockMvc
class WebDataSecurityTest {

    static final String SERVICE = "web-test";

    @Autowired
    MockMvc mockMvc;

    @Autowired
    @Qualifier("amosRedisTemplate")
    RedisTemplate<String, Object> amosRedisTemplate;

    @Autowired
    OrmConfigCacheRunner ormConfigCacheRunner;

    @Autowired
    IDataSecurityConfig dataSecurityConfig;

    @Autowired
    EncryptDecryptDataHandler encryptDecryptDataHandler;

    /**
     * Without this, configs saved by one test would leak into another and upset its
     * duplicate-table checks and its version counts.
     */
    @BeforeEach
    void clearRedis() throws Exception {
        amosRedisTemplate.delete(ormConfigCacheRunner.getCacheKey());
        amosRedisTemplate.delete(ormConfigCacheRunner.getCacheKey() + ":version");
    }

    /**
     * Returns the body text whatever the status; an unresolved handler exception comes out of
     * perform wrapped instead, which assertRefused relies on.
     */
    String call(MockHttpServletRequestBuilder request) throws Exception {
        return mockMvc.perform(request).andReturn().getResponse().getContentAsString();
    }

    String postJson(String path, String json) throws Exception {
        return call(post(path).contentType(MediaType.APPLICATION_JSON).content(json));
    }

    /**
     * Builds one config entry; for example config("t_user", PHONE) gives tableName t_user,
     * objectClassName sample.t_user and a single phone rule.
     */
    static String config(String table, String results) {
        return "{\"serviceName\":\"" + SERVICE + "\",\"userId\":\"u1\",\"tableName\":\"" + table
                + "\",\"objectClassName\":\"sample." + table + "\",\"results\":[" + results + "]}";
    }

    /**
     * A rule that both encrypts and decrypts the phone column, mapped to the property of the same
     * name.
     */
    static final String PHONE = "{\"column\":\"phone\",\"property\":\"phone\",\"encrypt\":true,\"decrypt\":true}";

    <T> T read(String json, String path) {
        return JsonPath.read(json, path);
    }

    String page() throws Exception {
        return call(get("/security/config/page").param("serviceName", SERVICE));
    }

    /**
     * Version ids in the order the page returns them; the test relies on the newest coming first.
     */
    List<String> versions() throws Exception {
        return read(call(get("/security/version/page").param("serviceName", SERVICE)), "$.data.records[*].version");
    }

    @Test
    void consoleSavesUpdatesRemovesAndRollsBackWithVersions() throws Exception {
        // At the start, the dynamic Redis endpoint lists exactly the test service.
        assertEquals(Collections.singletonList(SERVICE), read(call(get("/security/config/dynamic/redis")), "$.data"));
        assertTrue(read(call(get("/security/config/dynamic/desensitizedType")), "$.data").toString().contains("ID_CARD"));

        assertEquals(true, read(postJson("/security/config/save", config("t_user", PHONE)), "$.data"));
        // The only version so far, kept for the rollback at the end.
        String firstVersion = versions().get(0);
        assertEquals(true, read(postJson("/security/config/save", config("t_order", PHONE)), "$.data"));
        assertEquals(2, versions().size());
        // newest first, filtered by table name
        assertEquals("t_order", read(page(), "$.data.records[0].tableName"));
        assertEquals(2, (int) read(page(), "$.data.total"));
        // The tableName filter matches part of a name, so "user" finds t_user but not t_order.
        assertEquals(1, (int) read(call(get("/security/config/page").param("serviceName", SERVICE).param("tableName", "user")), "$.data.total"));
        // With a page size of 1, the second page holds one of the two configs.
        assertEquals(1, (int) read(call(get("/security/config/page").param("serviceName", SERVICE).param("size", "1").param("current", "2")), "$.data.records.length()"));

        // Drops the config's opening brace to splice "index":1 in front; index 1 picks the first
        // record of the page, t_order, and replaces its rules with an order_no rule.
        String order = "{\"index\":1," + config("t_order", "{\"column\":\"order_no\",\"encrypt\":true}").substring(1);
        assertEquals(true, read(postJson("/security/config/update", order), "$.data"));
        assertEquals("order_no", read(page(), "$.data.records[0].results[0].column"));
        assertEquals(3, versions().size());

        // Index 2 removes t_user and leaves only t_order; each change adds a version, so there are
        // four.
        assertEquals(true, read(postJson("/security/config/remove", "{\"index\":2,\"serviceName\":\"" + SERVICE + "\",\"userId\":\"u1\"}"), "$.data"));
        assertEquals(1, (int) read(page(), "$.data.total"));
        assertEquals(4, versions().size());
        // the web console writes the key the MyBatis part reads
        assertTrue(String.valueOf(amosRedisTemplate.opsForValue().get(ormConfigCacheRunner.getCacheKey())).contains("order_no"));

        // Rolling back to the first version restores its single t_user config and puts that
        // version at the top of the list.
        String rollback = "{\"serviceName\":\"" + SERVICE + "\",\"userId\":\"u1\",\"version\":\"" + firstVersion + "\"}";
        assertEquals(true, read(postJson("/security/config/rollback", rollback), "$.data"));
        assertEquals("t_user", read(page(), "$.data.records[0].tableName"));
        assertEquals(1, (int) read(page(), "$.data.total"));
        assertEquals(firstVersion, versions().get(0));
        // the latest version is refused
        assertRefused(RedisCacheConfigException.class, () -> postJson("/security/config/rollback", rollback));
    }

    /**
     * Like Runnable but allowed to throw checked exceptions, so the call and postJson lambdas can
     * be passed to assertThrows.
     */
    interface Call {
        void run() throws Exception;
    }

    /**
     * The service exception arrives wrapped, so its cause is checked against type, and the outer
     * exception's text becomes the failure message.
     */
    static void assertRefused(Class<? extends Exception> type, Call call) {
        Exception exception = assertThrows(Exception.class, call::run);
        assertInstanceOf(type, exception.getCause(), exception.toString());
    }

    @Test
    void checkConfigRefusesBadConfigsAndUnknownServices() throws Exception {
        // An empty rule list is refused by checkConfig itself, without the web layer.
        assertThrows(RedisCacheConfigException.class, () -> dataSecurityConfig.checkConfig(SERVICE, Collections.emptyList()));

        postJson("/security/config/save", config("t_user", PHONE));
        // Saving a table that is already configured is refused.
        assertRefused(RedisCacheConfigException.class, () -> postJson("/security/config/save", config("t_user", PHONE)));
        String both = PHONE + "," + PHONE.replace("\"encrypt\":true", "\"encrypt\":false");
        // Two rules for the same phone column that disagree on encrypt are refused.
        assertRefused(RedisCacheConfigException.class, () -> postJson("/security/config/save", config("t_card", both)));
        // the same table under another class, with phone not encrypted
        String other = config("t_user", PHONE.replace("\"encrypt\":true", "\"encrypt\":false")).replace("sample.t_user", "sample.Other");
        // A table already mapped under one class may not be saved again under another class with a
        // conflicting rule.
        assertRefused(RedisCacheConfigException.class, () -> postJson("/security/config/save", other));
        // Only the first save made a version; the refused saves added none.
        assertEquals(1, versions().size());

        // Paging a service with no stored config fails with RedisRelatedException.
        assertRefused(RedisRelatedException.class, () -> call(get("/security/config/page").param("serviceName", "unknown")));
    }

    @Test
    void encryptThenDecrypt() throws Exception {
        // The encrypted value carries an ENC( prefix, and the decrypt endpoint turns it back into
        // the plain number.
        String encrypted = read(call(get("/encrypt").param("encryptValue", "13800000000")), "$.data");
        assertTrue(encrypted.startsWith("ENC("), encrypted);
        assertEquals("13800000000", read(call(get("/decrypt").param("decryptValue", encrypted)), "$.data"));
    }

    @Test
    void patchGetAndRemoveOrmConfigs() throws Exception {
        // One t_card rule that encrypts card_no but does not decrypt it.
        String rules = "[{\"tableName\":\"t_card\",\"results\":[{\"column\":\"card_no\",\"encrypt\":true,\"decrypt\":false}]}]";
        postJson("/patchOrmConfigs", rules);
        // the cache reloads in the background: read until the patched rules come back
        String stored = null;
        // Up to 50 tries with 100 ms waits, about 5 seconds, stopping once the stored JSON equals
        // the patched rules exactly.
        for (int i = 0; i < 50 && !rules.equals(stored); i++) {
            Thread.sleep(100);
            assertEquals(true, read(call(get("/refreshOrmConfigs")), "$.data"));
            stored = read(call(get("/getOrmConfigs")), "$.data");
        }
        assertEquals(rules, stored);
        // The first remove deletes the stored configs and answers true; the second finds nothing
        // and answers false.
        assertEquals(true, read(postJson("/removeOrmConfigs", ""), "$.data"));
        assertEquals(false, read(postJson("/removeOrmConfigs", ""), "$.data"));
    }

    @Test
    void encryptDecryptDataHandlerEncryptsConfiguredTablesOnce() throws Exception {
        // t_user values are encrypted, while t_other values come back unchanged.
        String encrypted = encryptDecryptDataHandler.handlerEncryptData("t_user", "13800000000");
        assertTrue(encrypted.startsWith("ENC("), encrypted);
        // A value that already carries the ENC( prefix is returned as is rather than encrypted a
        // second time.
        assertEquals(encrypted, encryptDecryptDataHandler.handlerEncryptData("t_user", encrypted));
        assertEquals("13800000000", encryptDecryptDataHandler.handlerEncryptData("t_other", "13800000000"));
        assertEquals("13800000000", encryptDecryptDataHandler.handlerDecryptData(encrypted));
    }
}
