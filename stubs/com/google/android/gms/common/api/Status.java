package com.google.android.gms.common.api;

/** Stand-in for Google Play services' Status: a status code, 0 (SUCCESS) or an error. */
public final class Status implements Result {
    public static final int SUCCESS = 0;
    public static final int INTERNAL_ERROR = 8;
    public static final int DEVELOPER_ERROR = 10;

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        return statusCode <= SUCCESS;
    }

    public Status getStatus() {
        return this;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + statusCode + "}";
    }
}
