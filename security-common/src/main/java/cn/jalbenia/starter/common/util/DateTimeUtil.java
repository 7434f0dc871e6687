package cn.jalbenia.starter.common.util;

import java.time.format.DateTimeFormatter;

/**
 * @Description java.time类型统一使用的日期时间格式
 */
public class DateTimeUtil {

    /**
     * 长日期 yyyy-MM-dd HH:mm:ss
     */
    public static final DateTimeFormatter DATETIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * 短日期 yyyy-MM-dd
     */
    public static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    /**
     * 时间 HH:mm:ss
     */
    public static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm:ss");
}
