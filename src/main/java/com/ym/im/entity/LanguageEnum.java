/*
 * Supported languages, each pairing a language code key with a remark naming the language in
 * Chinese.
 */
package com.ym.im.entity;

public enum LanguageEnum {
    en("en","英文"),
    zh("zh","中文");
    private final String key;

    private final String remark;

    public String getKey() {
        return key;
    }

    public String getRemark() {
        return remark;
    }

    LanguageEnum(String key, String remark) {
        this.key = key;
        this.remark = remark;
    }
}
