/*
 * MyBatis-Plus entity for t_user. When it is returned from an @ApiDataSecurity endpoint, the API
 * starter decrypts phone and each comma-separated backup phone, and masks name. backupPhones is
 * marked as not a column, so MyBatis-Plus leaves it out of the SQL it builds.
 */
package cn.jalbenia.starter.example;

import cn.jalbenia.starter.common.annotation.DataSecurity;
import cn.jalbenia.starter.common.enums.DesensitizedType;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

/**
 * 用户, 存于t_user
 */
@Data
@TableName("t_user")
public class User {

    @TableId(type = IdType.AUTO)
    private Long id;

    /**
     * 姓名，输出时脱敏
     */
    @DataSecurity(desensitizedType = DesensitizedType.CHINESE_NAME)
    private String name;

    /**
     * 手机号，存储为密文，输出时解密
     */
    @DataSecurity(decrypt = true)
    private String phone;

    /**
     * 身份证号，存储为密文，读出时解密并脱敏
     */
    private String idCard;

    /**
     * 备用手机号，逗号分隔，每一项单独加密
     */
    @DataSecurity(decrypt = true, delimiter = ",")
    @TableField(exist = false)
    private String backupPhones;
}
