/*
 * REST endpoints for a staff member's user list: reading it, removing a user from it and checking
 * whether a user is bound. Each call delegates to UserService and returns its MsgBody.
 */
package com.ym.im.controller;

import com.ym.im.entity.MsgBody;
import com.ym.im.entity.model.IdModel;
import com.ym.im.service.UserService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/user")
@Api(description = "用户相关")
public class UserController {

    @Autowired
    private UserService userService;

    @GetMapping("/list")
    @ApiOperation("获取当前用户列表(ID)")
    @ApiImplicitParams({
            // Swagger documentation only: Spring does not enforce required here, so a missing
            // staffId arrives at the service as null.
            @ApiImplicitParam(name = "staffId", value = "客服ID", required = true, dataType = "Long", paramType = "query")
    })
    public MsgBody getUserId(Long staffId) {
        return userService.getUserList(staffId);
    }

    @DeleteMapping("/list")
    @ApiOperation("从列表中删除用户")
    public MsgBody deleteUserFromList(@Valid @RequestBody IdModel idModel) {
        // This DELETE reads its IdModel from a JSON request body, so clients must send a body with
        // the request.
        return userService.deleteUserFromList(idModel);
    }

    @GetMapping("/checkBinding")
    @ApiOperation("查询用户绑定情况")
    public MsgBody checkBinding(@Valid @ModelAttribute IdModel idModel) {
        return userService.checkBinding(idModel);
    }

}
