/*
 * Stand-in for the host platform's AbstractValidator: checks the records of an operation and
 * keeps an error message for each record it refuses.
 */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities;
    private final List<OperateErrorInfo> errors = new ArrayList<>();

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        OperateErrorInfo error = new OperateErrorInfo(null, ErrorLevel.Error, dataEntity.getDataEntity().getPkValue(),
            null, null);
        error.setMessage(message);
        error.setDataEntity(dataEntity);
        errors.add(error);
    }

    public List<OperateErrorInfo> getErrors() {
        return errors;
    }
}
