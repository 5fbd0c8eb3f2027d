/*
 * Throws IMessageException carrying the given error text when a required value is null; otherwise
 * it returns without effect.
 */
package com.ym.im.util;

import com.ym.im.exception.IMessageException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.lang.Nullable;

public abstract class Assert {
    private final static Logger log = LoggerFactory.getLogger(Assert.class);

    public static void notNull(@Nullable Object object, String i18nError) {
        if (object == null) {
            throw new IMessageException(i18nError);
        }
    }
}
