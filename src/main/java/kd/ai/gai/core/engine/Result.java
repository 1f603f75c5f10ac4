/*
 * Outcome of handling one message: an error code, a flag for a deferred result, the task id for
 * that later callback, and a string data map.
 */
package kd.ai.gai.core.engine;

import java.io.Serializable;
import java.util.Map;

import kd.bos.exception.ErrorCode;

/**
 * 消息处理结果。callback 为 true 表示结果稍后通过回调返回。
 */
public class Result implements Serializable {

    private ErrorCode errorCode;

    private boolean callback;

    /**
     * Ties a deferred result to its later callback; stays null until a handler sets it.
     */
    private String taskId;

    /**
     * Null until setData is called; the getter returns the stored map itself, not a copy.
     */
    private Map<String, String> data;

    /**
     * The error code starts as OK; the handler sets it once the call is made.
     */
    public Result() {
        this(Errors.OK);
    }

    /**
     * Takes any code, including null, and getErrorCode returns it unchanged.
     */
    public Result(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public boolean isCallback() {
        return callback;
    }

    public void setCallback(boolean callback) {
        this.callback = callback;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public Map<String, String> getData() {
        return data;
    }

    public void setData(Map<String, String> data) {
        this.data = data;
    }
}
