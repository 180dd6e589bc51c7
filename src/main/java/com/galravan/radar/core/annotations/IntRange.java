package com.galravan.radar.core.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The annotated int lies between from and to, both included. Kept only in source.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface IntRange {
    long from() default Long.MIN_VALUE;

    long to() default Long.MAX_VALUE;
}
