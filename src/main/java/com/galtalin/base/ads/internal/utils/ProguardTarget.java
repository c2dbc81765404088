package com.galtalin.base.ads.internal.utils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks members reached by name (reflection or custom event class names), which a shrinker must
 * keep as they are.
 */
@Retention(RetentionPolicy.CLASS)
public @interface ProguardTarget {
}
