/*
 * MyBatis-Plus mapper for Person whose extra query maps the phone column onto the nested Contact
 * object, giving the decrypter a child to recurse into.
 */
package cn.jalbenia.starter.mybatis.data.security.sample;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface PersonMapper extends BaseMapper<Person> {

    /**
     * Reads the phone into the child object contact.
     */
    @Select("SELECT id, name, phone AS \"contact.phone\" FROM t_person WHERE id = #{id}")
    Person selectWithContact(Long id);
}
