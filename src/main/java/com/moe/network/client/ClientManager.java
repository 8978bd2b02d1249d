package com.moe.network.client;

public class ClientManager {
    private static final NettyClient CLIENT = new NettyClient();

    public static NettyClient getClient() {
        return CLIENT;
    }
}
