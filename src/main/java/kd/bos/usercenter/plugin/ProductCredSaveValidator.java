/*
 * Rejects product credential rows that lack a tenant, account, app id or app secret, or whose
 * tenant and account pair is already held by another stored credential. A first pass builds one
 * query filter per row that has a tenant. The cached load then fetches the clashing records, and a
 * second pass checks every row against the key set built from them.
 */
package kd.bos.usercenter.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

class ProductCredSaveValidator extends AbstractValidator {

	@Override
	public void validate() {

		ExtendedDataEntity[] dataEntities = getDataEntities();
		// Rows without a tenant add no filter here; the second pass flags them as incomplete
		// instead.
		List<QFilter> filters = new ArrayList<>(dataEntities.length);
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject dynamicObject = dataEntity.getDataEntity();
			if (dynamicObject.getDynamicObject("tenant") != null) {
				// 生成查询条件
				String account = dynamicObject.getString("account");

				// An empty account or app number is replaced by a single space before it goes into
				// the filter.
				if (StringUtils.isEmpty(account)) {
					account = " ";
				}
				String appnumber = dynamicObject.getString("appnumber");

				if (StringUtils.isEmpty(appnumber)) {
					appnumber = " ";
				}

				// The id inequality keeps a credential that is already saved from matching itself
				// when it is saved again.
				filters.add(new QFilter("tenant", "=", dynamicObject.getDynamicObject("tenant").getPkValue())
						.and("account", "=", account).and("appnumber", "=", appnumber)
						.and("id", "!=", dynamicObject.getPkValue()));
			}
		}
		Map<Object, DynamicObject> productcredential = BusinessDataServiceHelper.loadFromCache("iga_productcredential",
				"tenant,account", filters.stream().reduce(QFilter::or).map(filter -> new QFilter[] {filter}).orElse(new QFilter[] {}));

		// Keys are the tenant primary key, an underscore, then the account. For example, tenant
		// 100 with account "admin" gives "100_admin". The app number is not part of the key.
		Set<String> productcredentialString = productcredential.values().stream()
				.map(dynamicObject -> dynamicObject.getDynamicObject("tenant").getPkValue() + "_"
						+ dynamicObject.getString("account"))
				.collect(Collectors.toSet());
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject dynamicObject = dataEntity.getDataEntity();
			DynamicObject tenant = dynamicObject.getDynamicObject("tenant");
			String account = dynamicObject.getString("account");
			String appid = dynamicObject.getString("appid");
			String appsecret = dynamicObject.getString("appsecret");
			// The two checks are independent, so one row can receive both error messages.
			if (tenant == null || StringUtils.isEmpty(account) || StringUtils.isEmpty(appid)
					|| StringUtils.isEmpty(appsecret)) {
				this.addErrorMessage(dataEntity, ResManager
						.getKDString("ProductCredSaveServicePlugin_1", "bos-usercenter", new Object[] {}));
			}

			// The null check comes first because a row without a tenant has no primary key to
			// build a key from.
			if (tenant != null && productcredentialString.contains(tenant.getPkValue() + "_" + account)) {
				this.addErrorMessage(dataEntity, ResManager
						.getKDString("ProductCredSaveServicePlugin_2", "bos-usercenter", new Object[] {}));
			}

		}
	}

}
