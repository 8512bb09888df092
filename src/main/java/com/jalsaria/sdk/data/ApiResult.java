package com.jalsaria.sdk.data;

/**
 * The API's answer envelope: a non-zero error comes with a message and no result.
 */
public class ApiResult<T> {

    private int error;
    private String message;
    private T result;

    public int getError() {
        return error;
    }

    public String getMessage() {
        return message;
    }

    public T getResult() {
        return result;
    }
}
