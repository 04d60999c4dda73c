/*
 * Provides a synchronous HTTP client for a registry service. The static factory trades an apiToken
 * for a bearer token. Every later call goes through request, which opens a connection carrying
 * that bearer, writes an optional UTF-8 JSON body and unpacks the JSON envelope. Service and
 * network handles keep a reference to the client, build paths from URL-encoded names, delegate to
 * getJson, postJson, putJson and deleteJson, and turn the envelope's data part into maps, lists or
 * model objects through convert. All handles of one client share its token and apiToken fields; a
 * 401 triggers one new exchange and one retry.
 */
package com.free.semantic.client;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.free.semantic.client.model.ImplementationInfo;
import com.free.semantic.client.model.LineResult;
import com.free.semantic.client.model.NetworkInfo;
import com.free.semantic.client.model.Readiness;
import com.free.semantic.client.model.ServiceInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 语义注册中心客户端。
 *
 * <p>封装认证交换、{@code /api/registry} 下各接口与响应信封拆解。
 *
 * <p><b>认证模式：仅 {@code apiToken}。</b> 将 apiToken 交给 {@link #connectWithToken}，
 * 客户端用其交换 token，并以 Bearer 方式调用 {@code /api/registry}。
 *
 * <p>所有方法均为同步调用；非 2xx 一律抛 {@link RegistryException}。
 */
public class SemanticClient {

    /**
     * Stored without a trailing slash, so open can join it to a path with a single "/".
     */
    private final String baseUrl;
    /**
     * Bearer value, replaced on each exchangeToken; volatile so a value written by one thread's
     * re-exchange is seen by other threads building requests in open.
     */
    private volatile String token;
    /** 当前持有的 apiToken（收到 401 时用于重新换取 token）。 */
    private volatile String apiToken;

    private SemanticClient(String baseUrl) {
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
    }

    /**
     * 以 apiToken 连接（唯一连接方式）。
     *
     * <p>客户端用 apiToken 交换 token；请求返回 401 时会重新交换一次并重试。
     *
     * @param baseUrl  注册中心地址
     * @param apiToken API Token
     */
    public static SemanticClient connectWithToken(String baseUrl, String apiToken) {
        // A key made only of whitespace is rejected too, since it trims to empty.
        if (apiToken == null || apiToken.trim().isEmpty()) {
            throw new RegistryException("apiToken 不能为空");
        }
        SemanticClient client = new SemanticClient(baseUrl);
        // Stored trimmed, so the first exchange and every later re-exchange after a 401 send the
        // same key.
        client.apiToken = apiToken.trim();
        // The exchange runs before the client is returned, so a bad key or an unreachable server
        // fails here with RegistryException and every returned client already holds a token.
        client.exchangeToken();
        return client;
    }

    // ============ 句柄工厂 ============

    /**
     * 获取语义服务句柄（按服务名寻址；首次调用时按名解析并缓存其 UUID）。
     *
     * @param serviceName 服务名
     */
    public ServiceHandle service(String serviceName) {
        // No request is made here; the name is looked up only when a query, script or info call
        // first needs the UUID.
        return new ServiceHandle(this, serviceName);
    }

    /** 按服务 UUID 直接获取语义服务句柄（跳过名字解析）。 */
    public ServiceHandle serviceByUuid(String uuid) {
        // The UUID is passed as both name and UUID, so name() returns the UUID and no name lookup
        // ever happens.
        return new ServiceHandle(this, uuid, uuid);
    }

    /** 列出语义服务。 */
    public List<ServiceInfo> services() {
        // Each element of the envelope's data array becomes a ServiceInfo; a missing data array
        // gives an empty list.
        return parseArray(getJson("services"), ServiceInfo.class);
    }

    /** 当前身份信息。 */
    public Map<String, Object> me() {
        // Returns a HashMap copy of the data object; an envelope without data yields an empty map.
        return castToMap(dataOf(getJson("me")));
    }

    /** 当前身份可见的服务。 */
    public List<ServiceInfo> myServices() {
        return parseArray(getJson("me/services"), ServiceInfo.class);
    }

    // ============ 元数据查询 ============

    /** 列出工具网络。 */
    public List<Map<String, Object>> networks() {
        return parseMaps(getJson("networks"));
    }

    /**
     * 列出转换器，可按起点概念 {@code from} 与终点概念 {@code to} 过滤；
     * 参数为 {@code null} 或空串时不作为过滤条件。
     */
    public List<Map<String, Object>> converters(String from, String to) {
        // Example: converters("a b", null) requests "converters?from=a%20b"; with both filters
        // null or empty the path is just "converters".
        StringBuilder path = new StringBuilder("converters");
        List<String> params = new ArrayList<>();
        if (from != null && !from.isEmpty()) params.add("from=" + enc(from));
        if (to != null && !to.isEmpty()) params.add("to=" + enc(to));
        if (!params.isEmpty()) path.append('?').append(String.join("&", params));
        return parseMaps(getJson(path.toString()));
    }

    /**
     * Each data element goes through convert with Map.class, so JSON objects become HashMap copies
     * and null elements stay null; a missing array gives an empty list.
     */
    private List<Map<String, Object>> parseMaps(JSONObject json) {
        List<Map<String, Object>> out = new ArrayList<>();
        JSONArray arr = json == null ? null : json.getJSONArray("data");
        if (arr != null) for (Object o : arr) out.add(convert(o, Map.class));
        return out;
    }

    // ============ 服务管理 ============

    /** 发布语义服务（基于指定网络的指定实现）。 */
    public ServiceInfo publishService(String networkName, String implName, String serviceName) {
        Map<String, Object> body = new HashMap<>();
        body.put("network", networkName);
        body.put("implName", implName);
        body.put("serviceName", serviceName);
        // Returns the data part as ServiceInfo, or null when the envelope has no data.
        return parseObject(postJson("services", body), ServiceInfo.class);
    }

    /** 启用/停用语义服务。 */
    public ServiceInfo toggleService(String serviceName, boolean enabled) {
        Map<String, Object> body = new HashMap<>();
        // The boolean is sent as the status string "enabled" or "disabled".
        body.put("status", enabled ? "enabled" : "disabled");
        return parseObject(putJson("services/" + enc(serviceName), body), ServiceInfo.class);
    }

    /** 删除语义服务。 */
    public void deleteService(String serviceName) {
        // The response body is discarded; failure shows only as a RegistryException thrown from
        // request.
        deleteJson("services/" + enc(serviceName));
    }

    /**
     * 获取工具网络句柄（按名读网络详情、管理与执行实现）。
     *
     * @param networkName 网络名
     */
    public NetworkHandle network(String networkName) {
        return new NetworkHandle(this, networkName);
    }

    // ============ 句柄 ============

    /**
     * 语义服务句柄：按服务 UUID 执行查询与脚本块。
     */
    public static final class ServiceHandle {
        private final SemanticClient client;
        private final String serviceName;
        /**
         * Null until resolved, unless preset by the UUID constructor; read and written only inside
         * the synchronized uuid().
         */
        private String uuid;

        ServiceHandle(SemanticClient client, String serviceName) {
            this.client = client;
            this.serviceName = serviceName;
        }

        private ServiceHandle(SemanticClient client, String serviceName, String uuid) {
            this(client, serviceName);
            this.uuid = uuid;
        }

        /** 服务名。 */
        public String name() {
            return serviceName;
        }

        /**
         * 通过服务 UUID 查询：以 {@code object}/{@code value} 为输入，取回 {@code outputConcepts} 对应的值。
         */
        public List<String> query(String object, String value, String... outputConcepts) {
            Map<String, Object> body = new HashMap<>();
            body.put("object", object);
            body.put("value", value);
            body.put("get", Arrays.asList(outputConcepts));
            // Example: query("person", "42", "name") posts
            // {"object":"person","value":"42","get":["name"]}. Returned values keep the response
            // order, are turned into strings with String.valueOf, and JSON nulls stay null.
            JSONObject data = dataOf(client.postJson("services/uuid/" + client.enc(uuid()) + "/query", body));
            JSONArray values = data.getJSONArray("values");
            List<String> out = new ArrayList<>();
            if (values != null) for (Object v : values) out.add(v == null ? null : String.valueOf(v));
            return out;
        }

        /**
         * 通过服务 UUID 执行脚本块。
         *
         * @param script 脚本（多行，&#92;n 分隔）
         */
        public List<LineResult> queryScript(String script) {
            Map<String, Object> body = new HashMap<>();
            body.put("script", script);
            // Uses the same query endpoint as query, but the body carries only a script key, and
            // the result is read from data.lines.
            JSONObject data = dataOf(client.postJson("services/uuid/" + client.enc(uuid()) + "/query", body));
            return client.parseArrayBody(data.getJSONArray("lines"), LineResult.class);
        }

        /** 获取服务详情。 */
        public ServiceInfo info() {
            // Returns null when the data part has no service object.
            JSONObject data = dataOf(client.getJson("services/uuid/" + client.enc(uuid())));
            JSONObject svc = data.getJSONObject("service");
            return svc == null ? null : JSON.toJavaObject(svc, ServiceInfo.class);
        }

        /**
         * Synchronized so that concurrent calls on one handle resolve the name only once. Once a
         * non-empty UUID is cached, later calls make no request.
         */
        private synchronized String uuid() {
            // An empty UUID counts as missing; the field is reset to null before throwing, so a
            // later call looks the name up again instead of keeping a bad value.
            if (uuid == null) {
                JSONObject data = dataOf(client.getJson("services/" + client.enc(serviceName)));
                JSONObject svc = data.getJSONObject("service");
                uuid = svc == null ? null : svc.getString("uuid");
                if (uuid == null || uuid.isEmpty()) {
                    uuid = null;
                    throw new RegistryException("服务不存在或未分配 UUID：" + serviceName);
                }
            }
            return uuid;
        }
    }

    /**
     * 工具网络句柄：面向单个网络的读取、实现管理、校验与执行。
     */
    public static final class NetworkHandle {
        private final SemanticClient client;
        private final String networkName;

        NetworkHandle(SemanticClient client, String networkName) {
            this.client = client;
            this.networkName = networkName;
        }

        /** 网络名。 */
        public String name() {
            return networkName;
        }

        /** 读网络信息（详情，含概念列表）。 */
        public NetworkInfo info() {
            JSONObject data = dataOf(client.getJson("networks/" + client.enc(networkName)));
            JSONObject network = data.getJSONObject("network");
            // The network object maps to NetworkInfo, while concepts come from a separate inspect
            // object and are set only when both are present; without inspect the concepts are left
            // as the mapping produced them.
            NetworkInfo info = network == null ? null : JSON.toJavaObject(network, NetworkInfo.class);
            JSONObject inspect = data.getJSONObject("inspect");
            if (inspect != null && info != null) {
                info.setConcepts(toStrings(inspect.getJSONArray("concepts")));
            }
            return info;
        }

        /** 列出该网络的实现。 */
        public List<ImplementationInfo> implementations() {
            return client.parseArray(
                    client.getJson("networks/" + client.enc(networkName) + "/implementations"),
                    ImplementationInfo.class);
        }

        /** 按实现名读实现。 */
        public ImplementationInfo implementation(String implName) {
            return client.parseObject(
                    client.getJson("networks/" + client.enc(networkName)
                            + "/implementations/" + client.enc(implName)),
                    ImplementationInfo.class);
        }

        /** 创建/覆盖一个 SNL 实现。 */
        public ImplementationInfo saveImplementation(String implName, String snlSource) {
            Map<String, Object> body = new HashMap<>();
            body.put("snl", snlSource);
            return client.parseObject(
                    client.putJson("networks/" + client.enc(networkName)
                            + "/implementations/" + client.enc(implName), body),
                    ImplementationInfo.class);
        }

        /** 就绪检查。 */
        public Readiness checkImplementation(String implName) {
            // A GET on the check endpoint; its data part maps to Readiness, or null when absent.
            return client.parseObject(client.getJson("networks/" + client.enc(networkName)
                    + "/implementations/" + client.enc(implName) + "/check"), Readiness.class);
        }

        /**
         * 在指定实现上执行脚本。
         *
         * @param script 脚本（多行支持：&#92;n 分隔）
         */
        public List<LineResult> executeImplementation(String implName, String script) {
            Map<String, Object> body = new HashMap<>();
            body.put("script", script);
            // Posts the script to the execute endpoint and maps each entry of data.lines to a
            // LineResult.
            JSONObject data = dataOf(client.postJson("networks/" + client.enc(networkName)
                    + "/implementations/" + client.enc(implName) + "/execute", body));
            return client.parseArrayBody(data.getJSONArray("lines"), LineResult.class);
        }

        private static List<String> toStrings(JSONArray arr) {
            List<String> out = new ArrayList<>();
            // String.valueOf turns a JSON null into the text "null", unlike query, which keeps
            // null.
            if (arr != null) for (Object o : arr) out.add(String.valueOf(o));
            return out;
        }
    }

    // ============ 内部 HTTP/JSON ============

    /** 取响应信封的 {@code data} 段；信封缺失返回空对象以免 NPE。 */
    static JSONObject dataOf(JSONObject envelope) {
        // An empty object instead of null lets callers chain getJSONArray or getJSONObject, which
        // then return null and are checked by the callers.
        if (envelope == null) return new JSONObject();
        JSONObject data = envelope.getJSONObject("data");
        return data == null ? new JSONObject() : data;
    }

    /** 用 apiToken 向 /api/auth/token-exchange 换取 token，并装入内存。 */
    private void exchangeToken() {
        Map<String, Object> body = new HashMap<>();
        // The apiToken is sent under the key apiKey.
        body.put("apiKey", apiToken);
        HttpURLConnection conn = null;
        try {
            // Sent without a bearer and outside the api/registry prefix, since no token exists yet
            // on the first call.
            conn = open("api/auth/token-exchange", "POST", false);
            // Replaces the charset-bearing content type that open set for POST.
            conn.setRequestProperty("Content-Type", "application/json");
            writeBody(conn, toJson(body));
            // readJson reads the error stream for codes of 400 and above and throws when the
            // envelope says success is false or the body is not JSON.
            JSONObject envelope = readJson(conn);
            JSONObject data = envelope.getJSONObject("data");
            this.token = data == null ? null : data.getString("token");
            if (this.token == null || this.token.isEmpty()) {
                throw new RegistryException("令牌兑换成功但未返回 token");
            }
        } catch (IOException e) {
            throw new RegistryException("连接注册中心失败: " + e.getMessage()
                    + "（" + baseUrl + "）", e);
        } finally {
            // Disconnects on every path, including the throws above.
            close(conn);
        }
    }

    /** 带 Bearer 的 GET。 */
    JSONObject getJson(String path) {
        return request("GET", path, null, true);
    }

    /** 带 Bearer 的 JSON POST，返回响应信封。 */
    JSONObject postJson(String path, Map<String, Object> body) {
        return request("POST", path, toJson(body), true);
    }

    /** 带 Bearer 的 JSON PUT。 */
    JSONObject putJson(String path, Map<String, Object> body) {
        return request("PUT", path, toJson(body), true);
    }

    /** 带 Bearer 的 DELETE（忽略响应体）。 */
    void deleteJson(String path) {
        request("DELETE", path, null, true);
    }

    /**
     * 发送请求并解析响应信封。
     *
     * @param retryOnAuth 401 时是否自动换 token 重试一次
     */
    private JSONObject request(String method, String path, byte[] body, boolean retryOnAuth) {
        HttpURLConnection conn = null;
        try {
            // Every registry call is prefixed with api/registry and carries the bearer if one is
            // held.
            conn = open("api/registry/" + path, method, true);
            if (body != null) {
                writeBody(conn, body);
            }
            int code = conn.getResponseCode();
            // On a 401 the connection is closed and nulled so finally does not disconnect it
            // twice, a new token is fetched, and the call is repeated once with retryOnAuth false,
            // so a second 401 reaches the status check below instead of looping.
            if (code == 401 && retryOnAuth) {
                close(conn);
                conn = null;
                exchangeToken();
                return request(method, path, body, false);
            }
            // Any other non-2xx code, such as 403 or 500, throws with code, method and path; the
            // body is not read.
            if (code < 200 || code >= 300) {
                throw new RegistryException("HTTP " + code + "（" + method + " " + path + "）");
            }
            // The body is read before finally disconnects.
            return readJson(conn);
        } catch (IOException e) {
            throw new RegistryException("请求失败: " + method + " " + path + ": "
                    + e.getMessage(), e);
        } finally {
            close(conn);
        }
    }

    /** 打开连接并设置 JSON 头与可选 Bearer。 */
    private HttpURLConnection open(String path, String method, boolean withBearer) throws IOException {
        URL url = new URL(baseUrl + "/" + path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod(method);
        // Timeouts are in milliseconds: 10 seconds to connect, 60 seconds to read.
        conn.setConnectTimeout(10_000);
        conn.setReadTimeout(60_000);
        conn.setRequestProperty("Accept", "application/json");
        // GET and DELETE get no output stream and no content type.
        if (bodyAllowed(method)) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        }
        // The header is skipped only while no token has been exchanged.
        if (withBearer && token != null) {
            conn.setRequestProperty("Authorization", "Bearer " + token);
        }
        return conn;
    }

    private static boolean bodyAllowed(String method) {
        return "POST".equals(method) || "PUT".equals(method);
    }

    private static void writeBody(HttpURLConnection conn, byte[] body) throws IOException {
        // Fixing the exact byte count sends the body without chunking; it must be set before
        // getOutputStream is called.
        conn.setFixedLengthStreamingMode(body.length);
        OutputStream os = conn.getOutputStream();
        try {
            os.write(body);
            os.flush();
        } finally {
            os.close();
        }
    }

    /** 读取响应体并解析为信封 {@link JSONObject}；{@code success} 为 false 时抛出异常。 */
    private static JSONObject readJson(HttpURLConnection conn) throws IOException {
        // Below 400 the normal stream is read, otherwise the error stream, which may be null; then
        // the loop is skipped and the text is empty.
        InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        int n;
        // read returns -1 at end of stream; the loop also stops on 0.
        while (in != null && (n = in.read(chunk)) > 0) {
            buf.write(chunk, 0, n);
        }
        if (in != null) in.close();
        String text = new String(buf.toByteArray(), StandardCharsets.UTF_8);
        // An empty body yields an empty envelope, so callers find no data.
        if (text.isEmpty()) return new JSONObject();
        // 非 JSON 响应体（如 HTML 错误页）在此给出明确错误，
        // 而不是抛出底层 fastjson 的内部异常。
        try {
            JSONObject obj = JSON.parseObject(text);
            // An envelope lacking the success key is accepted; only an explicit false throws,
            // using the message field or a generic text when it is null.
            if (obj.containsKey("success") && !obj.getBooleanValue("success")) {
                throw new RegistryException(obj.getString("message") == null
                        ? "操作失败" : obj.getString("message"));
            }
            return obj;
        } catch (RegistryException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new RegistryException("响应不是 JSON: " + snippet(text));
        }
    }

    /** 非 JSON 响应的错误片段（截断，避免把整页 HTML 灌进异常信息）。 */
    private static String snippet(String text) {
        // Bodies longer than 200 characters keep only their first 200.
        return text.length() > 200 ? text.substring(0, 200) : text;
    }

    private static void close(HttpURLConnection conn) {
        if (conn != null) conn.disconnect();
    }

    private static byte[] toJson(Map<String, Object> req) {
        // Encoded as UTF-8 to match the charset declared by open.
        return JSON.toJSONString(req).getBytes(StandardCharsets.UTF_8);
    }

    // ============ 解析：data 段 → 强类型模型 ============

    /** 解析列表接口：取信封 {@code data} 数组并反序列化为 {@code List<T>}。 */
    <T> List<T> parseArray(JSONObject envelope, Class<T> type) {
        // A null envelope or a missing data array gives an empty list.
        return parseArrayBody(envelope == null ? null : envelope.getJSONArray("data"), type);
    }

    <T> List<T> parseArrayBody(JSONArray arr, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (arr != null) for (Object o : arr) out.add(convert(o, type));
        return out;
    }

    /** 解析单对象接口：取信封 {@code data} 段反序列化。 */
    <T> T parseObject(JSONObject envelope, Class<T> type) {
        // The data value may be an object, mapped to a bean, or any other value, returned by cast.
        return envelope == null ? null : convert(envelope.get("data"), type);
    }

    @SuppressWarnings("unchecked")
    private static <T> T convert(Object value, Class<T> type) {
        // Null stays null. The Map.class check comes first so JSON objects become HashMap copies
        // rather than beans; other JSON objects are mapped to the type, and plain values are
        // returned through an unchecked cast, so a type mismatch shows only when the caller uses
        // the value.
        if (value == null) return null;
        if (type == Map.class) {
            return (T) castToMap(value);
        }
        if (value instanceof JSONObject) {
            return JSON.toJavaObject((JSONObject) value, type);
        }
        return (T) value;
    }

    private static Map<String, Object> castToMap(Object value) {
        if (value instanceof JSONObject) {
            // A shallow HashMap copy, so changes to the result do not touch the parsed JSON
            // object, while nested values are shared.
            return new HashMap<>((JSONObject) value);
        }
        // Values that are not JSON objects are cast directly; anything other than a Map throws
        // ClassCastException.
        @SuppressWarnings("unchecked")
        Map<String, Object> m = (Map<String, Object>) value;
        return m;
    }

    /** 对 URL 路径段与查询参数做 UTF-8 编码。 */
    String enc(String s) {
        // Instance wrapper so the nested handles can encode through their client reference.
        return urlEncode(s);
    }

    private static String urlEncode(String s) {
        try {
            // A null input is encoded as an empty string. Form encoding is used, with "+" turned
            // into "%20" so that a path segment keeps its space: "a b" becomes "a%20b" and "/"
            // becomes "%2F".
            return URLEncoder.encode(s == null ? "" : s, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            // The Java platform must support UTF-8, so this branch is not reached on a standard
            // runtime.
            throw new RegistryException("UTF-8 不可用", e);
        }
    }
}
