/*
 * Plain mutable holder for one implementation: its name, the name of its network and its source
 * text, each stored and returned unchanged by a getter and setter pair, with no checks.
 */
package com.free.semantic.client.model;

/**
 * 工具网络的一个 SNL 实现。
 */
public class ImplementationInfo {

    /** 实现名。 */
    private String name;
    /** 所属工具网络名。 */
    private String network;
    /** SNL 源码。 */
    private String snl;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNetwork() {
        return network;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    public String getSnl() {
        return snl;
    }

    public void setSnl(String snl) {
        this.snl = snl;
    }
}
