/*
 * Holds a staff id and a user id; validation requires both, and a null in either fails with that
 * field's message key.
 */
package com.ym.im.entity.model;

import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class IdModel {

    @NotNull(message = "{error.staff_id_empty}")
    private Long staffId;

    @NotNull(message = "{error.user_id_empty}")
    private Long userId;
}
