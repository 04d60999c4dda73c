/*
 * Holder for a network's name and its concept list; setConcepts keeps the caller's list reference
 * and getConcepts returns that same list, so changes made through either show in both.
 */
package com.free.semantic.client.model;

import java.util.List;

/**
 * 工具网络详情。
 */
public class NetworkInfo {

    /** 网络名。 */
    private String name;
    /** 概念列表（由客户端从 {@code inspect} 段填入）。 */
    private List<String> concepts;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getConcepts() {
        return concepts;
    }

    public void setConcepts(List<String> concepts) {
        this.concepts = concepts;
    }
}
