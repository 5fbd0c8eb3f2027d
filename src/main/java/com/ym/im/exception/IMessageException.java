/*
 * Runtime exception built from an i18n message key: the key is resolved in the China locale for
 * the exception message, and resolved again without an explicit locale for a MsgBody with status
 * -1 that can be sent to the client.
 */
package com.ym.im.exception;

import com.ym.im.entity.MsgBody;
import com.ym.im.util.MessageUtils;

import java.util.Locale;
import java.util.UUID;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@ToString(callSuper = false)
@EqualsAndHashCode(callSuper = true)
public class IMessageException extends RuntimeException {

    private MsgBody msgBody;

    private String i18nError;

    /**
     * Each instance gets a fresh random UUID, so one occurrence can be told apart from others
     * raised with the same key.
     */
    private String errorNum = UUID.randomUUID().toString();



    public IMessageException(String i18nError) {
        super(MessageUtils.getMsg(i18nError, Locale.CHINA));
        this.i18nError = i18nError;
        msgBody = new MsgBody<>().setStatus(-1)
                .setMessage(MessageUtils.getMsg(i18nError));
    }

}
