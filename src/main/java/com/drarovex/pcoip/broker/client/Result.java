/*
 * Immutable outcome of one broker handler call: error and partial flags, an error type, a message
 * and the HandlerType it belongs to.
 */
package com.drarovex.pcoip.broker.client;

public class Result
{

    private final boolean error;
    private final boolean partial;
    private final String errorMessageType;
    private final String message;
    private final HandlerType handlerType;

    /**
     * Package-private, so only this package builds Results; the int code goes through
     * HandlerType.from, which throws for values outside 0 to 6.
     */
    Result(boolean _error, boolean _partial, String _errorMessageType,
            String _message, int _handlerType)
    {
        this.error = _error;
        this.partial = _partial;
        this.errorMessageType = _errorMessageType;
        this.message = _message;
        this.handlerType = HandlerType.from(_handlerType);
    }

    @Override
    public String toString()
    {
        return "Result [error=" + error + ", partial=" + partial
                + ", errorMessageType=" + errorMessageType + ", message="
                + message + ", handlerType=" + handlerType + "]";
    }

    public boolean isError()
    {
        return error;
    }

    public boolean isPartial()
    {
        return partial;
    }

    public String getErrorMessageType()
    {
        return errorMessageType;
    }

    /**
     * Returns the message field whatever isError says.
     */
    public String getErrorMessage()
    {
        return message;
    }

    public HandlerType getHandlerType()
    {
        return handlerType;
    }

}
