/*
 * Stand-in for the host platform's BaseUtils: the data centers (accountId, accountNumber,
 * accountName) that the ERP instance at a URL lists at kapi/v3/base/datacenters; empty when it
 * lists none or cannot be reached.
 */
package kd.bos.base.utils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.RevProxyUtil;

public class BaseUtils {

    private static final Log log = LogFactory.getLog(BaseUtils.class);

    public static List<Map<String, Object>> getAllDataCenters(String url) {
        if (url == null || url.isBlank()) {
            return new ArrayList<>(0);
        }
        try {
            String body = HttpClientUtils.get(RevProxyUtil.addSlash(url) + "kapi/v3/base/datacenters", null);
            Map<String, List<Map<String, Object>>> reply =
                new ObjectMapper().readValue(body, new TypeReference<Map<String, List<Map<String, Object>>>>() {
                });
            return reply.get("data") == null ? new ArrayList<>(0) : reply.get("data");
        } catch (Exception e) {
            log.warn("getAllDataCenters failed: {}", url, e);
            return new ArrayList<>(0);
        }
    }
}
