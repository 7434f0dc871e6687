package cn.jalbenia.starter.mybatis.data.security.rewrite.condition;

import cn.jalbenia.starter.mybatis.data.security.enums.SqlDmlTypeEnum;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * Dml语句的解密加密 rewrite条件
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DmlDecryptEncryptCondition {
    /**
     * SQL类型
     */
    private SqlDmlTypeEnum sqlDmlTypeEnum;

    /**
     * 解密加密条件
     */
    private List<DecryptEncryptCondition> encryptConditions;

}
