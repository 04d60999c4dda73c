/*
 * Drives SemanticClient end to end against a registry that RegistryStub.start runs on a free
 * loopback port. Before each test, the registry restarts empty with two API keys, a client
 * connects with the first key, and implementation v1 of network geo is saved. Tests that publish
 * can therefore use geo/v1 with no further setup. Two tests use answering() instead, a tiny server
 * that returns a fixed body, to check how raw responses and request paths are handled. Failures
 * are checked through assertFails, which matches only the start of a RegistryException message.
 */
package com.free.semantic.client;

import com.free.semantic.client.model.ImplementationInfo;
import com.free.semantic.client.model.LineResult;
import com.free.semantic.client.model.NetworkInfo;
import com.free.semantic.client.model.Readiness;
import com.free.semantic.client.model.ServiceInfo;
import com.sun.net.httpserver.HttpServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import registry.RegistryStub;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** 经由注册中心替身，按用户的用法驱动 {@link SemanticClient}。 */
public class SemanticClientTest {

    /**
     * The comment line and blank line must be ignored: checksReadiness expects v1 to be ready, and
     * only the two converter lines give concepts.
     */
    private static final String SNL = "城市=杭州 -> 省份=浙江\n# 注释\n\n城市=杭州 -> 区号=0571";

    /**
     * Kept as a field so exchangesKeyAgainAndRetriesOnce401 can restart the registry with the same
     * keys while its issued tokens are lost.
     */
    private final Map<String, String> keys = new HashMap<>();
    private HttpServer server;
    private String baseUrl;
    private SemanticClient alice;

    @Before
    public void startRegistry() throws Exception {
        keys.put("alice-key", "alice");
        keys.put("bob-key", "bob");
        server = RegistryStub.start(0, keys);
        // The port comes from the running server because start was given 0; this URL ends with a
        // slash, while the answering() tests pass one without it.
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // The key is padded with spaces; connectsWithTokenAndTellsWhoIAm still gets "alice" back,
        // so the client is expected to trim the token before exchanging it.
        alice = SemanticClient.connectWithToken(baseUrl, " alice-key ");
        alice.network("geo").saveImplementation("v1", SNL);
    }

    @After
    public void stopRegistry() {
        server.stop(0);
    }

    @Test
    public void connectsWithTokenAndTellsWhoIAm() {
        assertEquals("alice", alice.me().get("name"));
        assertEquals("bob", SemanticClient.connectWithToken(baseUrl, "bob-key").me().get("name"));
    }

    @Test
    public void rejectsEmptyAndRefusedKeys() {
        // A token that is only whitespace must be rejected by connectWithToken itself, with a
        // message starting "apiToken 不能为空".
        assertFails("apiToken 不能为空", () -> SemanticClient.connectWithToken(baseUrl, "  "));
        assertFails("apiKey 无效", () -> SemanticClient.connectWithToken(baseUrl, "nobody-key"));
    }

    @Test
    public void exchangesKeyAgainAndRetriesOnce401() throws Exception {
        int port = server.getAddress().getPort();
        // Restarting on the same port keeps the base URL the client already holds valid.
        server.stop(0);
        // 重启后的替身不认识旧 token，第一次调用得到 401。
        server = RegistryStub.start(port, keys);
        // Passing this assertion means the client exchanged its key again after the 401 and
        // repeated the call, with no action from the caller.
        assertEquals("alice", alice.me().get("name"));
    }

    @Test
    public void nonJsonBodyIsReported() throws Exception {
        HttpServer html = answering("<html>出错了</html>", new ArrayList<>());
        try {
            // The failure surfaces inside connectWithToken, so connecting already performs a
            // request; the message must echo the non-JSON body after its prefix.
            assertFails("响应不是 JSON: <html>出错了</html>", () ->
                    SemanticClient.connectWithToken("http://127.0.0.1:" + html.getAddress().getPort(), "k"));
        } finally {
            html.stop(0);
        }
    }

    @Test
    public void spacesInPathSegmentsAreSentAsPercent20() throws Exception {
        List<String> paths = new ArrayList<>();
        // Every request gets this reply, so the token exchange succeeds with token t and info()
        // also gets a 200. Only the recorded path matters here.
        HttpServer fake = answering("{\"success\":true,\"data\":{\"token\":\"t\"}}", paths);
        try {
            SemanticClient.connectWithToken("http://127.0.0.1:" + fake.getAddress().getPort(), "k")
                    .network("my geo").info();
            // Index 0 is the token exchange and index 1 is the info request; the space in "my geo"
            // must arrive as %20, not "+".
            assertEquals("/api/registry/networks/my%20geo", paths.get(1));
        } finally {
            fake.stop(0);
        }
    }

    /** 对任何请求都以 200 回答 body 的小服务器，并记下收到的原始路径。 */
    private static HttpServer answering(String body, List<String> paths) throws Exception {
        HttpServer fake = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        fake.createContext("/", ex -> {
            // The raw path is recorded before replying, so the list shows the encoding exactly as
            // the client sent it.
            paths.add(ex.getRequestURI().getRawPath());
            byte[] page = body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, page.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(page);
            }
        });
        fake.start();
        return fake;
    }

    @Test
    public void publishesAndListsServices() {
        ServiceInfo published = alice.publishService("geo", "v1", "city");
        assertEquals("city", published.getName());
        assertEquals("geo", published.getNetwork());
        assertEquals("v1", published.getImplName());
        assertEquals("enabled", published.getStatus());
        assertFalse(published.getUuid().isEmpty());
        // A second key publishes so that services() (all owners, in publish order) can be told
        // apart from myServices() (the caller's only).
        SemanticClient.connectWithToken(baseUrl, "bob-key").publishService("geo", "v1", "bobs");

        assertEquals(Arrays.asList("city", "bobs"), names(alice.services()));
        assertEquals(published.getUuid(), alice.services().get(0).getUuid());
        assertEquals(Arrays.asList("city"), names(alice.myServices()));
        // Expected errors: a duplicate name gives 409, an unknown implementation 404, and an empty
        // name 400.
        assertFails("HTTP 409", () -> alice.publishService("geo", "v1", "city"));
        assertFails("HTTP 404", () -> alice.publishService("geo", "v9", "other"));
        assertFails("HTTP 400", () -> alice.publishService("geo", "v1", ""));
    }

    @Test
    public void togglesAndDeletesServices() {
        alice.publishService("geo", "v1", "city");
        SemanticClient.ServiceHandle city = alice.service("city");
        assertEquals("disabled", alice.toggleService("city", false).getStatus());
        // The handle was created while the service was enabled; a disabled service refuses it with
        // 403, and after re-enabling, the same handle works again.
        assertFails("HTTP 403", () -> city.query("城市", "杭州", "省份"));
        assertEquals("enabled", alice.toggleService("city", true).getStatus());
        assertEquals(Arrays.asList("浙江"), city.query("城市", "杭州", "省份"));

        alice.deleteService("city");
        assertTrue(alice.services().isEmpty());
        // Deleting a service that no longer exists gives 404, not a silent success.
        assertFails("HTTP 404", () -> alice.deleteService("city"));
    }

    @Test
    public void queriesServiceByNameResolvingItsUuidOnce() {
        alice.publishService("geo", "v1", "city");
        SemanticClient.ServiceHandle city = alice.service("city");
        // Values come back in the order the concepts were asked for; 人口 has no converter, so its
        // slot is null rather than being dropped.
        assertEquals(Arrays.asList("浙江", "0571", null), city.query("城市", "杭州", "省份", "区号", "人口"));

        // 句柄已缓存旧 UUID：同名重新发布的服务不会被它找到。
        alice.deleteService("city");
        alice.publishService("geo", "v1", "city");
        assertFails("HTTP 404", () -> city.query("城市", "杭州", "省份"));
    }

    @Test
    public void runsScriptOnServiceLineByLine() {
        alice.publishService("geo", "v1", "city");
        List<LineResult> lines = alice.service("city").queryScript("城市=杭州 -> 区号\n\n城市=北京 -> 区号");
        assertEquals(2, lines.size());
        assertEquals(1, lines.get(0).getLine());
        assertEquals("0571", lines.get(0).getResult());
        assertNull(lines.get(0).getError());
        assertEquals(3, lines.get(1).getLine());
        assertEquals("城市=北京 -> 区号", lines.get(1).getText());
        assertNull(lines.get(1).getResult());
        assertTrue(lines.get(1).getError() != null);
    }

    @Test
    public void readsServiceDetailsByNameAndByUuid() {
        String uuid = alice.publishService("geo", "v1", "city").getUuid();
        assertEquals(uuid, alice.service("city").info().getUuid());
        // A UUID handle needs no name lookup; info, query and queryScript must all work through
        // it.
        SemanticClient.ServiceHandle byUuid = alice.serviceByUuid(uuid);
        assertEquals("city", byUuid.info().getName());
        assertEquals(Arrays.asList("0571"), byUuid.query("城市", "杭州", "区号"));
        assertEquals("浙江", byUuid.queryScript("城市=杭州 -> 省份").get(0).getResult());
    }

    @Test
    public void readsNetworksAndTheirImplementations() {
        SemanticClient.NetworkHandle geo = alice.network("geo");
        geo.saveImplementation("v2", "省份=浙江 -> 简称=浙");
        NetworkInfo info = geo.info();
        assertEquals("geo", info.getName());
        // Concepts are the union over both implementations, in order of first appearance: v1 gives
        // 城市, 省份, 区号, then v2 adds 简称.
        assertEquals(Arrays.asList("城市", "省份", "区号", "简称"), info.getConcepts());
        List<Map<String, Object>> networks = alice.networks();
        assertEquals(1, networks.size());
        assertEquals("geo", networks.get(0).get("name"));
        // The count is compared with Integer 2, so the parsed JSON number must be an Integer for
        // this to pass.
        assertEquals(2, networks.get(0).get("implementations"));
        assertFails("HTTP 404", () -> alice.network("none").info());
    }

    @Test
    public void savesListsReadsAndOverwritesImplementations() {
        SemanticClient.NetworkHandle geo = alice.network("geo");
        List<ImplementationInfo> impls = geo.implementations();
        assertEquals(1, impls.size());
        assertEquals("v1", impls.get(0).getName());
        // The source must round-trip exactly, including the comment line and the blank line.
        assertEquals(SNL, geo.implementation("v1").getSnl());

        // Saving under an existing name overwrites it: the list still holds one entry, and execute
        // uses the new source text.
        ImplementationInfo saved = geo.saveImplementation("v1", "城市=杭州 -> 省份=浙江省");
        assertEquals("geo", saved.getNetwork());
        assertEquals("城市=杭州 -> 省份=浙江省", geo.implementation("v1").getSnl());
        assertEquals(1, geo.implementations().size());
        assertEquals("浙江省", geo.executeImplementation("v1", "城市=杭州 -> 省份").get(0).getResult());
    }

    @Test
    public void checksReadiness() {
        SemanticClient.NetworkHandle geo = alice.network("geo");
        Readiness ready = geo.checkImplementation("v1");
        assertTrue(ready.isReady());
        assertTrue(ready.getProblems().isEmpty());

        geo.saveImplementation("bad", "城市=杭州 -> 省份=浙江\n城市 杭州");
        Readiness bad = geo.checkImplementation("bad");
        assertFalse(bad.isReady());
        assertEquals(Arrays.asList("第 2 行无法解析: 城市 杭州"), bad.getProblems());
    }

    @Test
    public void listsConvertersWithOptionalFilters() {
        alice.network("geo").saveImplementation("v2", "省份=浙江 -> 简称=浙");
        // Both null and "" mean no filter: v1's 城市→省份 and 城市→区号 plus v2's 省份→简称 give 3.
        assertEquals(3, alice.converters(null, "").size());
        List<Map<String, Object>> fromCity = alice.converters("城市", null);
        assertEquals(2, fromCity.size());
        assertEquals("省份", fromCity.get(0).get("to"));
        assertEquals("v1", fromCity.get(0).get("implName"));
        assertEquals(1, alice.converters("", "简称").size());
        // Both filters together must match the same converter: only v1's 城市→区号 fits.
        assertEquals(1, alice.converters("城市", "区号").size());
    }

    private static List<String> names(List<ServiceInfo> services) {
        // Keeps the order of the service list, so the assertions above also check the listing
        // order.
        String[] out = new String[services.size()];
        for (int i = 0; i < out.length; i++) out[i] = services.get(i).getName();
        return Arrays.asList(out);
    }

    private static void assertFails(String messageStart, Runnable call) {
        try {
            // If no exception is thrown, fail throws AssertionError, which the catch below does
            // not take, so the test fails. Any other exception type also propagates.
            call.run();
            fail("应抛出 RegistryException：" + messageStart);
        } catch (RegistryException e) {
            // Only the prefix is checked, and the full message is shown when the check fails.
            assertTrue(e.getMessage(), e.getMessage().startsWith(messageStart));
        }
    }
}
