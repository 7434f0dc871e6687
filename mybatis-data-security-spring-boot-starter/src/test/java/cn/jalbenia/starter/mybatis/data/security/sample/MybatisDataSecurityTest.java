/*
 * Spring Boot integration tests that run the Person mapper against a real database to check the
 * starter end to end. Values written through MyBatis must be stored with the ENC( marker and read
 * back decrypted or masked. Lookups on an encrypted column must still match, and nested objects
 * must be decrypted. The helpers insert a Person, read the raw row with JdbcTemplate so no
 * decryption runs, and decrypt one stored value directly. The last test drives
 * CCJSQLStatementContext alone to check which placeholders it marks.
 */
package cn.jalbenia.starter.mybatis.data.security.sample;

import cn.jalbenia.starter.mybatis.data.security.core.CCJSQLStatementContext;
import cn.jalbenia.starter.mybatis.data.security.enums.SqlDmlTypeEnum;
import cn.jalbenia.starter.mybatis.data.security.rewrite.condition.DecryptEncryptCondition;
import cn.jalbenia.starter.mybatis.data.security.rewrite.condition.DmlDecryptEncryptCondition;
import cn.jalbenia.starter.mybatis.data.security.rule.MybatisDecryptRule;
import cn.jalbenia.starter.mybatis.data.security.rule.MybatisEncryptRule;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

@SpringBootTest
class MybatisDataSecurityTest {

    @Autowired
    PersonMapper personMapper;

    @Autowired
    JdbcTemplate jdbcTemplate;

    @Autowired
    MybatisEncryptRule mybatisEncryptRule;

    @Autowired
    MybatisDecryptRule mybatisDecryptRule;

    /**
     * Inserts through the mapper so the encrypt rewriter runs; with IdType.AUTO, MyBatis-Plus
     * writes the generated id back into the object the tests key on.
     */
    Person insert(String phone) {
        Person person = new Person();
        person.setName("张三");
        person.setPhone(phone);
        person.setIdCard("110101199003071012");
        person.setEmail("zhang@example.com");
        personMapper.insert(person);
        return person;
    }

    /**
     * Bypasses MyBatis so columns come back exactly as stored; the tests read them with upper-case
     * keys.
     */
    Map<String, Object> raw(Long id) {
        return jdbcTemplate.queryForMap("SELECT name, phone, id_card, email FROM t_person WHERE id = ?", id);
    }

    /**
     * Fails unless the value carries the ENC( marker, which shows it was stored encrypted, then
     * decrypts it with the decrypt rule.
     */
    String decrypt(Object value) throws Exception {
        assertTrue(String.valueOf(value).startsWith("ENC("), String.valueOf(value));
        return mybatisDecryptRule.getDecryptValue(String.valueOf(value));
    }

    @Test
    void insertStoresCiphertextAndSelectByIdDecryptsAndMasks() throws Exception {
        Long id = insert("13800000001").getId();

        Map<String, Object> row = raw(id);
        assertEquals("张三", row.get("NAME"));
        assertEquals("13800000001", decrypt(row.get("PHONE")));
        assertEquals("110101199003071012", decrypt(row.get("ID_CARD")));
        // encrypt=false: still encrypted on insert
        assertEquals("zhang@example.com", decrypt(row.get("EMAIL")));

        Person person = personMapper.selectById(id);
        assertEquals("13800000001", person.getPhone());
        // The 18-character id card keeps its first character and last two: 1, fifteen stars, then
        // 12.
        assertEquals("1***************12", person.getIdCard());
        assertEquals("zhang@example.com", person.getEmail());
    }

    @Test
    void selectAndDeleteByTheEncryptedColumn() {
        Long id = insert("13800000002").getId();

        // The match works only because the plain phone parameter is rewritten to the same
        // ciphertext that insert stored.
        Person found = personMapper.selectOne(new LambdaQueryWrapper<Person>().eq(Person::getPhone, "13800000002"));
        assertEquals(id, found.getId());
        assertEquals("13800000002", found.getPhone());

        assertEquals(1, personMapper.delete(new LambdaQueryWrapper<Person>().eq(Person::getPhone, "13800000002")));
        assertNull(personMapper.selectById(id));
    }

    @Test
    void updateEncryptsSetAndWhereValues() throws Exception {
        Long id = insert("13800000003").getId();

        Person change = new Person();
        change.setName("李四");
        change.setPhone("13900000003");
        change.setEmail("li@example.com");
        // The phone in the WHERE clause is encrypted too, so the update finds the row inserted
        // above.
        assertEquals(1, personMapper.update(change, new LambdaUpdateWrapper<Person>().eq(Person::getPhone, "13800000003")));

        Map<String, Object> row = raw(id);
        assertEquals("13900000003", decrypt(row.get("PHONE")));
        // encrypt=false: not encrypted on update
        assertEquals("li@example.com", row.get("EMAIL"));
        assertEquals("李四", personMapper.selectById(id).getName());
    }

    @Test
    void childObjectsAreDecrypted() {
        Long id = insert("13800000004").getId();

        // The query aliases phone to contact.phone, so the value can only be decrypted through the
        // nested Contact object.
        Person person = personMapper.selectWithContact(id);
        assertEquals("13800000004", person.getContact().getPhone());
    }

    @Test
    void markedValueIsNotEncryptedTwice() throws Exception {
        Object once = mybatisEncryptRule.getEncryptedValue("t_person", "phone", "13800000005", SqlDmlTypeEnum.UPDATE);
        // Passing the ciphertext back in returns it unchanged, so a value rewritten twice stays
        // the same.
        assertEquals(once, mybatisEncryptRule.getEncryptedValue("t_person", "phone", once, SqlDmlTypeEnum.UPDATE));
        // encrypt=false is encrypted on insert only
        assertEquals("x", mybatisEncryptRule.getEncryptedValue("t_person", "email", "x", SqlDmlTypeEnum.SELECT));
    }

    /**
     * Parses the SQL with the encrypt rule, checks the detected statement kind, and returns the
     * placeholders to encrypt.
     */
    List<DecryptEncryptCondition> conditions(String sql, SqlDmlTypeEnum type) throws Exception {
        DmlDecryptEncryptCondition condition = new CCJSQLStatementContext(sql, mybatisEncryptRule).findEncryptConditions();
        assertEquals(type, condition.getSqlDmlTypeEnum());
        return condition.getEncryptConditions();
    }

    static DecryptEncryptCondition person(String column, int index) {
        return new DecryptEncryptCondition("t_person", column, index);
    }

    @Test
    void statementContextFindsTheEncryptedParameters() throws Exception {
        // Indexes count every placeholder from 1, so phone is 2 and email is 3, while name, which
        // has no rule, only takes up index 1.
        assertEquals(Arrays.asList(person("phone", 2), person("email", 3)),
                conditions("INSERT INTO t_person (name, phone, email) VALUES (?, ?, ?)", SqlDmlTypeEnum.INSERT));
        // Without a column list no placeholder can be tied to a column, so nothing is marked.
        assertEquals(Collections.emptyList(), conditions("INSERT INTO t_person VALUES (?, ?, ?, ?, ?)", SqlDmlTypeEnum.INSERT));
        assertEquals(Arrays.asList(person("id_card", 2), person("phone", 4)),
                conditions("UPDATE t_person SET name = ?, id_card = ? WHERE id = ? AND phone = ?", SqlDmlTypeEnum.UPDATE));
        assertEquals(Arrays.asList(person("phone", 1)),
                conditions("DELETE FROM t_person WHERE phone = ? AND name = ?", SqlDmlTypeEnum.DELETE));
        assertEquals(Arrays.asList(person("phone", 2)),
                conditions("SELECT id FROM t_person WHERE name = ? AND phone = ?", SqlDmlTypeEnum.SELECT));
        // Counting runs on across the UNION and the JOIN, and alias c resolves to t_card.
        assertEquals(Arrays.asList(person("phone", 1), new DecryptEncryptCondition("t_card", "card_no", 2)),
                conditions("SELECT id FROM t_person WHERE phone = ? UNION SELECT person_id FROM t_card WHERE card_no = ?", SqlDmlTypeEnum.SELECT));
        assertEquals(Arrays.asList(person("phone", 1), new DecryptEncryptCondition("t_card", "card_no", 2)),
                conditions("SELECT p.id FROM t_person p JOIN t_card c ON c.person_id = p.id WHERE p.phone = ? AND c.card_no = ? AND c.name = ?", SqlDmlTypeEnum.SELECT));
    }
}
