/*
 * Maps a service interface name to an implementation class name and returns the container's
 * singleton for that class. Only "IUserCenterService" is registered, so any other name ends in a
 * KDBizException.
 */
package kd.bos.usercenter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.instance.Instance;

public class ServiceFactory {

	private static final Map<String, String> SERVICES = new HashMap<>(1);

	static {
		SERVICES.put("IUserCenterService", "kd.bos.usercenter.impl.UserCenterServiceImpl");
	}

	public static Object getService(String serviceName) {
		String className = SERVICES.get(serviceName);

		// An unregistered name gets a localized message formatted with the requested name and the
		// running app name.
		if (className == null) {
			String appName = Instance.getAppName();
			String msg = ResManager.getKDString("BosUsercenter_6", "bos-usercenter",
					new Object[0]);
			throw new KDBizException(String.format(msg, serviceName, appName));
		}

		return TypesContainer.getOrRegisterSingletonInstance(className);
	}
}
