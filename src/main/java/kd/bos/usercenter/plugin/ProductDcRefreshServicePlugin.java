/*
 * Refreshes the account set of products. It loads the fields the refresh needs, and
 * ProductDcRefreshValidator resolves and writes the account data into each entity. The entities
 * are then saved when the operation transaction ends, so the fields the validator wrote are
 * stored.
 */
package kd.bos.usercenter.plugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 刷新账套
 */
public class ProductDcRefreshServicePlugin extends AbstractOperationServicePlugIn {

	/**
	 * 准备操作所需属性
	 * 
	 * @param e
	 *            事件参数
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// ProductUtils.setAccount reads url, account and enable, and writes account, accountnumber
		// and accountname.
		e.getFieldKeys().add("url");
		e.getFieldKeys().add("account");
		e.getFieldKeys().add("accountnumber");
		e.getFieldKeys().add("accountname");
		e.getFieldKeys().add("enable");

	}

	/**
	 * 添加刷新账套校验器
	 * 
	 * @param e
	 *            事件参数
	 */
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new ProductDcRefreshValidator());
	}

	/**
	 * 在结束操作事务时
	 * 
	 * @param e
	 *            事件参数
	 */
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		// Without this save, the account values set during validation would not be kept.
		SaveServiceHelper.save(e.getDataEntities());
	}
}
