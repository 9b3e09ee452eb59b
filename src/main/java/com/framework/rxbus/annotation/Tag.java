package com.framework.rxbus.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Names the channel of a {@link Subscribe} or {@link Produce} method; posts reach it only under
 * the same tag.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Tag {

    /**
     * Must equal EventBus.DEFAULT_TAG so that untagged posts reach methods with a default Tag.
     */
    String value() default "rxbus_default_tag";
}
