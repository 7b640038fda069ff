package com.melravo.sdk.common;

/**
 * What a handled exception was caught in; sent as the "exk" value of an "E" event.
 */
public enum HandledExceptionKeys {
    UNEXPECTED_EXCEPTION,
    REPORTED_EXCEPTION,
    FAILED_LOADING_ADD,
    FAILED_SHOWING_ADD,
    FAILED_DESTROYING_ADD,
    ILLEGAL_STATE,
    IVAS_ILLEGAL_STATE
}
