/*
 * Chat message record as a Lombok data bean with chaining setters, whose Bean Validation
 * constraints are split into groups so each operation checks only its own fields. The Default
 * group covers every constraint. ChatRecordSaveGroup checks id, userId, msgType, sendReceive,
 * scope, sendTime and createTime. ChatRecordSendGroup checks msgType and sendTime,
 * ChatRecordReceiveGroup checks only receiveTime, and StaffSendGroup checks only userId.
 * Validating with a group that a constraint doesn't list skips that constraint.
 */
package com.ym.im.entity;

import com.ym.im.validation.group.ChatRecordReceiveGroup;
import com.ym.im.validation.group.ChatRecordSaveGroup;
import com.ym.im.validation.group.ChatRecordSendGroup;
import com.ym.im.validation.group.StaffSendGroup;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.Date;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.validation.groups.Default;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 聊天信息
 */
@Data
@Accessors(chain = true)
public class ChatRecord implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * SEND and RECEIVE are the two values sendReceive may hold, matching its allowed range of 0 to
     * 1.
     */
    @ApiModelProperty(value = "以用户为第一人称：发送")
    public final static int SEND = 0;
    @ApiModelProperty(value = "以用户为第一人称：接收")
    public final static int RECEIVE = 1;

    @NotNull(message = "{error.chat_id_empty}", groups = {Default.class, ChatRecordSaveGroup.class})
    @Positive(message = "{error.chat_id_greater_than_zero}", groups = {Default.class, ChatRecordSaveGroup.class})
    private Long id;

    @NotNull(message = "{error.user_id_empty}", groups = {Default.class, ChatRecordSaveGroup.class, StaffSendGroup.class})
    @Positive(message = "{error.user_id_greater_than_zero}", groups = {Default.class, ChatRecordSaveGroup.class, StaffSendGroup.class})
    @ApiModelProperty(value = "用户Id")
    private Long userId;

    @NotNull(message = "{error.staff_id_empty}", groups = {Default.class})
    @Positive(message = "{error.staff_id_greater_than_zero}", groups = {Default.class})
    @ApiModelProperty(value = "员工（客服）Id")
    private Long staffId;

    @NotNull(message = "{error.merchant_id_empty}", groups = {Default.class})
    @Positive(message = "{error.merchant_id_greater_than_zero}", groups = {Default.class})
    @ApiModelProperty(value = "商户ID")
    private Long merchantId;

    /**
     * msgType only has to be present: no range is checked, so a value other than 1 or 2 still
     * passes.
     */
    @NotNull(message = "{error.chat_msg_type_empty}", groups = {Default.class, ChatRecordSaveGroup.class, ChatRecordSendGroup.class})
    @ApiModelProperty(value = "消息类型：1、聊天信息，2、PDF")
    private Integer msgType;

    @ApiModelProperty(value = "信息内容：msg_type为聊天信息时为聊天内容，msg_type为PDF时为下载地址")
    private String msgInfo;

    @Min(value = 0, message = "{error.chat_send_receive}", groups = {Default.class, ChatRecordSaveGroup.class})
    @Max(value = 1, message = "{error.chat_send_receive}", groups = {Default.class, ChatRecordSaveGroup.class})
    @ApiModelProperty(value = "收或发（以用户为第一人称,0:用户 1:客服）")
    private Integer sendReceive;

    /**
     * The default of 0 lies inside the allowed 0..2 range, so a record that never gets a scope
     * still validates.
     */
    @Min(value = 0, message = "{error.chat_scope}", groups = {Default.class, ChatRecordSaveGroup.class})
    @Max(value = 2, message = "{error.chat_scope}", groups = {Default.class, ChatRecordSaveGroup.class})
    @ApiModelProperty(value = "内容范围: 1、机票，2、酒店等")
    private Integer scope = 0;

    /**
     * Starts at 0 and carries no constraint, so no group checks it.
     */
    @ApiModelProperty(value = "重试次数")
    private Integer retryCount = 0;

    @NotNull(message = "{error.chat_send_time_empty}", groups = {Default.class, ChatRecordSaveGroup.class, ChatRecordSendGroup.class})
    @ApiModelProperty(value = "发送时间（前端设置）")
    private Date sendTime;

    /**
     * Required under Default, so a record validated with Default before receiveTime is set fails.
     * The save group doesn't check this field.
     */
    @NotNull(message = "{error.chat_receive_time_empty}", groups = {Default.class, ChatRecordReceiveGroup.class})
    @ApiModelProperty(value = "接收时间（前端设置）")
    private Date receiveTime;

    @NotNull(message = "{error.chat_create_time_empty}", groups = {Default.class, ChatRecordSaveGroup.class})
    @ApiModelProperty(value = "创建时间（服务端设置）")
    private Date createTime;

    @NotNull(message = "{error.chat_modify_time_empty}", groups = {Default.class})
    @ApiModelProperty(value = "修改时间（服务端设置）")
    private Date modifyTime;

}
