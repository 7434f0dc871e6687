/*
 * Holds API data security settings on top of the shared DataSecurityProperties: a flag that turns
 * on encryption of response content, off unless set, and a date-time pattern, defaulting to the
 * long form. The hand-written accessors and the equality, hash and text methods cover only these
 * two fields, not inherited ones.
 */
package cn.jalbenia.starter.api.data.security.properties;

import cn.jalbenia.starter.common.properties.DataSecurityProperties;
import lombok.Data;

/**
 * @Description API的数据安全配置类
 */
@Data
public class ApiDataSecurityProperties extends DataSecurityProperties {

    /**
     * 是否开启响应内容加密, 默认不开启(true-开启, false-不开启)
     */
    private boolean encryptResponseData = false;

    /**
     * 日期格式
     * 常用:
     *      短日期 yyyy-MM-dd
     *      长日期 yyyy-MM-dd HH:mm:ss
     */
    private String patternDatetime = "yyyy-MM-dd HH:mm:ss";

    public boolean isEncryptResponseData() {
        return encryptResponseData;
    }

    public String getPatternDatetime() {
        return patternDatetime;
    }

    public void setEncryptResponseData(boolean encryptResponseData) {
        this.encryptResponseData = encryptResponseData;
    }

    public void setPatternDatetime(String patternDatetime) {
        this.patternDatetime = patternDatetime;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof ApiDataSecurityProperties)) return false;
        final ApiDataSecurityProperties other = (ApiDataSecurityProperties) o;
        // A subclass that overrides canEqual can refuse here, which keeps equality symmetric
        // between the two classes.
        if (!other.canEqual(this)) return false;
        if (this.isEncryptResponseData() != other.isEncryptResponseData()) return false;
        final Object this$patternDatetime = this.getPatternDatetime();
        final Object other$patternDatetime = other.getPatternDatetime();
        // Null-safe: two null patterns count as equal.
        if (this$patternDatetime == null ? other$patternDatetime != null : !this$patternDatetime.equals(other$patternDatetime))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof ApiDataSecurityProperties;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        // For example, flag false and a null pattern give 1*59+97 = 156, then 156*59+43 = 9247.
        result = result * PRIME + (this.isEncryptResponseData() ? 79 : 97);
        final Object $patternDatetime = this.getPatternDatetime();
        result = result * PRIME + ($patternDatetime == null ? 43 : $patternDatetime.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "ApiDataSecurityProperties(encryptResponseData=" + this.isEncryptResponseData() + ", patternDatetime=" + this.getPatternDatetime() + ")";
    }
}
