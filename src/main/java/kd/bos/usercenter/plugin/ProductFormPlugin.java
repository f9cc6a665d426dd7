/*
 * Keeps the product form's account choice in step with the data centers found at its url. Binding
 * data, changing the url and a successful getaccount operation all rebuild the account dropdown
 * and pick the current account. Changing the account only re-resolves its details. setDataCenters
 * finds the matching data center, and setCurrentDataCenter writes the account id, number and
 * localized name into the model.
 */
package kd.bos.usercenter.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.base.utils.BaseUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ProductFormPlugin extends AbstractFormPlugin {

	@Override
	public void afterBindData(EventObject e) {
		this.setDataCenters(true);
		// Filling the account fields through setValue marks the model as changed. Resetting the
		// flag keeps a freshly opened form from counting as edited.
		getModel().setDataChanged(false);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String propName = e.getProperty().getName();

		if (Objects.equals(propName, "url")) {
			List<Map<String, Object>> allDataCenters = this.setDataCenters(true);
			// An empty list means the url yielded no data centers. By this point setDataCenters
			// has already cleared the account fields.
			if (allDataCenters.isEmpty()) {
				this.getView().showTipNotification(
						ResManager.getKDString("BosUsercenter_1", "bos-usercenter", new Object[0]));
			}
		} else if (Objects.equals(propName, "account")) {
			// The dropdown already holds the full list, so only the account number and name need
			// to follow the new choice.
			this.setDataCenters(false);
		}
	}

	/**
	 * 设置账套信息
	 */
	private List<Map<String, Object>> setDataCenters(boolean isInitCombo) {
		// Returns the full list so that callers can test whether any data center was found.
		DynamicObject dataEntity = this.getModel().getDataEntity();
		String accountId = dataEntity.getString("account");
		String url = dataEntity.getString("url");
		List<Map<String, Object>> allDataCenters = BaseUtils.getAllDataCenters(url);
		List<ComboItem> items = new ArrayList<>(allDataCenters.size());
		Map<String, Object> currentDataCenter = null;
		for (Map<String, Object> dataCenter : allDataCenters) {
			String id = String.valueOf(dataCenter.get("accountId"));
			// 账套表单取第一个账套为当前账套
			if ((StringUtils.isBlank(accountId) && currentDataCenter == null) || Objects.equals(accountId, id)) {
				currentDataCenter = dataCenter;
			}
			// 账套变化时不需要处理下拉
			if (isInitCombo) {
				String name = String.valueOf(dataCenter.get("accountName"));
				// The item's value and id are both the accountId, so the chosen value stored in
				// "account" is the same id compared above.
				ComboItem item = new ComboItem(new LocaleString(name), id);
				item.setId(id);
				items.add(item);
			}
		}

		this.setCurrentDataCenter(currentDataCenter);
		if (isInitCombo) {
			ComboEdit accountCombo = this.getView().getControl("account");
			accountCombo.setComboItems(items);
		}
		return allDataCenters;
	}

	/**
	 * 设置当前账套
	 * 
	 * @param currentDataCenter
	 *            当前账套
	 */
	private void setCurrentDataCenter(Map<String, Object> currentDataCenter) {
		// With no matching data center, all three account fields are emptied.
		if (currentDataCenter == null) {
			this.getModel().setValue("account", "");
			this.getModel().setValue("accountnumber", "");
			this.getModel().setValue("accountname", new LocaleString());
		} else {
			IDataModel dataModel = this.getModel();
			dataModel.setValue("account", currentDataCenter.get("accountId"));
			dataModel.setValue("accountnumber", currentDataCenter.get("accountNumber"));
			// The existing locale string is reused, so only the current-locale value is
			// overwritten and values held for other locales carry over.
			ILocaleString accountname = dataModel.getDataEntity().getLocaleString("accountname");
			if (accountname == null) {
				accountname = new LocaleString();
			}
			accountname.setLocaleValue(String.valueOf(currentDataCenter.get("accountName")));
			dataModel.setValue("accountname", accountname);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		String operateKey = args.getOperateKey();
		OperationResult operationResult = args.getOperationResult();
		// Failed operations are left as they are; only a success can be turned into an error
		// below.
		if (operationResult == null || !operationResult.isSuccess()) {
			return;
		}

		// 获取账套
		if (Objects.equals(operateKey, "getaccount")) {
			List<Map<String, Object>> allDataCenters = this.setDataCenters(true);
			if (allDataCenters.isEmpty()) {
				// Turns an otherwise successful getaccount into a failure when the url yields no
				// data centers.
				this.addOperationError(operationResult,
						ResManager.getKDString("BosUsercenter_1", "bos-usercenter", new Object[0]));
			}
			return;
		}
	}

	/**
	 * 添加操作错误信息
	 * 
	 * @param operationResult
	 *            操作结果
	 * @param message
	 *            错误消息
	 */
	private void addOperationError(OperationResult operationResult, String message) {
		// 错误发生，表示没有修改成功，所以需要将成功要素改为失败要素
		operationResult.getSuccessPkIds().clear();
		operationResult.setSuccess(false);
		// 创建错误信息，但不设置序号以及操作名称
		OperateErrorInfo operateErrorInfo = new OperateErrorInfo(null, ErrorLevel.Error, null, null, null);
		operateErrorInfo.setMessage(message);
		// With its success flag false and the success ids emptied, the result reports the message
		// as a plain error.
		operationResult.addErrorInfo(operateErrorInfo);
	}

}
