package cn.jalbenia.starter.api.data.security.rewrite;

import cn.jalbenia.starter.api.data.security.rule.ApiDecryptRule;
import cn.jalbenia.starter.common.annotation.DataSecurity;
import cn.jalbenia.starter.common.enums.DesensitizedType;
import cn.jalbenia.starter.common.util.ClassUtil;
import cn.jalbenia.starter.common.util.DesensitizedExecutor;
import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.NumberUtil;
import cn.hutool.core.util.StrUtil;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description 将对象的敏感字段解密的改写器
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DecryptObjectRewriter {

    private static final Logger log = LoggerFactory.getLogger(DecryptObjectRewriter.class);

    private ApiDecryptRule apiDecryptRule;


    /**
     * 判断对象是否为jdk基本类型
     *
     * @param clz 类型
     * @return boolean
     */
    public boolean isPrimitive(Class<?> clz) {
        // Any exception from the check is logged and reported as non-primitive, so the caller
        // treats the type as an object.
        try {
            return ClassUtil.isPrimitive(clz);
        } catch (Exception e) {
            log.error("判断对象是否为jdk基本类型时异常: {}", e.getMessage());
            return false;
        }
    }

    /**
     * 对对象的敏感字段进行解密
     *
     * @param object 任意对象
     * @throws IllegalAccessException 非法访问异常
     * @throws BadPaddingException 错误填充异常
     * @throws IllegalBlockSizeException 非法块异常
     * @throws InvalidAlgorithmParameterException 请求算法参数异常
     * @throws NoSuchAlgorithmException 算法异常
     * @throws InvalidKeyException key非法异常
     * @throws NoSuchPaddingException 填充异常
     * @throws UnsupportedEncodingException 编码异常
     */
    public void rewriter(Object object)
            throws IllegalAccessException, BadPaddingException, IllegalBlockSizeException,
            InvalidAlgorithmParameterException, NoSuchAlgorithmException, InvalidKeyException,
            NoSuchPaddingException, UnsupportedEncodingException {
        rewriter(object, Collections.newSetFromMap(new IdentityHashMap<>()));
    }

    /**
     * 对对象的敏感字段进行解密, visited 为本次遍历已改写的对象, 再次遇到(如反向引用)时跳过
     */
    protected void rewriter(Object object, Set<Object> visited)
            throws IllegalAccessException, BadPaddingException, IllegalBlockSizeException,
            InvalidAlgorithmParameterException, NoSuchAlgorithmException, InvalidKeyException,
            NoSuchPaddingException, UnsupportedEncodingException {
        // A null object, or a null element inside an array, collection or map value, ends this
        // branch without error.
        if (null == object) {
            return;
        }

        if (object.getClass().isPrimitive()) {
            return;
        }
        if (object.getClass().isInterface()) {
            return;
        }

        Class<?> clazz = object.getClass();
        List<Field> classFieldList = ClassUtil.getAllClassFields(clazz);
        // A class with no fields has nothing to decrypt.
        if (CollectionUtil.isEmpty(classFieldList) || !visited.add(object)) {
            return;
        }

        // Crypto exceptions propagate out of the whole walk. Fields handled before the failure
        // keep their rewritten values.
        processFields(object, classFieldList, visited);
    }

    /**
     * 遍历对象的字段列表, 并设置字段值为解密的新值
     *
     * @param object     对象
     * @param classFieldList 字段列表
     * @param visited 本次遍历已改写的对象
     * @throws IllegalAccessException 非法访问异常
     * @throws BadPaddingException 错误填充异常
     * @throws IllegalBlockSizeException 非法块异常
     * @throws InvalidAlgorithmParameterException 请求算法参数异常
     * @throws NoSuchAlgorithmException 算法异常
     * @throws InvalidKeyException key非法异常
     * @throws NoSuchPaddingException 填充异常
     * @throws UnsupportedEncodingException 编码异常
     */
    protected void processFields(Object object, List<Field> classFieldList, Set<Object> visited)
            throws IllegalAccessException, BadPaddingException, IllegalBlockSizeException,
            NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException,
            InvalidKeyException, UnsupportedEncodingException {
        for (Field field : classFieldList) {
            if (null == field) {
                continue;
            }

            // Access is forced so private fields can be read and replaced. The object is changed
            // in place.
            field.setAccessible(true);
            Object value = field.get(object);
            if (null == value) {
                continue;
            }

            // The branches below test the runtime class of the value, not the declared field type.
            // A field declared Object that holds a List is still walked.
            Class<?> type = value.getClass();
            // 数组
            if (type.isArray()) {
                // Each element is rewritten through its own fields. The array slots are never
                // reassigned, so only mutable element objects change.
                int len = Array.getLength(value);
                for (int i = 0; i < len; i++) {
                    Object arrayObject = Array.get(value, i);
                    this.rewriter(arrayObject, visited);
                }
                continue;
            }
            // 集合
            if (value instanceof Collection) {
                Collection<?> c = (Collection<?>) value;
                Iterator<?> it = c.iterator();
                while (it.hasNext()) {
                    Object collectionObj = it.next();
                    this.rewriter(collectionObj, visited);
                }
                continue;
            }
            // Map
            if (value instanceof Map) {
                Map<?, ?> m = (Map<?, ?>) value;
                Set<?> set = m.entrySet();
                // Only map values are walked. Keys are left untouched.
                for (Object o : set) {
                    Map.Entry<?, ?> entry = (Map.Entry<?, ?>) o;
                    Object mapVal = entry.getValue();
                    this.rewriter(mapVal, visited);
                }
                continue;
            }

            // 自定义对象, 非jdk的基本类型
            if (!type.isPrimitive() && !StrUtil.startWith(type.getPackage().getName(), "javax.") && !StrUtil.startWith(type.getPackage().getName(), "java.")) {
                if (!StrUtil.startWith(field.getType().getName(), "javax.")) {
                    if (!StrUtil.startWith(field.getName(), "java.")) {
                        this.rewriter(value, visited);
                        continue;
                    }
                }
            }
            // 只处理声明类型为String或Number的字段
            if (String.class.equals(field.getType()) || Number.class.equals(field.getType())) {
                DataSecurity dataSecurityAnnotation = field.getDeclaredAnnotation(DataSecurity.class);
                processField(object, field, dataSecurityAnnotation);
            }

        }

    }

    /**
     * 对jdk基本类型的字段进行解密处理
     *
     * @param object 对象
     * @param field 字段
     * @param dataSecurity 注解实体
     * @throws IllegalAccessException 非法访问异常
     * @throws BadPaddingException 错误填充异常
     * @throws IllegalBlockSizeException 非法块异常
     * @throws InvalidAlgorithmParameterException 请求算法参数异常
     * @throws NoSuchAlgorithmException 算法异常
     * @throws InvalidKeyException key非法异常
     * @throws NoSuchPaddingException 填充异常
     * @throws UnsupportedEncodingException 编码异常
     */
    protected void processField(Object object, Field field, DataSecurity dataSecurity) throws IllegalAccessException, BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, InvalidKeyException, NoSuchPaddingException, UnsupportedEncodingException {
        if (null == dataSecurity) {
            return;
        }

        // Go on only when decryption is requested or a desensitized type other than DEFAULT_SKIP
        // is set.
        if (!(dataSecurity.decrypt() || dataSecurity.desensitizedType() != DesensitizedType.DEFAULT_SKIP)) {
            return;
        }

        String objectValue = String.valueOf(field.get(object));
        // The value is non-null here because processFields skips nulls. Blank text is left as it
        // is.
        if (StrUtil.isNotBlank(objectValue)) {
            // 字段有注解, 且添加了分隔符
            if (StrUtil.isNotEmpty(dataSecurity.delimiter())) {
                // 设置字段新值
                field.set(object, toFieldValue(field, this.delimiterHandler(dataSecurity, objectValue)));
                return;
            }

            /*
            无分隔符，直接值处理
             */
            // 需要解密，值解密
            if (dataSecurity.decrypt()) {
                // Decryption runs before desensitizing, so the mask is applied to plaintext.
                objectValue = this.apiDecryptRule.genericDecryptValue(objectValue);
            }
            // 不默认跳过内置脱敏类型，值脱敏
            if (dataSecurity.desensitizedType() != DesensitizedType.DEFAULT_SKIP) {
                // 根据脱敏类型调用脱敏算法进行脱敏处理
                // 注意，需要解密时objectValue变量在这里已经被赋值为解密后的内容了
                objectValue = DesensitizedExecutor.desensitized(dataSecurity.desensitizedType(), objectValue);
            }
            // 设置字段新值
            field.set(object, toFieldValue(field, objectValue));
        }
    }

    /**
     * A Number field cannot take text: a result that is a number is set as one, and any other
     * result, such as a mask, clears the field.
     */
    protected Object toFieldValue(Field field, String value) {
        if (!Number.class.equals(field.getType())) {
            return value;
        }
        return NumberUtil.isNumber(value) ? NumberUtil.toBigDecimal(value) : null;
    }

    /**
     * 根据数据敏感类注解设置字段的分隔符处理
     *
     * @param dataSecurity 数据敏感类注解
     * @param originalValue 原始值
     * @return java.lang.String
     * @throws BadPaddingException 填充异常
     * @throws IllegalBlockSizeException 块异常
     * @throws InvalidAlgorithmParameterException 请求算法参数异常
     * @throws NoSuchAlgorithmException 算法异常
     * @throws InvalidKeyException key非法异常
     * @throws NoSuchPaddingException 填充异常
     * @throws UnsupportedEncodingException 编码异常
     */
    protected String delimiterHandler(DataSecurity dataSecurity, String originalValue)
            throws BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException,
            NoSuchAlgorithmException, InvalidKeyException, NoSuchPaddingException,
            UnsupportedEncodingException {
        // 字符串按分隔符转为列表
        List<String> originalValueList = StrUtil.split(String.valueOf(originalValue), dataSecurity.delimiter());
        // 存储列表元素解密和脱敏后的列表
        List<String> delimiterHandlerList = new ArrayList<>(originalValueList.size());
        // 需要单独解密列表中的每一项并脱敏
        for (String source : originalValueList) {
            // 需要解密
            if (dataSecurity.decrypt()) {
                // Each piece is decrypted on its own. The stored value must therefore hold
                // separately encrypted pieces, not one ciphertext of the whole string.
                source = this.apiDecryptRule.genericDecryptValue(source);
            }
            // 不跳过脱敏类型时脱敏
            if (dataSecurity.desensitizedType() != DesensitizedType.DEFAULT_SKIP) {
                source = DesensitizedExecutor.desensitized(dataSecurity.desensitizedType(), source);
            }
            delimiterHandlerList.add(source);
        }
        // The delimiter is split and joined literally, and empty pieces are kept. For example,
        // delimiter "," turns "a,b," into "a',b',".
        return StrUtil.join(dataSecurity.delimiter(), delimiterHandlerList);
    }
}
