/*
 * Plain holder for the IGA session's ERP access token, ERP URL, instance id and ERP account id,
 * with no validation; each field stays null until set.
 */
package kd.bos.usercenter.auth.model;

public class IgaSessionInfo {

	private String erpAccessToken;
	private String erpUrl;
	private Long instanceId;
	private String erpAccountId;

	public Long getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(Long instanceId) {
		this.instanceId = instanceId;
	}

	public String getErpAccessToken() {
		return erpAccessToken;
	}

	public void setErpAccessToken(String erpAccessToken) {
		this.erpAccessToken = erpAccessToken;
	}

	public String getErpUrl() {
		return erpUrl;
	}

	public void setErpUrl(String erpUrl) {
		this.erpUrl = erpUrl;
	}

	public String getErpAccountId() {
		return erpAccountId;
	}

	public void setErpAccountId(String erpAccountId) {
		this.erpAccountId = erpAccountId;
	}
}
