package cn.jalbenia.starter.web.data.security.entity;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * @description 加解密配置的版本记录
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class DataSecurityVersionBO {

    /**
     * 应用服务名称
     */
    private String serviceName;

    /**
     * 版本号, 配置与用户ID的MD5
     */
    private String version;

    /**
     * 该版本的配置JSON
     */
    private String versionValue;

    /**
     * 创建时间
     */
    private Date createTime;

    /**
     * 用户ID
     */
    private String userId;
}
