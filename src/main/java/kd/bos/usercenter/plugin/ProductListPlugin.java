/*
 * After a successful refreshdc operation that has at least one succeeded id, reloads the list so
 * the refreshed account values show. Other operations, and null results, leave the view untouched.
 */
package kd.bos.usercenter.plugin;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.util.CollectionUtils;

public class ProductListPlugin extends AbstractListPlugin {

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
		OperationResult operationResult = eventArgs.getOperationResult();
		if (operationResult == null) {
			return;
		}
		else if ("refreshdc".equals(eventArgs.getOperateKey())
				&& !CollectionUtils.isEmpty(operationResult.getSuccessPkIds())) {
			((ListView) this.getView()).refresh();
		}
	}
}
