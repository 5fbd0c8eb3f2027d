/*
 * Runs the Netty WebSocket server, which Spring starts after injection and stops when the context
 * closes. Each accepted socket gets a pipeline that performs the HTTP upgrade, decodes text frames
 * into messages, encodes outgoing MsgBody objects, and hands messages and the handshake event to
 * the chat handler. The decoder, encoder and handler are the same Spring beans on every
 * connection.
 */
package com.ym.im.core;

import com.ym.im.handler.ChatHandler;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * WebSocket 聊天服务：ws://host:{im.websocket-port}{im.websocket-path}?role=&id=&merchantId=&token=&col=
 */
@Component
public class NettyServer {
    private static final Logger log = LoggerFactory.getLogger(NettyServer.class);

    @Value("${im.websocket-port}")
    private int port;

    @Value("${im.websocket-path}")
    private String path;

    @Autowired
    private MessageDecoder messageDecoder;

    @Autowired
    private MessageEncoder messageEncoder;

    @Autowired
    private ChatHandler chatHandler;

    /**
     * One thread accepts connections; the worker group, with Netty's default thread count, does
     * all channel I/O.
     */
    private final EventLoopGroup bossGroup = new NioEventLoopGroup(1);

    private final EventLoopGroup workerGroup = new NioEventLoopGroup();

    @PostConstruct
    public void start() throws InterruptedException {
        // sync() holds bean initialisation until the port is bound, so a bind failure aborts
        // startup.
        new ServerBootstrap().group(bossGroup, workerGroup)
                .channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        // The aggregator gives the protocol handler a complete upgrade request,
                        // and frames may be up to 65536 bytes. The last argument makes the path
                        // match by prefix, so a request to the path followed by a query string is
                        // still upgraded.
                        ch.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(65536),
                                new WebSocketServerProtocolHandler(path, null, true, 65536, false, true),
                                messageDecoder, messageEncoder, chatHandler);
                    }
                })
                .bind(port).sync();
        log.info("WebSocket 服务启动，端口: " + port);
    }

    /**
     * 在其他 Bean 销毁前关闭，使断开的连接仍能下线
     */
    @EventListener(ContextClosedEvent.class)
    public void stop() {
        // The acceptor stops first, so no new connections arrive while the workers close the
        // existing ones; both calls wait for termination.
        bossGroup.shutdownGracefully().syncUninterruptibly();
        workerGroup.shutdownGracefully().syncUninterruptibly();
    }
}
