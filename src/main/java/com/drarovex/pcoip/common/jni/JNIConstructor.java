package com.drarovex.pcoip.common.jni;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Annotation to mark a Java constructor to be used by the JNI. No other processing/verification is done
 * by this annotation.
 */
@Documented
@Target(ElementType.CONSTRUCTOR)
public @interface JNIConstructor {
}
