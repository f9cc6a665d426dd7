/*
 * Runs ProductUtils.setAccount on each entity, which fills the account fields when it succeeds.
 * Any non-null message it returns marks that entity as failed.
 */
package kd.bos.usercenter.plugin;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class ProductDcRefreshValidator extends AbstractValidator {

	@Override
	public void validate() {
		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			String errorMessage = ProductUtils.setAccount(dataEntity.getDataEntity());
			if (errorMessage != null) {
				this.addErrorMessage(dataEntity, errorMessage);
			}
		}
	}
}
