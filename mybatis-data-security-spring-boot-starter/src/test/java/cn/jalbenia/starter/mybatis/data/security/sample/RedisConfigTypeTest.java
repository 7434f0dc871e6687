/*
 * Boots the application with config-type redis and key prefix mybatis-test, so the encrypt and
 * decrypt rules for t_member must come from Redis. A static setup writes them there first. The
 * test then checks that the decrypt rule cache holds Member, that an insert stores marked
 * ciphertext, and that a select returns the plain phone.
 */
package cn.jalbenia.starter.mybatis.data.security.sample;

import cn.jalbenia.starter.mybatis.data.security.rule.MybatisDecryptRule;
import cn.jalbenia.starter.mybatis.data.security.runner.DecryptRuleLocalCacheRunner;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.lettuce.core.RedisClient;
import io.lettuce.core.api.StatefulRedisConnection;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

@SpringBootTest(properties = {"jalbenia.data-security.mybatisPlus.config-type=redis", "jalbenia.redis.prefix=mybatis-test"})
class RedisConfigTypeTest {

    // One table rule: column phone on t_member is both encrypted and decrypted; the decrypt side
    // is keyed by Member's class name.
    static final String RULES = "[{\"tableName\":\"t_member\",\"objectClassName\":\"" + Member.class.getName()
            + "\",\"results\":[{\"column\":\"phone\",\"property\":\"phone\",\"encrypt\":true,\"decrypt\":true}]}]";

    /**
     * The rules go into Redis as the web console writes them, under the prefixed key, before the
     * application starts.
     */
    @BeforeAll
    static void putRulesInRedis() throws Exception {
        // Needs a Redis server on localhost at the default port; the client is shut down in
        // finally even if the write fails.
        RedisClient client = RedisClient.create("redis://localhost:6379");
        try (StatefulRedisConnection<String, String> connection = client.connect()) {
            // writeValueAsString wraps the JSON text in a JSON string literal, so a JSON value
            // reader gets back RULES itself as a String.
            connection.sync().set("mybatis-test:platform-mall:orm-cache-key", new ObjectMapper().writeValueAsString(RULES));
        } finally {
            client.shutdown();
        }
    }

    @Autowired
    MemberMapper memberMapper;

    @Autowired
    JdbcTemplate jdbcTemplate;

    @Autowired
    MybatisDecryptRule mybatisDecryptRule;

    @Autowired
    DecryptRuleLocalCacheRunner decryptRuleLocalCacheRunner;

    @Test
    void rulesComeFromRedis() throws Exception {
        // InitParameter filled the decrypt rule cache at start
        assertTrue(decryptRuleLocalCacheRunner.getLoadingCache().asMap().containsKey(Member.class.getName()));

        Member member = new Member();
        member.setPhone("13800000009");
        memberMapper.insert(member);

        String stored = jdbcTemplate.queryForObject("SELECT phone FROM t_member WHERE id = ?", String.class, member.getId());
        // The raw column must carry the marker, proving the insert used the rule from Redis.
        assertTrue(stored.startsWith("ENC("), stored);
        assertEquals("13800000009", mybatisDecryptRule.getDecryptValue(stored));
        assertEquals("13800000009", memberMapper.selectById(member.getId()).getPhone());
    }
}
