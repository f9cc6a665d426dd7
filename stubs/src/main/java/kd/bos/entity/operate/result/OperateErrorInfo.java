/*
 * Stand-in for the host platform's OperateErrorInfo: one message of an operation, with its level
 * and the record it is about.
 */
package kd.bos.entity.operate.result;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo {
    private final String errorCode;
    private final ErrorLevel level;
    private final Object pkValue;
    private String message;
    private ExtendedDataEntity dataEntity;

    public OperateErrorInfo(String errorCode, ErrorLevel level, Object pkValue, Integer dataEntityIndex,
        String operationName) {
        this.errorCode = errorCode;
        this.level = level;
        this.pkValue = pkValue;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public ErrorLevel getLevel() {
        return level;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public ExtendedDataEntity getDataEntity() {
        return dataEntity;
    }

    public void setDataEntity(ExtendedDataEntity dataEntity) {
        this.dataEntity = dataEntity;
    }
}
