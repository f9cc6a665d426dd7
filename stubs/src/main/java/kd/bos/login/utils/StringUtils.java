/*
 * Stand-in for the host platform's login StringUtils: the same checks and random words as the util
 * StringUtils.
 */
package kd.bos.login.utils;

public class StringUtils extends kd.bos.util.StringUtils {
}
