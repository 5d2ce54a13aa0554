/*
 * Returns the current user's id taken from RequestContext.get().
 */
package kd.fi.bcm.common.util;

import kd.bos.context.RequestContext;

/**
 * 当前用户
 */
public class UserUtils {

    private UserUtils() {
    }

    public static long getUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
