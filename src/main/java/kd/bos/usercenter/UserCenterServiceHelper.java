/*
 * Static pass-throughs that forward agent, product-instance and agent-instance queries to the user
 * center service and return its maps keyed by Long id.
 */
package kd.bos.usercenter;

import java.util.Map;

import kd.bos.usercenter.api.IUserCenterService;
import kd.bos.usercenter.impl.UserCenterServiceImpl;
import kd.bos.usercenter.model.Agent;
import kd.bos.usercenter.model.AgentInstance;
import kd.bos.usercenter.model.InstanceParam;
import kd.bos.usercenter.model.ProductInstance;
import kd.bos.usercenter.model.QueryParam;

public class UserCenterServiceHelper {

    private UserCenterServiceHelper() {

    }

    /**
     * Builds a new UserCenterServiceImpl on every call instead of going through ServiceFactory, so
     * this helper never shares one service instance between calls.
     */
    private static IUserCenterService getService() {
        return new UserCenterServiceImpl();
    }

    public static Map<Long, Agent> getAgents(QueryParam queryParam) {
        return getService().getAgents(queryParam);
    }

    public static Map<Long, ProductInstance> getProductInstances(InstanceParam queryParam) {
        return getService().getProductInstances(queryParam);
    }

    public static Map<Long, AgentInstance> getAgentInstances(InstanceParam queryParam) {
        return getService().getAgentInstances(queryParam);
    }
}
