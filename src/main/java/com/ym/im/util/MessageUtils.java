/*
 * Looks up keys in the messages bundle, for the JVM default locale unless one is given; a missing
 * key throws MissingResourceException.
 */
package com.ym.im.util;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * 读取 messages.properties 中的提示信息
 */
public abstract class MessageUtils {

    public static String getMsg(String key) {
        return getMsg(key, Locale.getDefault());
    }

    public static String getMsg(String key, Locale locale) {
        return ResourceBundle.getBundle("messages", locale).getString(key);
    }
}
