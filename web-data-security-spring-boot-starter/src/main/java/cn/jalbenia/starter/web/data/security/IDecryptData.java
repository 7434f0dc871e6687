package cn.jalbenia.starter.web.data.security;

/**
 * 功能描述: 解密接口
 *
 */
public interface IDecryptData {

    /**
     * 解密
     * @param decryptData 需要解密的字符串
     * @return 解密后的字符串
     * @throws Exception 解密异常
     */
    String handlerDecryptData(String decryptData) throws Exception;

}
