/*
 * MyBatis-Plus mapper for Member, offering only the inherited CRUD methods.
 */
package cn.jalbenia.starter.mybatis.data.security.sample;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface MemberMapper extends BaseMapper<Member> {
}
