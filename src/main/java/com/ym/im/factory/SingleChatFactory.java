/*
 * Resolves the chat service bean named after the role, so role "user" gives
 * userSingleChatServiceImpl; an unknown role makes getBean throw NoSuchBeanDefinitionException.
 */
package com.ym.im.factory;

import com.ym.im.service.ChatService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * 按连接的角色（user / staff）取聊天服务；调用时才查找，避免与聊天服务循环依赖
 */
@Component
public class SingleChatFactory {

    @Autowired
    private ApplicationContext applicationContext;

    public ChatService getService(String role) {
        return applicationContext.getBean(role + "SingleChatServiceImpl", ChatService.class);
    }
}
