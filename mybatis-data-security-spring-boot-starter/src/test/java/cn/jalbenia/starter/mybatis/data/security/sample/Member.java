package cn.jalbenia.starter.mybatis.data.security.sample;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

/**
 * The entity of t_member, whose rules only Redis holds.
 */
@Data
@TableName("t_member")
public class Member {

    @TableId(type = IdType.AUTO)
    private Long id;
    private String phone;
}
