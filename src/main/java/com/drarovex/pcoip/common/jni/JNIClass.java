package com.drarovex.pcoip.common.jni;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Annotation to mark a Java class to be used by the JNI. No other processing/verification is done by this annotation.
 * Use it as a hint to JNI-only or JNI-used classes.
 */
@Documented
@Target(ElementType.TYPE)
public @interface JNIClass {
}
