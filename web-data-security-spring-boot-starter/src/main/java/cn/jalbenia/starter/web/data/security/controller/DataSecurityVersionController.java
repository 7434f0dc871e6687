/*
 * One paged endpoint under /security/version reads the version records of a service's encryption
 * configuration through the IDataSecurityVersion bean and wraps the page in a Result.
 */
package cn.jalbenia.starter.web.data.security.controller;

import cn.jalbenia.starter.common.util.Page;
import cn.jalbenia.starter.web.data.security.IDataSecurityVersion;
import cn.jalbenia.starter.web.data.security.entity.Query;
import cn.jalbenia.starter.web.data.security.entity.Result;

import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 功能描述: 加解密配置版本记录 Controller
 *
 */
@RestController
@RequestMapping("/security/version")
@ConditionalOnBean(IDataSecurityVersion.class)
public class DataSecurityVersionController {

    public final IDataSecurityVersion dataSecurityVersion;

    /**
     * 分页获取 加解密配置版本记录
     * @param query 分页参数
     * @return
     * @throws Exception
     */
    @GetMapping("/page")
    public Result<Page> getRecords(Query query) throws Exception {
        // Query fields bind from request parameters. current and size must be present, because
        // intValue on a missing value throws before the lookup.
        return new Result(dataSecurityVersion.getRecords(query.getServiceName(),
                query.getCurrent().intValue(), query.getSize().intValue(), query.getVersion()));
    }

    public DataSecurityVersionController(IDataSecurityVersion dataSecurityVersion) {
        this.dataSecurityVersion = dataSecurityVersion;
    }
}
