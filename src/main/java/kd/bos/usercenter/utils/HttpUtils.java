/*
 * Wraps one pooled Apache HttpClient to send GET, POST (JSON or form), PUT and DELETE requests and
 * turn each reply into an IgaResult. Every public method builds its request, either a query string
 * through URIBuilder or a JSON or form body, and hands it to execute or executeWithTypeReference.
 * Those two apply headers and optional per-request timeouts, run the request, and map any non-2xx
 * status to a failure result. For 2xx replies the body can be narrowed to its top-level "data"
 * member and is then deserialized by the shared ObjectMapper, to either a Class or a
 * TypeReference. The client, its pool and the mapper are static and shared by every caller and
 * thread.
 */
package kd.bos.usercenter.utils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.usercenter.model.IgaResult;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * HTTP工具类，提供统一的HTTP请求封装，支持GET、POST、PUT、DELETE方法<br>
 * 支持JSON/Form格式，自动处理连接池和参数配置
 */
public class HttpUtils {

    private static final Log log = LogFactory.getLog(HttpUtils.class);

    // 全局Jackson映射器，用于序列化/反序列化JSON（线程安全）
    private static final ObjectMapper objectMapper = new ObjectMapper();

    // 全局HttpClient实例，配置连接池
    private static final CloseableHttpClient httpClient;

    // 默认超时配置（毫秒）
    private static final int DEFAULT_CONN_REQUEST_TIMEOUT = 3000; // 从连接池获取连接的超时（3秒）
    private static final int DEFAULT_CONNECT_TIMEOUT = 5000;     // 建立连接的超时（5秒）
    private static final int DEFAULT_SOCKET_TIMEOUT = 15000;     // 等待数据的超时（15秒）

    static {
        // 初始化连接池管理器
        PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager();
        // With 20 connections per route, at most 20 requests to one host run at once; a 21st waits
        // for a free connection up to the 3000 ms connection-request timeout and then fails with
        // an exception.
        connectionManager.setMaxTotal(50);             // 最大连接数（所有路由总和）
        connectionManager.setDefaultMaxPerRoute(20);   // 每个路由最大连接数
        // 关闭空闲超过60秒的连接
        connectionManager.closeIdleConnections(60, TimeUnit.SECONDS);

        // 默认请求配置
        RequestConfig defaultRequestConfig = RequestConfig.custom()
                .setConnectionRequestTimeout(DEFAULT_CONN_REQUEST_TIMEOUT)
                .setConnectTimeout(DEFAULT_CONNECT_TIMEOUT)
                .setSocketTimeout(DEFAULT_SOCKET_TIMEOUT)
                .build();

        // 构建HttpClient
        httpClient = HttpClients.custom()
                .setConnectionManager(connectionManager)
                .setDefaultRequestConfig(defaultRequestConfig)
                .evictIdleConnections(60, TimeUnit.SECONDS) // 定期清理空闲连接
                .build();

        // 配置ObjectMapper（忽略未知属性）
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    private HttpUtils() {
        // 工具类禁止实例化
    }

    // ------------------------------ GET 请求 ------------------------------

    /**
     * GET请求（默认解析data字段）
     *
     * @param url          请求地址（不含参数）
     * @param params       查询参数（可为null）
     * @param headers      请求头（可为null）
     * @param responseType 响应类型
     * @return 封装的响应结果
     */
    public static <T> IgaResult<T> get(String url, Map<String, String> params,
                                       Map<String, String> headers, Class<T> responseType) {
        // Passes a null TimeoutConfig, so the client defaults of 3000, 5000 and 15000 ms apply.
        return get(url, params, headers, responseType, null);
    }

    /**
     * GET请求（默认解析data字段）
     *
     * @param url          请求地址（不含参数）
     * @param params       查询参数（可为null）
     * @param headers      请求头（可为null）
     * @param responseType 响应类型
     * @param timeoutConfig 自定义超时配置（可为null）
     * @return 封装的响应结果
     */
    public static <T> IgaResult<T> get(String url, Map<String, String> params,
                                       Map<String, String> headers, Class<T> responseType,
                                       TimeoutConfig timeoutConfig) {
        // Always unwraps the top-level data member; call the six-argument overload with false to
        // deserialize the whole body instead.
        return get(url, params, headers, responseType, timeoutConfig, true);
    }

    /**
     * GET请求（带响应数据解析标志）
     *
     * @param url          请求地址（不含参数）
     * @param params       查询参数（可为null）
     * @param headers      请求头（可为null）
     * @param responseType 响应类型
     * @param timeoutConfig 自定义超时配置（可为null）
     * @param isParseResponseData 是否解析响应中的data字段
     * @return 封装的响应结果
     */
    public static <T> IgaResult<T> get(String url, Map<String, String> params,
                                       Map<String, String> headers, Class<T> responseType,
                                       TimeoutConfig timeoutConfig,
                                       boolean isParseResponseData) {
        try {
            // 构建带查询参数的URL
            URIBuilder uriBuilder = new URIBuilder(url);
            if (params != null && !params.isEmpty()) {
                params.forEach(uriBuilder::addParameter);
            }
            URI uri = uriBuilder.build();

            HttpGet httpGet = new HttpGet(uri);
            return execute(httpGet, headers, timeoutConfig, responseType, isParseResponseData);
        } catch (Exception e) {
            // Any failure is rethrown unchecked, including a malformed url or the RuntimeException
            // that execute already throws, which is wrapped again. Only a non-2xx status comes
            // back as IgaResult.fail.
            throw new RuntimeException(e);
        }
    }

    // ------------------------------ POST 请求 ------------------------------

    /**
     * POST请求（JSON格式，默认解析data字段）
     *
     * @param url          请求地址
     * @param params       请求体参数（可为null）
     * @param headers      请求头（可为null）
     * @param responseType 响应类型
     * @return 封装的响应结果
     */
    public static <T> IgaResult<T> postJson(String url, Map<String, Object> params,
                                            Map<String, String> headers, Class<T> responseType) {
        // Null timeout, so the pool defaults apply.
        return postJson(url, params, headers, responseType, null);
    }

    /**
     * POST请求（JSON格式，默认解析data字段）
     *
     * @param url          请求地址
     * @param params       请求体参数（可为null）
     * @param headers      请求头（可为null）
     * @param responseType 响应类型
     * @param timeoutConfig 自定义超时配置（可为null）
     * @return 封装的响应结果
     */
    public static <T> IgaResult<T> postJson(String url, Map<String, Object> params,
                                            Map<String, String> headers, Class<T> responseType,
                                            TimeoutConfig timeoutConfig) {
        // When params is null or empty, the POST is sent with no entity at all, not as an empty
        // JSON object.
        HttpPost httpPost = new HttpPost(url);
        try {
            // 序列化请求体为JSON
            if (params != null && !params.isEmpty()) {
                String jsonBody = objectMapper.writeValueAsString(params);
                // APPLICATION_JSON carries charset UTF-8, so the serialized map is sent as UTF-8
                // JSON.
                httpPost.setEntity(new StringEntity(jsonBody, ContentType.APPLICATION_JSON));
            }
            // The four-argument execute fixes isParseResponseData to true, so the data member is
            // always unwrapped here.
            return execute(httpPost, headers, timeoutConfig, responseType);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * POST请求（表单格式）
     *
     * @param url          请求地址
     * @param params       表单参数（键值对）
     * @param responseType 响应类型
     * @return 封装的响应结果
     */
    public static <T> IgaResult<T> postForm(String url, Map<String, String> params,
                                            Class<T> responseType) {
        HttpPost httpPost = new HttpPost(url);
        try {
            // 构建表单参数
            List<NameValuePair> formParams = new ArrayList<>();
            if (params != null && !params.isEmpty()) {
                params.forEach((k, v) -> formParams.add(new BasicNameValuePair(k, v)));
            }
            // Unlike postJson, the entity is always set, so an empty map sends an empty urlencoded
            // body; for example, {a: "1", b: "2"} is sent as a=1&b=2 in UTF-8.
            httpPost.setEntity(new UrlEncodedFormEntity(formParams, StandardCharsets.UTF_8));

            // No caller headers or custom timeouts can be passed, so only the client defaults
            // apply.
            return execute(httpPost, null, null, responseType);
        } catch (Exception e) {
            log.error("表单参数处理失败", e);
            // Any exception, including the RuntimeException that execute throws for transport or
            // parsing errors, becomes a failure result with code 400, the localized prefix and the
            // exception message, instead of being thrown.
            return IgaResult.fail(400, ResManager.getKDString("BosUsercenter_3", "bos-usercenter", new Object[]{}) + e.getMessage());
        }
    }

    // ------------------------------ PUT 请求 ------------------------------

    /**
     * PUT请求（JSON格式）
     *
     * @param url          请求地址
     * @param params       请求体参数
     * @param responseType 响应类型
     * @return 封装的响应结果
     */
    public static <T> IgaResult<T> putJson(String url, Map<String, Object> params,
                                           Class<T> responseType) {
        // There are no header or timeout parameters, and a null or empty map sends the PUT without
        // a body.
        HttpPut httpPut = new HttpPut(url);
        try {
            // 序列化请求体为JSON
            if (params != null && !params.isEmpty()) {
                String jsonBody = objectMapper.writeValueAsString(params);
                httpPut.setEntity(new StringEntity(jsonBody, ContentType.APPLICATION_JSON));
            }
            return execute(httpPut, null, null, responseType);
        } catch (Exception e) {
            // Serialization and transport failures are rethrown unchecked, and only non-2xx
            // statuses return a failure result.
            throw new RuntimeException(e);
        }
    }

    // ------------------------------ DELETE 请求 ------------------------------

    /**
     * DELETE请求
     *
     * @param url          请求地址
     * @param params       查询参数（可为null）
     * @param responseType 响应类型
     * @return 封装的响应结果
     */
    public static <T> IgaResult<T> delete(String url, Map<String, String> params,
                                          Class<T> responseType) {
        try {
            // 构建带查询参数的URL
            URIBuilder uriBuilder = new URIBuilder(url);
            if (params != null && !params.isEmpty()) {
                params.forEach(uriBuilder::addParameter);
            }
            // The query is built the same way as in get; a DELETE never carries a body here.
            HttpDelete httpDelete = new HttpDelete(uriBuilder.build());

            // The data member is always unwrapped, with default timeouts and no caller headers.
            return execute(httpDelete, null, null, responseType);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // ------------------------------ 通用执行方法 ------------------------------

    /**
     * 执行HTTP请求（默认解析data字段）
     *
     * @param request      请求对象
     * @param headers      请求头（可为null）
     * @param timeoutConfig 自定义超时配置（可为null）
     * @param responseType 响应类型
     * @return 封装的响应结果
     */
    private static <T> IgaResult<T> execute(HttpRequestBase request, Map<String, String> headers,
                                            TimeoutConfig timeoutConfig, Class<T> responseType) {
        // Fixes the unwrap flag to true for postJson, postForm, putJson and delete.
        return execute(request, headers, timeoutConfig, responseType, true);
    }

    /**
     * 执行HTTP请求
     *
     * @param request          请求对象
     * @param headers          请求头（可为null）
     * @param timeoutConfig    自定义超时配置（可为null）
     * @param responseType     响应类型
     * @param isParseResponseData 是否解析响应中的data字段
     * @return 封装的响应结果
     */
    private static <T> IgaResult<T> execute(HttpRequestBase request, Map<String, String> headers,
                                            TimeoutConfig timeoutConfig, Class<T> responseType,
                                            boolean isParseResponseData) {
        try {
            // 设置请求头
            if (headers != null && !headers.isEmpty()) {
                // setHeader replaces any header of the same name already on the request, so each
                // name ends up with exactly one value.
                headers.forEach(request::setHeader);
            }

            // 应用自定义超时配置
            if (timeoutConfig != null) {
                // This config replaces the client default for this request rather than merging
                // with it, which is why all three timeouts are copied. In HttpClient, 0 means no
                // timeout and a negative value means the system default.
                RequestConfig customConfig = RequestConfig.custom()
                        .setConnectionRequestTimeout(timeoutConfig.getConnectionRequestTimeoutMs())
                        .setConnectTimeout(timeoutConfig.getConnectTimeoutMs())
                        .setSocketTimeout(timeoutConfig.getSocketTimeoutMs())
                        .build();
                request.setConfig(customConfig);
            }
            // 执行请求
            try (CloseableHttpResponse response = httpClient.execute(request)) {
                int statusCode = response.getStatusLine().getStatusCode();
                HttpEntity entity = response.getEntity();
                // The body is read fully into a string before the status is checked, so failure
                // bodies can be logged and returned too.
                String responseBody = entity != null ? 
                        EntityUtils.toString(entity, StandardCharsets.UTF_8) : "";
                // toString has already drained the stream, and consume does nothing for a null
                // entity.
                EntityUtils.consume(entity); // 确保实体被消费

                // 处理非2xx响应
                if (statusCode < 200 || statusCode >= 300) {
                    log.warn("HTTP请求失败: URL={}, 状态码={}, 响应={}", 
                            request.getURI(), statusCode, responseBody);
                    // A status outside 200–299 is returned, not thrown: a 404 with body "nf"
                    // yields fail(404, localized prefix + "nf").
                    return IgaResult.fail(statusCode, ResManager.getKDString("BosUsercenter_5", "bos-usercenter", new Object[]{}) + responseBody);
                }

                // A success with no body, such as a 204 after a DELETE, carries no data.
                if (responseBody.isEmpty()) {
                    return IgaResult.success(null);
                }
                // 解析响应中的data字段（如果需要）
                if(isParseResponseData){
                    // The body must be a JSON object; a top-level array makes the JSONObject
                    // constructor throw, and that leaves as a RuntimeException.
                    JSONObject responseBodyJson = new JSONObject(responseBody);
                    if (responseBodyJson.has("data")){
                        // The value under data is turned back into its JSON text, so
                        // {"code":0,"data":{"id":1}} is deserialized from {"id":1} and a string
                        // keeps its quotes. When data is absent, the whole body is used.
                        responseBody = JSONObject.valueToString(responseBodyJson.get("data"));
                    }
                }
                // 反序列化为目标类型
                T data = objectMapper.readValue(responseBody, responseType);
                // The mapper ignores unknown properties, so extra fields in the reply do not break
                // the mapping.
                return IgaResult.success(data);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // ------------------------------ 辅助类 ------------------------------

    /**
     * 自定义超时配置
     */
    public static class TimeoutConfig {
        /**
         * All three values are milliseconds and are copied into a RequestConfig as given, with no
         * range checks.
         */
        private final int connectionRequestTimeoutMs;  // 连接池获取超时
        private final int connectTimeoutMs;            // 连接超时
        private final int socketTimeoutMs;             // 读取超时

        public TimeoutConfig(int connectionRequestTimeoutMs, int connectTimeoutMs, int socketTimeoutMs) {
            this.connectionRequestTimeoutMs = connectionRequestTimeoutMs;
            this.connectTimeoutMs = connectTimeoutMs;
            this.socketTimeoutMs = socketTimeoutMs;
        }

        public int getConnectionRequestTimeoutMs() {
            return connectionRequestTimeoutMs;
        }

        public int getConnectTimeoutMs() {
            return connectTimeoutMs;
        }

        public int getSocketTimeoutMs() {
            return socketTimeoutMs;
        }
    }


    /**
     * GET请求（支持泛型类型，如List<T>）
     */
    public static <T> IgaResult<T> get(String url, Map<String, String> params,
                                       Map<String, String> headers, TypeReference<T> typeReference) {
        // Null timeout, so the client defaults apply.
        return get(url, params, headers, typeReference, null);
    }

    /**
     * GET请求（支持泛型类型，带超时配置）
     */
    public static <T> IgaResult<T> get(String url, Map<String, String> params,
                                       Map<String, String> headers, TypeReference<T> typeReference,
                                       TimeoutConfig timeoutConfig) {
        // Builds the URL exactly like the Class-based get, but executeWithTypeReference always
        // unwraps data; no flag is available to skip it.
        try {
            URIBuilder uriBuilder = new URIBuilder(url);
            if (params != null && !params.isEmpty()) {
                params.forEach(uriBuilder::addParameter);
            }
            URI uri = uriBuilder.build();

            HttpGet httpGet = new HttpGet(uri);
            return executeWithTypeReference(httpGet, headers, timeoutConfig, typeReference);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * POST JSON请求（支持泛型类型，如List<T>）
     */
    public static <T> IgaResult<T> postJson(String url, Map<String, Object> params,
                                            Map<String, String> headers, TypeReference<T> typeReference) {
        return postJson(url, params, headers, typeReference, null);
    }

    /**
     * POST JSON请求（支持泛型类型，带超时配置）
     */
    public static <T> IgaResult<T> postJson(String url, Map<String, Object> params,
                                            Map<String, String> headers, TypeReference<T> typeReference,
                                            TimeoutConfig timeoutConfig) {
        HttpPost httpPost = new HttpPost(url);
        try {
            // As in the Class-based postJson, a null or empty map sends no entity.
            if (params != null && !params.isEmpty()) {
                String jsonBody = objectMapper.writeValueAsString(params);
                httpPost.setEntity(new StringEntity(jsonBody, ContentType.APPLICATION_JSON));
            }
            // Non-2xx replies return a failure result, and every other error is rethrown
            // unchecked.
            return executeWithTypeReference(httpPost, headers, timeoutConfig, typeReference);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 执行HTTP请求（支持泛型类型，内部使用）
     */
    private static <T> IgaResult<T> executeWithTypeReference(HttpRequestBase request, Map<String, String> headers,
                                                             TimeoutConfig timeoutConfig, TypeReference<T> typeReference) {
        // Follows execute step for step with the unwrap fixed to true. The only difference is
        // readValue with a TypeReference, which keeps generic element types such as List<Foo> that
        // a Class argument would lose to erasure.
        try {
            if (headers != null && !headers.isEmpty()) {
                headers.forEach(request::setHeader);
            }

            if (timeoutConfig != null) {
                RequestConfig customConfig = RequestConfig.custom()
                        .setConnectionRequestTimeout(timeoutConfig.getConnectionRequestTimeoutMs())
                        .setConnectTimeout(timeoutConfig.getConnectTimeoutMs())
                        .setSocketTimeout(timeoutConfig.getSocketTimeoutMs())
                        .build();
                request.setConfig(customConfig);
            }

            // Closing the response frees its pooled connection, as in execute.
            try (CloseableHttpResponse response = httpClient.execute(request)) {
                int statusCode = response.getStatusLine().getStatusCode();
                HttpEntity entity = response.getEntity();
                String responseBody = entity != null ?
                        EntityUtils.toString(entity, StandardCharsets.UTF_8) : "";
                EntityUtils.consume(entity);

                // Same 2xx range check and failure message as execute.
                if (statusCode < 200 || statusCode >= 300) {
                    log.warn("HTTP请求失败: URL={}, 状态码={}, 响应={}",
                            request.getURI(), statusCode, responseBody);
                    return IgaResult.fail(statusCode, ResManager.getKDString("BosUsercenter_5", "bos-usercenter", new Object[]{}) + responseBody);
                }

                if (responseBody.isEmpty()) {
                    return IgaResult.success(null);
                }
                // 解析响应中的data字段
                JSONObject responseBodyJson = new JSONObject(responseBody);
                // Same unwrapping as execute; the body must parse as a JSON object.
                if (responseBodyJson.has("data")) {
                    responseBody = JSONObject.valueToString(responseBodyJson.get("data"));
                }
                // 使用TypeReference反序列化（支持泛型）
                T data = objectMapper.readValue(responseBody, typeReference);
                // The result holds whatever the mapper produced for the selected text, unwrapped
                // or whole.
                return IgaResult.success(data);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

}
