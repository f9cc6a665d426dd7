/*
 * Stand-in for the maker's seed SDK SeedService: gets or creates one app per product code and
 * agent code, its secret made when it is created. A request without either code is refused.
 */
package com.kingdee.seed.service;

import com.kingdee.seed.dto.AppInfo;
import com.kingdee.seed.dto.ProductInfo;
import com.kingdee.seed.dto.SeedResponseDto;

import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SeedService {

    private static final Map<String, AppInfo> APPS = new ConcurrentHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    public SeedResponseDto createApp(ProductInfo productInfo) {
        if (isBlank(productInfo.getCode()) || isBlank(productInfo.getAgentCode())) {
            return new SeedResponseDto(40001, "code and agentCode are required", null);
        }
        AppInfo app = APPS.computeIfAbsent(productInfo.getCode() + "/" + productInfo.getAgentCode(), key -> {
            byte[] secret = new byte[16];
            RANDOM.nextBytes(secret);
            return new AppInfo(UUID.randomUUID().toString(), productInfo.getAgentCode(), productInfo.getInstanceCode(),
                HexFormat.of().formatHex(secret));
        });
        return new SeedResponseDto(0, "ok", app);
    }

    private static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }
}
