package cn.jalbenia.starter.web.data.security.entity;

import lombok.Data;

/**
 * @description 查询参数, 默认第一页
 */
@Data
public class Query {

    /**
     * 应用服务名称
     */
    private String serviceName;

    /**
     * 页码, 从1开始
     */
    private Integer current = 1;

    /**
     * 每页条数
     */
    private Integer size = 10;

    /**
     * 版本号
     */
    private String version;

    /**
     * 用户ID
     */
    private String userId;
}
