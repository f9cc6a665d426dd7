/*
 * Instance subtype for an agent's instance under a tenant. The agent starts as an empty Agent, so
 * callers can set its id before its details are loaded.
 */
package kd.bos.usercenter.model;

public class AgentInstance extends Instance {
    private final Agent agent = new Agent();

    public Agent getAgent() {
        return agent;
    }
}
