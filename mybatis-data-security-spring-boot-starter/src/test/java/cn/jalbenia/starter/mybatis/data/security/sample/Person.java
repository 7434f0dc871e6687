/*
 * Test entity for t_person; the tests expect phone, idCard and email to be encrypted and name to
 * stay plain.
 */
package cn.jalbenia.starter.mybatis.data.security.sample;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

/**
 * The entity of t_person, for the tests of this package.
 */
@Data
@TableName("t_person")
public class Person {

    @TableId(type = IdType.AUTO)
    private Long id;
    private String name;
    private String phone;
    private String idCard;
    private String email;

    /**
     * Not a column, so MyBatis-Plus leaves it out of inserts and updates; only selectWithContact
     * fills it.
     */
    @TableField(exist = false)
    private Contact contact;

    @Data
    public static class Contact {
        private String phone;
    }
}
