package com.lanvebex.platform.model;

public class CommonWebException extends Exception {
    public CommonWebException(String arg0) {
        super(arg0);
    }
}
