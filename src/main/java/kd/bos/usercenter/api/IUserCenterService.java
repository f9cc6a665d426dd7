/*
 * Contract for querying agents, product and agent instances, the current user, tenant, product and
 * agent, plus license, permission and ERP calls. Only the three query maps and the four getCurrent
 * methods must be implemented. Every other method has a default that returns a fixed answer. An
 * implementation that overrides nothing reports no agents, passes every permission check, fails
 * every license check and counts zero seats.
 */
package kd.bos.usercenter.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.usercenter.model.Agent;
import kd.bos.usercenter.model.AgentInstance;
import kd.bos.usercenter.model.BaseEntity;
import kd.bos.usercenter.model.IgaResult;
import kd.bos.usercenter.model.InstanceParam;
import kd.bos.usercenter.model.LicenseGroup;
import kd.bos.usercenter.model.Product;
import kd.bos.usercenter.model.ProductInstance;
import kd.bos.usercenter.model.QueryParam;
import kd.bos.usercenter.model.Tenant;
import kd.bos.usercenter.model.User;

/**
 * Description: usercenter service
 *
 */
public interface IUserCenterService {

	Map<Long, Agent> getAgents(QueryParam queryParam);

	Map<Long, ProductInstance> getProductInstances(InstanceParam queryParam);

	Map<Long, AgentInstance> getAgentInstances(InstanceParam queryParam);

	/**
	 * 业务获取IGA接口，开发者有业务需求，可实现其方法
	 *
	 * @return 用户对应的不同IGA环境
	 */
	default IgaResult<List<Agent>> getUserAgents() {
		return IgaResult.success(null);
	}

	/**
	 * 业务获取IGA接口，开发者有业务需求，可实现其方法
	 *
	 * @return 用户对应的不同IGA环境
	 */
	default IgaResult<List<Agent>> getUserAgents(String localeid) {
		return IgaResult.success(null);
	}

	/**
	 * 业务获取IGA接口，开发者有业务需求，可实现其方法
	 *
	 * @param agentNum
	 * @param permItemId
	 */
	default IgaResult<Boolean> checkUserAgentPerm(String agentNum, String permItemId) {
		// By default every agent and permission item passes.
		return IgaResult.success(Boolean.TRUE);
	}

	/**
	 * 获取某个应用数据有权限使用的组织
	 *
	 * @param agentNum
	 * @param permItemId
	 * @return {@link Set}
	 */
	default IgaResult<Set<BaseEntity>> getHasPermUsedOrgs(String agentNum, String permItemId) {
		return IgaResult.success(null);
	}

	/**
	 * 获取IGA许可证信息
	 *
	 * @return 所有IGA环境
	 */
	default IgaResult<List<Agent>> getUserAgentLicense() {
		return IgaResult.success(null);
	}

	/**
	 * 判断agentNum是否拥有licenseCode对应的许可
	 *
	 * @param agentNum
	 * @param licenseCode
	 */
	default IgaResult<Boolean> checkUserAgentLicense(String agentNum, String licenseCode) {
		// By default the license check fails, the opposite of checkUserAgentPerm, so license
		// gating stays closed until an implementation answers.
		return IgaResult.success(Boolean.FALSE);
	}
	
	/**
	 * 判断datacenter是否拥有licenseCode对应的试用许可
	 *
	 * @param datacenter
	 *            环境号
	 * @param licenseCode
	 */
	default Boolean checkTrialLicense(String datacenter, String licenseCode) {
		// Unlike the other checks, this returns a bare Boolean rather than an IgaResult.
		return Boolean.FALSE;
	}

	/**
	 * 获取用户许可证的总人数。
	 *
	 * @param agentNum
	 * @param licenseCode
	 */
	default IgaResult<Integer> getTotalNumber(String agentNum, String licenseCode) {
		return IgaResult.success(0);
	}

	/**
	 * 获取用户许可证的剩余人数
	 *
	 * @param agentNum
	 * @param licenseCode
	 */
	default IgaResult<Integer> getRemainNumber(String agentNum, String licenseCode) {
		return IgaResult.success(0);
	}

	/**
	 * 根据请求参数信息更新请求的许可证组的分配人数;
	 *
	 * @param agentNum    环境id
	 * @param licenseCode 许可证编码
	 * @param count       需要分配的人数;
	 */
	default IgaResult<Boolean> updateLicGroupAssignCount(String agentNum, String licenseCode, int count) {
		// The default wraps false in a success result, so a success result alone does not mean the
		// count changed; callers must read the payload.
		return IgaResult.success(false);
	}

	/**
	 * 获取产品信息
	 */
	default IgaResult<Product> getProductInfo() {
		// By default this returns an empty Product rather than null.
		return IgaResult.success(new Product());
	}

	default IgaResult<List<LicenseGroup>> getGroupInfo(String agentNum, List<String> licenseCode) {
		// By default the codes are ignored and an empty list of capacity zero comes back.
		return IgaResult.success(new ArrayList<>(0));
	}

	IgaResult<User> getCurrentUser();

	IgaResult<Tenant> getCurrentTenant();

	IgaResult<ProductInstance> getCurrentProduct(boolean isQueryTenant);

	IgaResult<AgentInstance> getCurrentAgent(String agentNumber, boolean isQueryTenant);

	/**
	 * 服务接口调用
	 * @param apiCode api对应code
	 * @param params 请求api参数,String 类型
	 */
	default IgaResult<Map> redirectToGetApi(int apiCode, String params) {
		// The API and ERP defaults below return a bare IgaResult from the no-arg constructor
		// instead of a success result.
		return new IgaResult<>();
	}

	/**
	 * 上报ERP数据
	 * @param type 数据类型
	 * @param data 上报的数据
	 */
	default IgaResult<Boolean> reportDataFromErp(String type, Map<String, Object> data) {
		return new IgaResult<>();
	}

	default IgaResult<Map<String,String>> getErpCredential(String datacenter, String appType) {
		return new IgaResult<>();
	}

	default String getLLMSecret(String agentNumber) throws Exception {
		return "";
	}
}
