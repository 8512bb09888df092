package com.jalsaria.network.api;

/**
 * A call that got no answer: the connection failed or the server replied with an HTTP error.
 */
public class ApiError {

    private final String message;

    public ApiError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
