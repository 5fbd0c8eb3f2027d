/*
 * Builds the RabbitMQ setup from properties under the spring.rabbitmq prefix: one JSON message
 * converter, two queues, a delayed-message exchange and one binding per queue. Each queue is bound
 * with its own name as the routing key, so a publisher reaches a queue by sending to the exchange
 * with that queue's name.
 */
package com.ym.im.config;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.CustomExchange;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.support.converter.Jackson2JsonMessageConverter;
import org.springframework.amqp.support.converter.MessageConverter;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(prefix = "spring.rabbitmq")
@Data
public class RabbitConfig {

    /**
     * Queue name, also used as its routing key; filled from the property binding before the bean
     * methods run.
     */
    private String delayQueueName;

    private String staffOfflineQueueName;

    private String exchangeName;

    @Bean
    public MessageConverter messageConverter() {
        return new Jackson2JsonMessageConverter();
    }

    @Bean
    public Queue delayQueue() {
        return new Queue(delayQueueName);
    }

    @Bean
    public Queue staffOfflineQueue() {
        return new Queue(staffOfflineQueueName);
    }

    @Bean
    CustomExchange customExchange() {
        Map<String, Object> args = new HashMap<>(1);
        // After a message's delay runs out, the exchange routes it like a direct exchange,
        // matching the routing key exactly.
        args.put("x-delayed-type", "direct");
        // Durable and not auto-deleted, so the exchange outlives broker restarts and idle periods.
        return new CustomExchange(exchangeName, "x-delayed-message", true, false, args);
    }

    @Bean
    Binding bindingDelayQueue(Queue delayQueue, CustomExchange customExchange) {
        // Routing key equals the queue name, so senders must use delayQueueName as the key.
        return BindingBuilder.bind(delayQueue).to(customExchange).with(delayQueueName).noargs();
    }

    @Bean
    Binding bindingStaffOfflineQueue(Queue staffOfflineQueue, CustomExchange customExchange) {
        return BindingBuilder.bind(staffOfflineQueue).to(customExchange).with(staffOfflineQueueName).noargs();
    }
}
