/*
 * Common base for the broker result objects: each subclass passes its ResultType once through the
 * protected constructor, and getResultType reports it so callers can tell results apart.
 */
package com.drarovex.pcoip.broker.client;

public abstract class BaseResult {
    private final ResultType type;

    protected BaseResult(ResultType type) {
        this.type = type;
    }

    public ResultType getResultType() {
        return type;
    }

    public enum ResultType {
        Result,
        CertResult,
        HelloResult,
        AuthResult,
        DesktopListResult,
        DesktopConnectionResult
    }
}
