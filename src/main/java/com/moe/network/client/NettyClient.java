package com.moe.network.client;

import android.text.TextUtils;

import com.moe.core.utils.ExpManager;
import com.moe.core.utils.HLog;
import com.moe.core.utils.ThreadUtils;
import com.moe.handler.HandlerExecutor;
import com.moe.handler.user.ResAuthHandler;
import com.moe.livedatabus.LiveDataBus;
import com.moe.network.ClientService;
import com.moe.network.MConstant;
import com.moe.network.bean.UserInfoBean;
import com.moe.network.client.feature.CommandFeature;
import com.moe.network.client.feature.CommandFeatureManager;
import com.moe.network.utils.Command;
import com.moe.network.v1.AuthUser;
import com.moe.network.v1.PingThread;

import java.nio.charset.StandardCharsets;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.LineBasedFrameDecoder;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;
import io.netty.util.concurrent.DefaultThreadFactory;

/**
 * The socket to the IM server: one Command JSON per line. It connects and authenticates,
 * hands each reply to its handler and then to the waiting request, keeps the heartbeat running
 * while authenticated, and reconnects after a lost connection or lost pings.
 */
public class NettyClient {
    private static final long RECONNECT_DELAY = 3000;

    public enum ClientState {DISCONNECTED, CONNECTED, AUTH}

    public enum ClientDisconnectState {CheckPing, ResAuth, Logout}

    public enum ConnectFailure {Connect, Closed, Ping}

    private final EventLoopGroup group = new NioEventLoopGroup(1, new DefaultThreadFactory("im-socket", true));
    private final PingThread pingThread = new PingThread();
    private volatile ClientState state = ClientState.DISCONNECTED;
    private volatile Channel channel;
    private volatile boolean reconnecting;

    NettyClient() {
        pingThread.setDaemon(true);
        pingThread.start();
    }

    public ClientState getState() {
        return state;
    }

    /** Connects when needed and authenticates; blocks the calling thread until the auth reply. */
    public synchronized void connectAndAuth(AuthUser authUser) {
        if (channel == null || !channel.isActive()) {
            state = ClientState.DISCONNECTED;
            try {
                connect();
            } catch (Exception e) {
                HLog.i(ClientService.TAG, "connect failed: " + e);
                connectOnFailure(ConnectFailure.Connect);
                return;
            }
        }
        CommandFeature feature = ClientService.auth(authUser);
        Command response = feature.getResponse();
        if (response != null && response.getIntParam("code") == 100) {
            onAuth(response);
        }
    }

    private void connect() throws InterruptedException {
        Bootstrap bootstrap = new Bootstrap().group(group).channel(NioSocketChannel.class)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 6000)
                .handler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ch.pipeline().addLast(new LineBasedFrameDecoder(4 * 1024 * 1024),
                                new StringDecoder(StandardCharsets.UTF_8),
                                new StringEncoder(StandardCharsets.UTF_8),
                                new Reader());
                    }
                });
        channel = bootstrap.connect(MConstant.IM_HOST, MConstant.IM_PORT).sync().channel();
        state = ClientState.CONNECTED;
    }

    private void onAuth(Command response) {
        UserInfoBean.setId(response.getStringParam("uid"));
        state = ClientState.AUTH;
        pingThread.resumeThread();
        LiveDataBus.get().with("auth").postValue(UserInfoBean.getId());
        ResAuthHandler.loadUserInfo();
        ThreadUtils.execute(ClientService::getAllGroup);
        ExpManager.requestExpList();
    }

    public void writeWithConnect(String json) {
        Channel ch = channel;
        if (ch != null && ch.isActive()) {
            ch.writeAndFlush(json + "\n");
        }
    }

    public void writeWithAuth(String json) {
        if (state == ClientState.AUTH) {
            writeWithConnect(json);
        }
    }

    public void disconnect(ClientDisconnectState why) {
        disconnect(false, why);
    }

    /** Closes the socket; with reconnect it logs in again with the stored user. */
    public void disconnect(boolean reconnect, ClientDisconnectState why) {
        HLog.i(ClientService.TAG, "disconnect " + why);
        if (reconnect) {
            connectOnFailure(ConnectFailure.Closed);
        } else {
            close();
        }
    }

    private void close() {
        pingThread.pauseThread();
        state = ClientState.DISCONNECTED;
        Channel ch = channel;
        channel = null;
        if (ch != null) {
            ch.close();
        }
    }

    /** Drops the connection and logs in again with the stored user after a short wait. */
    public void connectOnFailure(ConnectFailure failure) {
        HLog.i(ClientService.TAG, "connect failure " + failure);
        close();
        if (reconnecting) {
            return;
        }
        reconnecting = true;
        ThreadUtils.execute(() -> {
            ThreadUtils.sleep(RECONNECT_DELAY);
            reconnecting = false;
            AuthUser authUser = AuthUser.getAuthUser();
            boolean hasAccount = !TextUtils.isEmpty(authUser.getAccount()) && !TextUtils.isEmpty(authUser.getPassword());
            if (state != ClientState.AUTH && (hasAccount || !TextUtils.isEmpty(authUser.getOpenId()))) {
                connectAndAuth(authUser);
            }
        });
    }

    private class Reader extends SimpleChannelInboundHandler<String> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, String line) {
            Command command = Command.parse(line);
            if ("res".equals(command.getAction())) {
                // The reply's handler runs before the waiting request is released, so a caller
                // that reads the store right after a request (as AddGroupMemberMessageHandler
                // does after getGroupProfileV2) finds what the handler saved.
                ThreadUtils.execute(() -> {
                    HandlerExecutor.execute(command);
                    CommandFeatureManager.onResponse(command);
                });
            } else {
                HandlerExecutor.executeAsync(command);
            }
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) {
            if (ctx.channel() == channel) {
                connectOnFailure(ConnectFailure.Closed);
            }
        }
    }
}
