/*
 * MyBatis-Plus mapper that gives User its CRUD operations through BaseMapper, with no custom SQL.
 */
package cn.jalbenia.starter.example;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface UserMapper extends BaseMapper<User> {
}
