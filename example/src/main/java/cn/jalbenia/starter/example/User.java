package cn.jalbenia.starter.example;

import cn.jalbenia.starter.common.annotation.DataSecurity;
import cn.jalbenia.starter.common.enums.DesensitizedType;

import lombok.Data;

/**
 * 用户
 */
@Data
public class User {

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
     * 备用手机号，逗号分隔，每一项单独加密
     */
    @DataSecurity(decrypt = true, delimiter = ",")
    private String backupPhones;
}
