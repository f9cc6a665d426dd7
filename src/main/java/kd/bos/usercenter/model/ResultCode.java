/*
 * Result codes that pair a numeric status with a localized message. 200 means success, and 40000
 * to 40008 cover failures such as a missing API, tenant, agent, instance or URL, bad parameters
 * and data that already exists.
 */
package kd.bos.usercenter.model;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public enum ResultCode {
    /**
     * Each message is resolved through loadKDString on every getMessage call, using its resource
     * key in the bos-usercenter resource group, so it follows the caller's language.
     */
    SUCCESS(200, new MultiLangEnumBridge("执行成功。", "BosUsercenterMessage_1", "bos-usercenter")),
    API_NOT_FOUND(40000, new MultiLangEnumBridge("未找到指定编码的接口。", "BosUsercenterMessage_0", "bos-usercenter")),
    FAIL(40001, new MultiLangEnumBridge("执行失败。", "BosUsercenterMessage_2", "bos-usercenter")),
    TENANT_NOT_FOUND(40002, new MultiLangEnumBridge("未找到符合条件的企业租户信息。", "BosUsercenterMessage_3", "bos-usercenter")),
    AGENT_NOT_FOUND(40003, new MultiLangEnumBridge("未找到符合条件的智能体信息。", "BosUsercenterMessage_4", "bos-usercenter")),
    PRODUCT_INSTANCE_NOT_FOUND(40004, new MultiLangEnumBridge("未找到符合条件的产品实例信息。", "BosUsercenterMessage_5", "bos-usercenter")),

    AGENT_INSTANCE_NOT_FOUND(40005, new MultiLangEnumBridge("未找到符合条件的智能体实例信息。", "BosUsercenterMessage_6", "bos-usercenter")),
    ERP_URL_NOT_FOUND(40006, new MultiLangEnumBridge("未找到产品实例网址。", "BosUsercenterMessage_7", "bos-usercenter")),
    PARAM_ERROR(40007, new MultiLangEnumBridge("参数错误。", "BosUsercenterMessage_8", "bos-usercenter")),
    DATA_EXIST(40008, new MultiLangEnumBridge("数据已存在。", "BosUsercenterMessage_9", "bos-usercenter"));

    private int code;
    private MultiLangEnumBridge message;

    ResultCode(int code, MultiLangEnumBridge message) {
        this.code = code;
        this.message = message;
    }


    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message.loadKDString();
    }
}
