/*
 * REST endpoints for customer-service staff: listing a merchant's staff grouping and forwarding by
 * id. Each call delegates to StaffService and returns its MsgBody as is.
 */
package com.ym.im.controller;

import com.ym.im.entity.MsgBody;
import com.ym.im.entity.model.IdModel;
import com.ym.im.service.StaffService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/staff")
@Api(description = "客服相关")
public class StaffController {
    
    @Autowired
    private StaffService staffService;

    @GetMapping("/getStaffList")
    @ApiOperation("获取商户客服信息")
    public MsgBody getStaffList(Long merchantId) {
        return staffService.getMerchantStaffGroup(merchantId);
    }

    @PostMapping("/forward")
    @ApiOperation("转发")
    public MsgBody forward(@Valid @RequestBody IdModel idModel) {
        return staffService.forward(idModel);
    }

}
