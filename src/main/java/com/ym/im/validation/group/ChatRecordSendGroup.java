/*
 * Empty marker interface; constraints name it to form a validation group.
 */
package com.ym.im.validation.group;

public interface ChatRecordSendGroup {
}
