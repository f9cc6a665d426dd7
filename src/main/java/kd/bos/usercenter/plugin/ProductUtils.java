/*
 * Resolves a product's account from the data centers found at its url and writes the account id,
 * number and localized name into the object. Returns null on success, or a localized message
 * giving the reason it could not. The save plugin and the refresh validator both call it.
 */
package kd.bos.usercenter.plugin;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.base.utils.BaseUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;

public class ProductUtils {
	public static String setAccount(DynamicObject productObj) {
		if (productObj == null) {
			return null;
		}
		// 禁用的产品不处理账套
		Boolean enable = productObj.getBoolean("enable");
		if (!enable) {
			return ResManager.getKDString("BosUsercenter_25", "bos-usercenter", new Object[0]);
		}

		List<Map<String, Object>> allDataCenters = BaseUtils.getAllDataCenters(productObj.getString("url"));
		if (allDataCenters.isEmpty()) {
			return ResManager.getKDString("BosUsercenter_1", "bos-usercenter", new Object[0]);
		}
		// 已保存的产品必须有账套
		String accountId = productObj.getString("account");
		// Only an object not yet loaded from the database may start with a blank account and have
		// one chosen for it.
		if (productObj.getDataEntityState().getFromDatabase() && StringUtils.isBlank(accountId)) {
			return ResManager.getKDString("BosUsercenter_26", "bos-usercenter", new Object[0]);
		}

		// 设置账套
		Map<String, Object> currentDataCenter = null;
		// The first matching entry wins. A blank account takes the first data center, otherwise
		// the entry with the same id is used. For example, account "9" against ids "1" and "2"
		// leaves currentDataCenter null.
		for (Map<String, Object> dataCenter : allDataCenters) {
			String id = String.valueOf(dataCenter.get("accountId"));
			// 传入账套为空时取第一个账套，否则取匹配的账套
			if (StringUtils.isBlank(accountId) || Objects.equals(accountId, id)) {
				accountId = id;
				currentDataCenter = dataCenter;
				break;
			}
		}

		if (currentDataCenter == null) {
			return ResManager.getKDString("BosUsercenter_27", "bos-usercenter", new Object[0]);
		}

		// Fields are written only after a match, so every early return leaves the object
		// unchanged.
		productObj.set("account", accountId);
		productObj.set("accountnumber", currentDataCenter.get("accountNumber"));
		// The stored locale string is reused, so values held for other locales carry over.
		ILocaleString accountname = productObj.getLocaleString("accountname");
		if (accountname == null) {
			accountname = new LocaleString();
		}
		accountname.setLocaleValue(String.valueOf(currentDataCenter.get("accountName")));
		productObj.set("accountname", accountname);

		return null;
	}
}
