package com.moe.livedatabus;

/**
 * Constants are used through name() as LiveDataBus channel strings. Renaming one changes the
 * channel, so posters and observers that still use the old name stop meeting, with no compile
 * error.
 */
public enum ELiveDataBusKey {
    M_ME_UPDATE,                         //个人信息更新 alert
    M_FRIEND_UPDATE,                     //朋友信息更新
    M_FRIEND_LIST_UPDATE,                //好友列表更新
    M_GROUP_UPDATE,                      //群信息变更
    M_GROUP_MEMBER_UPDATE,               //群成员变更
    M_GROUP_MEMBER_DELETE,                //群成员删除
    M_MESSAGE_LIST_UPDATE,               //消息列表更新
    M_RECV_CHAT_MESSAGE_UPDATE,          //接收到信息
    M_SEND_CHAT_MESSAGE_UPDATE,          //发送的信息
    M_ROOM_LIST_UPDATE,                  //获取房信息

    M_NEW_FRIEND_UPDATE,                 //新朋友申请
    M_FRIEND_ADD_UPDATE,                 //同意加好友

    CLEAR_FRIEND_MESSAGE,
    OUT_GROUP,
    CLEAR_ALL_MESSAGE,                 //清空消息
    WX_SUCCESS,                        //微信请求成功
    WX_FAIL,                           //微信请求失败
    QQ_FAIL,                           //qq请求失败
    LOADING_DIALOG,                    //提示框

    /**
     * ResAuthHandler posts the server's failure msg on this key when login is rejected while the
     * home screen exists.
     */
    LOGOUT,                           //系统 注销
    ALL_ADD_FRIEND,                   //所有人都可以加好友
    HISTORY_CHAT_TOP,                 //到达历史消息顶部
    /*  消息记录 */

    RES_CHAT_TOP,                 //到达消息顶部
    RES_CHAT_BOTTEM,              //到达消息底部
    ERR_CHAT_BOTTEM,

    RES_CHAT_BOTTEM_COMPLATE,       //结束加载消息

    GROUP_LOAD_FINISH,                //群组的成员已经加载完毕

    GROUP_DETAIL_RESPONSE,            //获取群详情修改之后会返回
    GROUP_ADD_ADMIN,                  //添加管理员成功
    GROUP_REMOVE_ADMIN,               //移除管理员成功
    GROUP_DETAIL,                     //点击了群详情 展开群详情
    GET_ALL_GROUP,                     //获取全部群聊

    GROUP_DEL_MEMBER,

    UPDATE_USER_PROFILE,
    SEND_IMAGE_MESSAGE,     //发送图片消息

    SUCC_FRIEND_ADD,   //加好友成功
    ERR_FRIEND_ADD,       //加好友失败

    AUDIO_FILE_DOWN_LOAD_OK,  //audio file down finish

    CLIPBOARD,

    UPDATE_ANNOUNCE,   //公告
    GO_AT,

    PULL_BACK_MSG,
    ADD_METION,
    CLEAR_GROUP_MESSAGE

}
