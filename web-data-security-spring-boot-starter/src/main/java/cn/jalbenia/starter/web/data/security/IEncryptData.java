package cn.jalbenia.starter.web.data.security;

/**
 * 功能描述: 加密接口
 *
 */
public interface IEncryptData {

    String handlerEncryptData(String tableName, String data) throws Exception;

    boolean isDecryptData(String data);
    /**
     * 加密后查询
     * @param selectData 需要查询的数据
     * @return 加密后的字符串
     * @throws Exception 加密异常
     */
    String selectEncryptData(String selectData) throws Exception;

}
