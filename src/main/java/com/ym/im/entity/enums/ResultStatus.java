/*
 * Result codes with English messages, following HTTP conventions and sent as the MsgBody status.
 * For example, 409 means the user is already bound to another staff member.
 */
package com.ym.im.entity.enums;

public enum ResultStatus {
    SUCCESS(200, "success"),
    FORWARD_FAILURE(500, "forward failed: the staff member or the user is offline"),
    REQUEST_ERROR(400, "request error: the staff member is offline"),
    CHECK_FAILURE(409, "the user is bound to another staff member");

    private final int code;

    private final String message;

    ResultStatus(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
