package com.galravan.radar.core.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The annotated value may be null. Kept only in source.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface Nullable {
}
