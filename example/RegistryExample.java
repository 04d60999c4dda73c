/*
 * Connects to the registry with the base URL and API token given as the two arguments, then runs
 * one full service lifecycle: save implementation v1 on network geo, check it, publish it as
 * city-info, query it by name, list services and converters, disable it, show that a query is now
 * refused, and delete it. The steps depend on each other's order: publishing needs the saved
 * implementation, the service handle is resolved after publishing, and the refused query needs the
 * disable step before it.
 */
import com.free.semantic.client.RegistryException;
import com.free.semantic.client.SemanticClient;
import com.free.semantic.client.model.LineResult;
import com.free.semantic.client.model.ServiceInfo;

/**
 * 示例：连接注册中心，保存并检查实现，发布、查询、停用并删除服务。
 *
 * <p>用法：{@code RegistryExample BASE_URL API_TOKEN}
 */
public class RegistryExample {

    public static void main(String[] args) {
        // Both arguments are required; with fewer than two, args indexing throws
        // ArrayIndexOutOfBoundsException before any request is made.
        SemanticClient client = SemanticClient.connectWithToken(args[0], args[1]);
        System.out.println("当前身份: " + client.me());

        SemanticClient.NetworkHandle network = client.network("geo");
        network.saveImplementation("v1", "城市=杭州 -> 省份=浙江\n城市=杭州 -> 区号=0571");
        System.out.println("就绪: " + network.checkImplementation("v1").isReady()
                + "，概念: " + network.info().getConcepts());

        ServiceInfo published = client.publishService("geo", "v1", "city-info");
        System.out.println("已发布: " + published.getName() + " " + published.getUuid());

        SemanticClient.ServiceHandle service = client.service("city-info");
        System.out.println("查询: " + service.query("城市", "杭州", "省份", "区号", "人口"));
        for (LineResult r : service.queryScript("城市=杭州 -> 省份\n城市=北京 -> 省份")) {
            // A line carries either a result or an error, so the error is checked first and the
            // result is printed only when it is null.
            System.out.println("第 " + r.getLine() + " 行 " + r.getText() + " => "
                    + (r.getError() == null ? r.getResult() : "错误: " + r.getError()));
        }

        for (ServiceInfo s : client.services()) {
            System.out.println("服务: " + s.getName() + " [" + s.getStatus() + "]");
        }
        System.out.println("转换器: " + client.converters("城市", null));

        System.out.println("停用后状态: " + client.toggleService("city-info", false).getStatus());
        try {
            // The service was just disabled, so this call is expected to throw RegistryException;
            // the tests expect its message to start with "HTTP 403".
            service.query("城市", "杭州", "省份");
        } catch (RegistryException e) {
            System.out.println("停用的服务拒绝查询: " + e.getMessage());
        }
        client.deleteService("city-info");
        System.out.println("删除后服务数: " + client.services().size());
    }
}
