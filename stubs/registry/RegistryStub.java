/*
 * Serves the registry's JSON HTTP interface from one handler. handle calls route and wraps its
 * return value as success with optional data; a thrown Fail becomes success false, with its
 * message and HTTP status. A POST to api/auth/token-exchange trades a known apiKey for a random
 * token. Every other path must start with api/registry and carry a Bearer token issued earlier.
 * route dispatches on the method, the first segment and the count of remaining segments, with a
 * separate key for services/uuid paths. A published service names a network and an implementation,
 * and each query reads that implementation's SNL as it is stored at the time of the call.
 */
package registry;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 语义注册中心服务端的替身（stand-in），不属于客户端库。
 *
 * <p>真实的注册中心无法在此获得，故以 JDK {@code com.sun.net.httpserver} 与 fastjson 实现
 * ../shared/registry-contract.md 所定的接口，状态仅存于内存，只监听本机回环地址。
 * 其 SNL 只认一种行：{@code A=x -> B=y}（概念 A 取值 x 时，概念 B 取值 y）；真实的 SNL 语言不在此重建。
 *
 * <p>启动：{@code RegistryStub PORT KEY=USER [KEY=USER ...]}；测试中用 {@link #start}。
 */
public class RegistryStub implements HttpHandler {

    /** 一个转换器行：{@code A=x -> B=y}。 */
    private static final Pattern CONVERTER =
            Pattern.compile("\\s*([^=]+?)\\s*=\\s*(.+?)\\s*->\\s*([^=]+?)\\s*=\\s*(.+?)\\s*");
    /** 一个脚本行：{@code A=x -> B}。 */
    private static final Pattern ASK = Pattern.compile("\\s*([^=]+?)\\s*=\\s*(.+?)\\s*->\\s*([^=]+?)\\s*");

    /** apiKey → 用户。 */
    private final Map<String, String> keys;
    /** 已签发的 token → 用户。 */
    private final Map<String, String> tokens = new HashMap<>();
    /** 网络名 → (实现名 → SNL 源码)。 */
    private final Map<String, Map<String, String>> networks = new LinkedHashMap<>();
    /** 服务名 → 服务（含 owner）。 */
    private final Map<String, JSONObject> services = new LinkedHashMap<>();

    private RegistryStub(Map<String, String> keys) {
        this.keys = new HashMap<>(keys);
    }

    /** 在本机回环地址的 {@code port}（0 为任选空闲端口）上启动替身，返回运行中的服务器。 */
    public static HttpServer start(int port, Map<String, String> keys) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new RegistryStub(keys));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> keys = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] kv = args[i].split("=", 2);
            keys.put(kv[0], kv[1]);
        }
        HttpServer server = start(Integer.parseInt(args[0]), keys);
        System.out.println("注册中心替身已启动: http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** 以 HTTP 状态码结束请求的失败。 */
    private static final class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        int code = 200;
        JSONObject out = new JSONObject();
        try {
            Object data = route(ex);
            out.put("success", true);
            if (data != null) out.put("data", data);
        } catch (Fail f) {
            code = f.code;
            out.put("success", false);
            out.put("message", f.getMessage());
        }
        byte[] bytes = JSON.toJSONString(out).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private Object route(HttpExchange ex) throws IOException {
        List<String> p = new ArrayList<>();
        for (String s : ex.getRequestURI().getRawPath().split("/")) {
            if (!s.isEmpty()) p.add(URLDecoder.decode(s, "UTF-8"));
        }
        String m = ex.getRequestMethod();
        if (is(p, "api", "auth", "token-exchange") && m.equals("POST")) {
            String key = body(ex).getString("apiKey");
            String user = key == null ? null : keys.get(key);
            if (user == null) throw new Fail(403, "apiKey 无效");
            String token = UUID.randomUUID().toString();
            tokens.put(token, user);
            return new JSONObject().fluentPut("token", token);
        }
        if (p.size() < 3 || !is(p.subList(0, 2), "api", "registry")) throw notFound();
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String user = auth == null || !auth.startsWith("Bearer ") ? null : tokens.get(auth.substring(7));
        if (user == null) throw new Fail(401, "未认证或 token 已失效");
        p = p.subList(2, p.size());
        String route = m + " " + p.get(0) + "/" + (p.size() - 1);
        if (p.get(0).equals("services") && p.size() > 2 && p.get(1).equals("uuid")) {
            route = m + " services/uuid/" + (p.size() - 1);
        }
        if (p.get(0).equals("networks") && p.size() > 2 && !p.get(2).equals("implementations")) throw notFound();
        switch (route) {
            case "GET me/0":
                return new JSONObject().fluentPut("name", user);
            case "GET me/1":
                if (!p.get(1).equals("services")) throw notFound();
                return ownedBy(user);
            case "GET services/0":
                return ownedBy(null);
            case "POST services/0":
                return publish(body(ex), user);
            case "GET services/1":
                return new JSONObject().fluentPut("service", service(p.get(1)));
            case "PUT services/1": {
                String status = body(ex).getString("status");
                if (!"enabled".equals(status) && !"disabled".equals(status)) {
                    throw new Fail(400, "status 须为 enabled 或 disabled");
                }
                return service(p.get(1)).fluentPut("status", status);
            }
            case "DELETE services/1":
                service(p.get(1));
                services.remove(p.get(1));
                return null;
            case "GET services/uuid/2":
                return new JSONObject().fluentPut("service", byUuid(p.get(2)));
            case "POST services/uuid/3":
                if (p.get(3).equals("query")) return query(byUuid(p.get(2)), body(ex));
                throw notFound();
            case "GET networks/0": {
                JSONArray arr = new JSONArray();
                for (Map.Entry<String, Map<String, String>> e : networks.entrySet()) {
                    arr.add(new JSONObject().fluentPut("name", e.getKey())
                            .fluentPut("implementations", e.getValue().size()));
                }
                return arr;
            }
            case "GET networks/1": {
                Set<String> concepts = new LinkedHashSet<>();
                for (String snl : network(p.get(1)).values()) {
                    for (String[] c : converters(snl)) {
                        concepts.add(c[0]);
                        concepts.add(c[2]);
                    }
                }
                return new JSONObject().fluentPut("network", new JSONObject().fluentPut("name", p.get(1)))
                        .fluentPut("inspect", new JSONObject().fluentPut("concepts", concepts));
            }
            case "GET networks/2": {
                JSONArray arr = new JSONArray();
                for (String impl : network(p.get(1)).keySet()) arr.add(impl(p.get(1), impl));
                return arr;
            }
            case "GET networks/3":
                return impl(p.get(1), p.get(3));
            case "PUT networks/3": {
                String snl = body(ex).getString("snl");
                if (snl == null) throw new Fail(400, "缺少 snl");
                networks.computeIfAbsent(p.get(1), k -> new LinkedHashMap<>()).put(p.get(3), snl);
                return impl(p.get(1), p.get(3));
            }
            case "GET networks/4":
                if (p.get(4).equals("check")) return check(impl(p.get(1), p.get(3)).getString("snl"));
                throw notFound();
            case "POST networks/4":
                if (p.get(4).equals("execute")) {
                    return run(impl(p.get(1), p.get(3)).getString("snl"), body(ex).getString("script"));
                }
                throw notFound();
            case "GET converters/0":
                return converterList(query(ex, "from"), query(ex, "to"));
            default:
                throw notFound();
        }
    }

    private static boolean is(List<String> p, String... parts) {
        return p.equals(Arrays.asList(parts));
    }

    private static Fail notFound() {
        return new Fail(404, "接口不存在");
    }

    private static JSONObject body(HttpExchange ex) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        byte[] chunk = new byte[1024];
        for (int n; (n = in.read(chunk)) > 0; ) buf.write(chunk, 0, n);
        try {
            JSONObject obj = JSON.parseObject(new String(buf.toByteArray(), StandardCharsets.UTF_8));
            if (obj != null) return obj;
        } catch (RuntimeException ignored) {
            // 落到下面的 400
        }
        throw new Fail(400, "请求体不是 JSON 对象");
    }

    /** 查询参数 {@code name} 的值；未给出时为 {@code null}。 */
    private static String query(HttpExchange ex, String name) throws IOException {
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                String[] pair = kv.split("=", 2);
                if (pair.length == 2 && pair[0].equals(name)) return URLDecoder.decode(pair[1], "UTF-8");
            }
        }
        return null;
    }

    // ============ 服务 ============

    /** {@code owner} 的服务；{@code owner} 为 {@code null} 时为全部服务。 */
    private JSONArray ownedBy(String owner) {
        JSONArray arr = new JSONArray();
        for (JSONObject s : services.values()) {
            if (owner == null || owner.equals(s.getString("owner"))) arr.add(s);
        }
        return arr;
    }

    private JSONObject publish(JSONObject body, String user) {
        String name = body.getString("serviceName");
        if (name == null || name.trim().isEmpty()) throw new Fail(400, "服务名不能为空");
        impl(body.getString("network"), body.getString("implName"));
        if (services.containsKey(name)) throw new Fail(409, "服务名已被占用：" + name);
        JSONObject s = new JSONObject(new LinkedHashMap<>())
                .fluentPut("name", name)
                .fluentPut("uuid", UUID.randomUUID().toString())
                .fluentPut("network", body.getString("network"))
                .fluentPut("implName", body.getString("implName"))
                .fluentPut("status", "enabled")
                .fluentPut("owner", user);
        services.put(name, s);
        return s;
    }

    private JSONObject service(String name) {
        JSONObject s = services.get(name);
        if (s == null) throw new Fail(404, "服务不存在：" + name);
        return s;
    }

    private JSONObject byUuid(String uuid) {
        for (JSONObject s : services.values()) {
            if (s.getString("uuid").equals(uuid)) return s;
        }
        throw new Fail(404, "服务不存在：" + uuid);
    }

    /** 在服务所基于的实现（以当前保存的源码为准）上查询或执行脚本。 */
    private JSONObject query(JSONObject service, JSONObject body) {
        if (!"enabled".equals(service.getString("status"))) {
            throw new Fail(403, "服务已停用：" + service.getString("name"));
        }
        String snl = impl(service.getString("network"), service.getString("implName")).getString("snl");
        if (body.containsKey("script")) return run(snl, body.getString("script"));
        JSONArray values = new JSONArray();
        JSONArray get = body.getJSONArray("get");
        if (get != null) {
            for (Object concept : get) {
                values.add(lookup(snl, body.getString("object"), body.getString("value"), String.valueOf(concept)));
            }
        }
        return new JSONObject().fluentPut("values", values);
    }

    // ============ 网络、实现与 SNL ============

    private Map<String, String> network(String name) {
        Map<String, String> impls = networks.get(name);
        if (impls == null) throw new Fail(404, "网络不存在：" + name);
        return impls;
    }

    private JSONObject impl(String network, String name) {
        String snl = network(network).get(name);
        if (snl == null) throw new Fail(404, "实现不存在：" + network + "/" + name);
        return new JSONObject(new LinkedHashMap<>())
                .fluentPut("name", name).fluentPut("network", network).fluentPut("snl", snl);
    }

    /** 源码中每个可解析的转换器行：{A, x, B, y}。 */
    private static List<String[]> converters(String snl) {
        List<String[]> out = new ArrayList<>();
        for (String line : snl.split("\n")) {
            Matcher mt = CONVERTER.matcher(line);
            if (!line.trim().startsWith("#") && mt.matches()) {
                out.add(new String[]{mt.group(1), mt.group(2), mt.group(3), mt.group(4)});
            }
        }
        return out;
    }

    /** 第一条 {@code object=value -> concept=y} 的 y；没有时为 {@code null}。 */
    private static String lookup(String snl, String object, String value, String concept) {
        for (String[] c : converters(snl)) {
            if (c[0].equals(object) && c[1].equals(value) && c[2].equals(concept)) return c[3];
        }
        return null;
    }

    private static JSONObject check(String snl) {
        List<String> problems = new ArrayList<>();
        String[] lines = snl.split("\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (!line.isEmpty() && !line.startsWith("#") && !CONVERTER.matcher(line).matches()) {
                problems.add("第 " + (i + 1) + " 行无法解析: " + line);
            }
        }
        if (converters(snl).isEmpty()) problems.add("没有转换器");
        return new JSONObject().fluentPut("ready", problems.isEmpty()).fluentPut("problems", problems);
    }

    /** 逐行执行脚本：每个非空行 {@code A=x -> B} 取一个值。 */
    private static JSONObject run(String snl, String script) {
        JSONArray lines = new JSONArray();
        String[] text = script == null ? new String[0] : script.split("\n");
        for (int i = 0; i < text.length; i++) {
            if (text[i].trim().isEmpty()) continue;
            JSONObject r = new JSONObject().fluentPut("line", i + 1).fluentPut("text", text[i]);
            Matcher mt = ASK.matcher(text[i]);
            boolean parsed = mt.matches();
            String y = parsed ? lookup(snl, mt.group(1), mt.group(2), mt.group(3)) : null;
            if (!parsed) {
                r.put("error", "无法解析: " + text[i].trim());
            } else if (y == null) {
                r.put("error", "没有可用的转换器: " + text[i].trim());
            } else {
                r.put("result", y);
            }
            lines.add(r);
        }
        return new JSONObject().fluentPut("lines", lines);
    }

    private JSONArray converterList(String from, String to) {
        JSONArray arr = new JSONArray();
        for (Map.Entry<String, Map<String, String>> n : networks.entrySet()) {
            for (Map.Entry<String, String> impl : n.getValue().entrySet()) {
                Set<List<String>> pairs = new LinkedHashSet<>();
                for (String[] c : converters(impl.getValue())) pairs.add(Arrays.asList(c[0], c[2]));
                for (List<String> pair : pairs) {
                    if ((from == null || from.equals(pair.get(0))) && (to == null || to.equals(pair.get(1)))) {
                        arr.add(new JSONObject(new LinkedHashMap<>()).fluentPut("network", n.getKey())
                                .fluentPut("implName", impl.getKey())
                                .fluentPut("from", pair.get(0)).fluentPut("to", pair.get(1)));
                    }
                }
            }
        }
        return arr;
    }
}
