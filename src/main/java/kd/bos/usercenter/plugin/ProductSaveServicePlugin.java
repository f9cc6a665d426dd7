/*
 * Fills the account fields on each product before save by calling ProductUtils.setAccount while
 * validators are registered. The returned message is discarded, so this step never blocks the
 * save.
 */
package kd.bos.usercenter.plugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

public class ProductSaveServicePlugin extends AbstractOperationServicePlugIn {

	/**
	 * 保存前设置产品账套信息
	 * 
	 * @param e
	 *            事件参数
	 */

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		DynamicObject[] data = e.getDataEntities();
		if (data == null || data.length == 0) {
			return;
		}

		for(DynamicObject productObj : data) {
			ProductUtils.setAccount(productObj);
		}
	}

}
