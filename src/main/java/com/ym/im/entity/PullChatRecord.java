/*
 * Request and response of a history pull: the ids and cursor come in, and the service returns this
 * same object with chatRecords filled.
 */
package com.ym.im.entity;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 拉取聊天记录
 */
@Data
@Accessors(chain = true)
public class PullChatRecord {

    @NotNull(message = "{error.user_id_empty}")
    @Positive(message = "{error.user_id_greater_than_zero}")
    @ApiModelProperty(value = "用户Id")
    private Long userId;

    @NotNull(message = "{error.merchant_id_empty}")
    @Positive(message = "{error.merchant_id_greater_than_zero}")
    @ApiModelProperty(value = "商户ID")
    private Long merchantId;

    /**
     * Pages backwards: passing the oldest id of one page returns the page before it.
     */
    @ApiModelProperty(value = "只取ID小于此值的记录（为空时从最新开始）")
    private Long chatRecordId;

    /**
     * Used when the request leaves it out.
     */
    @ApiModelProperty(value = "条数")
    private Integer pageSize = 20;

    @ApiModelProperty(value = "聊天记录")
    private List<ChatRecord> chatRecords;
}
