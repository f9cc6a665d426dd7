/*
 * Instance query parameter that adds a set of agent ids and a flag for whether agent data should
 * be queried. The fields start as null or false until they are set.
 */
package kd.bos.usercenter.model;

import java.util.Set;

public class AgentInstanceParam extends InstanceParam {
    private Set<Long> agentIds;
    private boolean queryAgent;

    public Set<Long> getAgentIds() {
        return agentIds;
    }

    public void setAgentIds(Set<Long> agentIds) {
        this.agentIds = agentIds;
    }

    public boolean isQueryAgent() {
        return queryAgent;
    }

    public void setQueryAgent(boolean queryAgent) {
        this.queryAgent = queryAgent;
    }
}
