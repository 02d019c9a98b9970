package com.drarovex.pcoip.common.jni;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Annotation to mark a Java method to be used in a JNI callback.
 * <p/>
 * There is no difference in implementation or invocation on the Java side. This annotation is purely
 * for reference/documentation purposes.
 */
@Documented
@Target(ElementType.METHOD)
public @interface JNICallback {

}
