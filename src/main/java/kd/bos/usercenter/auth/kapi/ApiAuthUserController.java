/*
 * Open API endpoint that turns an auth code into login details by reading two cache entries stored
 * under that code. Cached user info wins over an ERP ticket, and if neither exists the call fails.
 */
package kd.bos.usercenter.auth.kapi;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.CacheLoginData;
import kd.bos.login.model.AuthUserDTO;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiGetMapping;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.result.CustomApiResult;

import org.apache.commons.lang3.StringUtils;

/**
 *
 * @Description : 根据auth code获取登录用户信息
 * 
 */
@ApiController(value = "authen", desc = "auth")
@ApiMapping(value = "/authen")
public class ApiAuthUserController{

    private static Log logger = LogFactory.getLog(ApiAuthUserController.class);

    @ApiGetMapping(value = "/getUser", desc = "getUser")
    public CustomApiResult<AuthUserDTO> getUser(@ApiParam("auth code") String code) {
    	AuthUserDTO authUser = new AuthUserDTO();
    	// A blank code is rejected with 40028 before any cache lookup.
    	if(StringUtils.isBlank(code)){
    		return CustomApiResult.fail("40028","code is null");
    	}
    	String userInfo = CacheLoginData.getAttribute("grant_tikect",code);
        String erpTicket = CacheLoginData.getAttribute("erp_ticket",code);
        if(StringUtils.isBlank(code)){
        	logger.info(code + " is null");
    		return CustomApiResult.fail("40029","invalid code");
    	}
        if(StringUtils.isNotBlank(userInfo)){
            logger.debug("userInfo="+userInfo);
            // The cached value is comma-separated: the first part is the mobile number and an
            // optional second part is the email. For example, "a,b" sets mobile a and email b,
            // while "a" sets only the mobile.
            String[] userArray=userInfo.split(",");
            authUser.setMobile(userArray[0]);
            if(userArray.length>1){
                authUser.setEmail(userArray[1]);
            }
            return CustomApiResult.success(authUser);
        }
    	// Reached only when no user info is cached; the ERP ticket is the fallback, and if it is
    	// also missing the call fails with 40030.
    	if(StringUtils.isEmpty(erpTicket)) {
    		logger.info("user is null");
    		return CustomApiResult.fail("40030","user is null");
    	}
    	authUser.setErpTicket(erpTicket);
    	return CustomApiResult.success(authUser);
    }

}
