/*
 * Reads and writes a user id kept as an attribute on the current servlet request, which it finds
 * through Spring's thread-bound RequestContextHolder.
 */
package cn.jalbenia.starter.web.data.security.util;

import cn.hutool.core.util.ObjectUtil;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class AuthUtil {

    static final String USER_ID = "userId";

    public static String getUserId() {
        Object object = getRequest().getAttribute(USER_ID);
        // An absent or empty attribute gives null; any other object comes back through toString.
        if (ObjectUtil.isEmpty(object)) {
            return null;
        }
        return object.toString();
    }

    public static void setUserId(String userId) {
        getRequest().setAttribute(USER_ID, userId);
    }

    public static HttpServletRequest getRequest() {
        RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
        // Gives null when no request is bound to the current thread; the cast assumes the bound
        // attributes are servlet-based.
        return ObjectUtil.isNull(requestAttributes) ? null : ((ServletRequestAttributes) requestAttributes).getRequest();
    }

}
