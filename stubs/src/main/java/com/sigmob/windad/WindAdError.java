package com.sigmob.windad;

/** Stand-in for the error the Sigmob SDK passes to its failure callbacks (the SDK is not rebuilt). */
public class WindAdError {
    private final int errorCode;
    private final String message;

    public WindAdError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
