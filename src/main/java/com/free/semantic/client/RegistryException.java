/*
 * Unchecked exception for every failed registry call, carrying a message and optionally the
 * underlying cause.
 */
package com.free.semantic.client;

/**
 * 注册中心调用失败（连接失败、非 2xx 响应、{@code success=false} 或响应不可解析）。
 */
public class RegistryException extends RuntimeException {

    public RegistryException(String message) {
        super(message);
    }

    public RegistryException(String message, Throwable cause) {
        super(message, cause);
    }
}
