/*
 * Single-method callback taking a Result and a varargs BaseResult payload.
 */
package com.drarovex.pcoip.broker.client;

public interface PCoIPBrokerClientListener
{
    void notify(Result result, BaseResult... payload);
}
