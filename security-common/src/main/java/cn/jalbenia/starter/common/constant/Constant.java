/*
 * Holds the property-prefix strings used across the starter. Each one joins the root name, a dot
 * and a feature name taken from the package-private nested holder classes.
 */
package cn.jalbenia.starter.common.constant;

public class Constant {

    /**
     * Every operand is a compile-time constant, so this resolves to "jalbenia.data-security" even
     * though AMOS_SUN is declared further down. The next three resolve the same way, to
     * "jalbenia.event.rabbitmq", "jalbenia.redis" and "jalbenia.multi-redis".
     */
    public static final String AMOS_SUN_DATA_SECURITY = Constant.AMOS_SUN+Constant.POINT+DataSecurityConstant.DATA_SECURITY;
    public static final String AMOS_SUN_EVENT_RABBITMQ = Constant.AMOS_SUN+ Constant.POINT +EventConstant.EVENT+Constant.POINT+EventConstant.RABBITMQ;
    public static final String AMOS_SUN_REDIS = Constant.AMOS_SUN+Constant.POINT+RedisCacheConstant.REDIS;
    public static final String AMOS_SUN_MULTI_REDIS = Constant.AMOS_SUN+Constant.POINT+RedisCacheConstant.MULTI_REDIS;

    public static final String AMOS_SUN = "jalbenia";

    public static final String POINT = ".";

    public static final String COLON = ":";

    class DataSecurityConstant {
        protected static final String DATA_SECURITY = "data-security";
    }

    class EventConstant {
        protected static final String EVENT = "event";
        protected static final String RABBITMQ = "rabbitmq";
    }

    class RedisCacheConstant {
        protected static final String REDIS = "redis";
        protected static final String MULTI_REDIS = "multi-redis";
    }
}
