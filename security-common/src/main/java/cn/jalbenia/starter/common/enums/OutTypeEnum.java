/*
 * Names the two output encodings for encrypted results, each carrying a lowercase text label read
 * through getOutType.
 */
package cn.jalbenia.starter.common.enums;

public enum OutTypeEnum {
    //加密结果输出格式
    BASE64("base64"), HEX("hex");

    private String outType;

    OutTypeEnum(String outType) {
        this.outType = outType;
    }

    public String getOutType() {
        return outType;
    }

    public void setOutType(String outType) {
        this.outType = outType;
    }
}
