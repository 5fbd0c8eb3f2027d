/*
 * Publishes delayed messages. Each send goes to the configured exchange, uses the queue name as
 * routing key and carries the delay in the x-delay header; QueueConsumer handles the messages when
 * they arrive.
 */
package com.ym.im.mq;

import com.ym.im.config.RabbitConfig;
import com.ym.im.entity.ChatRecord;
import com.ym.im.entity.MsgBody;
import com.ym.im.entity.StaffSocketInfo;

import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 发往延时交换机（x-delay 头）的队列消息
 */
@Component
public class Queue {

    @Autowired
    private RabbitTemplate rabbitTemplate;

    @Autowired
    private RabbitConfig rabbitConfig;

    /**
     * Delays are in milliseconds, as x-delay is; the tests use 700 for retries and 1500 for staff
     * going offline.
     */
    @Value("${im.retry-delay}")
    private int retryDelay;

    @Value("${im.staff-offline-delay}")
    private int staffOfflineDelay;

    /**
     * 未回执消息的重发检查
     */
    public void delaysQueue(MsgBody<ChatRecord> msgBody) {
        send(rabbitConfig.getDelayQueueName(), msgBody, retryDelay);
    }

    /**
     * 客服下线后释放其用户的检查
     */
    public void staffOfflineQueue(StaffSocketInfo staffSocketInfo) {
        send(rabbitConfig.getStaffOfflineQueueName(), staffSocketInfo, staffOfflineDelay);
    }

    private void send(String queueName, Object payload, int delay) {
        // The post-processor runs after conversion, so the delay is set on the finished message's
        // properties.
        rabbitTemplate.convertAndSend(rabbitConfig.getExchangeName(), queueName, payload, message -> {
            message.getMessageProperties().setDelay(delay);
            return message;
        });
    }
}
