/*
 * Result of a user-centre call: a code, a message, the data and a success flag. success and fail
 * build the common cases; a failed result whose code is the HTTP status 401 tells the caller that
 * the ERP did not accept its access token.
 */
package kd.bos.usercenter.model;

public class IgaResult<T> {
    private int code;
    private String message;
    private T data;
    private boolean success;

    public IgaResult() {
    }

    public IgaResult(int code, String message, T data, boolean success) {
        this.code = code;
        this.message = message;
        this.data = data;
        this.success = success;
    }

    public static <T> IgaResult<T> success(T data) {
        return new IgaResult<>(ResultCode.SUCCESS.getCode(), ResultCode.SUCCESS.getMessage(), data, true);
    }

    public static <T> IgaResult<T> fail(ResultCode resultCode) {
        return fail(resultCode.getCode(), resultCode.getMessage());
    }

    public static <T> IgaResult<T> fail(int code, String message) {
        return new IgaResult<>(code, message, null, false);
    }

    /**
     * HttpUtils returns fail(statusCode, ...) for a non-2xx reply, so 401 is the ERP's refusal of
     * the access token.
     */
    public boolean unauthorizedAccess() {
        return !success && code == 401;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
