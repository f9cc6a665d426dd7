/*
 * Stand-in for the host platform's LoginErrorCode: the error of a failed sign-in, whose message is
 * its argument.
 */
package kd.bos.exception;

public class LoginErrorCode {

    public static final ErrorCode loginBizException = new ErrorCode("loginBizException", "%s");
}
