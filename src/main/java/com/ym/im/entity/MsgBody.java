/*
 * Envelope for every message: a numeric status, an optional text and a typed payload.
 */
package com.ym.im.entity;

import com.ym.im.validation.group.MsgBodyGroup;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 消息体
 */
@Data
@Accessors(chain = true)
public class MsgBody<T> {

    @NotNull(message = "{error.msg_status_empty}", groups = {MsgBodyGroup.class})
    private Integer status;

    private String message;

    @Valid
    @NotNull(message = "{error.msg_data_empty}", groups = {MsgBodyGroup.class})
    private T data;

    /**
     * 返回原始类型，使 new MsgBody<>().setStatus(..).setData(..) 可赋给任意 MsgBody<T>
     */
    public MsgBody setStatus(Integer status) {
        this.status = status;
        return this;
    }
}
