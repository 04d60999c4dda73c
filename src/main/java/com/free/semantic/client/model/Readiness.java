/*
 * Holder for a readiness check result; the setters store values unchanged, so nothing here ties a
 * true ready flag to an empty problem list.
 */
package com.free.semantic.client.model;

import java.util.List;

/**
 * 实现的就绪检查结果。
 */
public class Readiness {

    /** 是否就绪。 */
    private boolean ready;
    /** 未就绪的原因。 */
    private List<String> problems;

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public List<String> getProblems() {
        return problems;
    }

    public void setProblems(List<String> problems) {
        this.problems = problems;
    }
}
