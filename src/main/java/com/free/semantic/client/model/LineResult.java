/*
 * Plain mutable bean recording one script line's outcome: its number, its text, and either a
 * result string or an error message. The setters store values unchecked, so what a null result or
 * error means depends on whoever fills the bean.
 */
package com.free.semantic.client.model;

/**
 * 脚本中一行的执行结果。
 */
public class LineResult {

    /** 行号（从 1 起）。 */
    private int line;
    /** 该行脚本。 */
    private String text;
    /** 结果；出错时为 {@code null}。 */
    private String result;
    /** 错误信息；成功时为 {@code null}。 */
    private String error;

    public int getLine() {
        return line;
    }

    public void setLine(int line) {
        this.line = line;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }
}
