/*
 * Mutable holder for a published service's name, UUID, source network, implementation name and
 * status. Every field has a plain getter and setter with no validation. The status is free text,
 * so callers compare it as a string, as the tests do with "enabled" and "disabled".
 */
package com.free.semantic.client.model;

/**
 * 语义服务信息。
 */
public class ServiceInfo {

    /** 服务名。 */
    private String name;
    /** 服务 UUID。 */
    private String uuid;
    /** 所基于的工具网络名。 */
    private String network;
    /** 所基于的实现名。 */
    private String implName;
    /** 状态：{@code enabled} 或 {@code disabled}。 */
    private String status;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getNetwork() {
        return network;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    public String getImplName() {
        return implName;
    }

    public void setImplName(String implName) {
        this.implName = implName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
