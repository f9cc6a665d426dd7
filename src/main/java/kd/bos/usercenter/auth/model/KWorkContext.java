/*
 * Adds nothing to YunzhijiaAppContext; KWorkService fills one with uid, mobile and email.
 */
package kd.bos.usercenter.auth.model;

import kd.bos.login.yunzhijia.YunzhijiaAppContext;

public class KWorkContext extends YunzhijiaAppContext {

    public KWorkContext() { 

    }
}
