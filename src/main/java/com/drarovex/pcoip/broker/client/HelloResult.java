/*
 * Immutable result carrying the server locale string, tagged as ResultType.HelloResult through
 * BaseResult.
 */
package com.drarovex.pcoip.broker.client;

import com.drarovex.pcoip.common.jni.JNIClass;
import com.drarovex.pcoip.common.jni.JNIConstructor;

@JNIClass
public class HelloResult extends BaseResult {

    private final String serverLocale;
    
    /**
     * Private and marked for JNI construction, so Java code outside this class cannot create one.
     */
    @JNIConstructor
    private HelloResult(String _serverLocale)
    {
        super(ResultType.HelloResult);
        
        this.serverLocale = _serverLocale;
    }

    public String getServerLocale() {
        return serverLocale;
    }

    @Override
    public String toString() {
        return "HelloResult [serverLocale=" + serverLocale + "]";
    }

}
