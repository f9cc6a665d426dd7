/*
 * Stand-in for the host platform's OperateErrorInfo: one message of an operation and the record it
 * is about.
 */
package kd.bos.entity.operate.result;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo {
    private String message;
    private ExtendedDataEntity dataEntity;

    public OperateErrorInfo(String errorCode, ErrorLevel level, Object pkValue, Integer dataEntityIndex,
        String operationName) {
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
