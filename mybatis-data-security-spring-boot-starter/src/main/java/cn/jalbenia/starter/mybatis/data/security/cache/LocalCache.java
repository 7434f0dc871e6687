/*
 * Keeps one process-wide map from a class-name key to that class's reflected fields, shared by
 * every caller through static methods. Entries can be added one at a time, the whole map can be
 * cleared, or the map can be swapped out with refresh.
 */
package cn.jalbenia.starter.mybatis.data.security.cache;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * LocalCache
 * <p>
 * Member Cache
 */
public final class LocalCache {
    /**
     * 对象字段列表缓存
     */
    protected static volatile Map<String, List<Field>> objectFiledCacheMap = new ConcurrentHashMap<>(100);

    /**
     * 删除对象字段列表缓存
     */
    public static void removeObjectFiledCache() {
        objectFiledCacheMap.clear();
    }

    /**
     * 更新对象字段列表缓存
     *
     * @param objectClassName String
     * @param fieldList       List<Field>
     */
    public static void updateObjectFiledCache(String objectClassName, List<Field> fieldList) {
        objectFiledCacheMap.put(objectClassName, fieldList);
    }


    /**
     * 刷新本地字段缓存
     *
     * @param objectFiledCacheMap Map<String, List < Field>>
     */
    public static void refresh(Map<String, List<Field>> objectFiledCacheMap) {
        // The old map is emptied before the field is repointed, so anything still holding the
        // previous map sees it empty; the argument itself becomes the live map.
        LocalCache.objectFiledCacheMap.clear();
        LocalCache.objectFiledCacheMap = objectFiledCacheMap;
    }

    /**
     * 获取对象缓存
     *
     * @param objectClassName String
     * @return List<Field>
     */
    public static List<Field> getObjectFiledCache(String objectClassName) {
        if (LocalCache.objectFiledCacheMap.containsKey(objectClassName)) {
            return LocalCache.objectFiledCacheMap.get(objectClassName);
        }
        return null;
    }
}
