/*
 * Turns Argument annotations into a key-to-value map used as binding arguments.
 */
package cn.jalbenia.starter.event.handler;

import cn.jalbenia.starter.event.annoation.Argument;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * ArgumentHolder
 *
 */
public interface ArgumentHolder {

    default Map<String, Object> getArguments(final Argument[] arguments) {

        Map<String, Object> argumentsMap = new HashMap<>(arguments.length);
        // A repeated key keeps the later value; an empty array yields an empty map.
        Arrays.asList(arguments).stream().forEach(source -> argumentsMap.put(source.key(), source.value()));
        return argumentsMap;
    }
}
