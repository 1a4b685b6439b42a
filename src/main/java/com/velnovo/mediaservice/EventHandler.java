/*
 * Message.what codes that JniManager posts to its handler. REGISTERED_IM, IM_USER_STATE, KILL_USER
 * and the two failure codes carry ids in arg1 and arg2. HAVE_CALL carries an IMCall and the
 * channel events a ChannelMessage in obj, and CHANNEL_GET and CHANNEL_SET carry a two-item list
 * there.
 */
package com.velnovo.mediaservice;

public class EventHandler {

    public static final int IM_CONNECTED     = 0; // 代理服务器连接成功
    public static final int REGISTERED_IM    = 1; // 登录结果
    public static final int HAVE_CALL        = 2; // 收到呼叫消息
    public static final int CHANNEL_JOIN_FAILED    = 3; // 请求加群失败 
    public static final int CHANNEL_JOINED    = 4; // 加群收到服务器地址信息
    public static final int KILL_USER        = 5; // 踢人消息
    public static final int IM_USER_STATE    = 6; // 用户在线状态信息
    public static final int CHANNEL_REQUESTED       = 7; // 收到服务器地址信息
    public static final int CHANNEL_REQUEST_FAILED = 8; // 请求群服务器地址失败
    public static final int CHANNEL_DROP    = 9;  // 群信息丢失
    public static final int CHANNEL_LEAVE    = 10; // 离群是否成功
    public static final int CHANNEL_GET    = 11; // 重连收到mid所在的服务器地址信息
    public static final int CHANNEL_SET    = 12; // 重连成功

}
