/*
 * Backs a group chat RecyclerView with a list of MMessage rows. addBottem inserts at index 0 and
 * addTop appends at the end, and both add separator rows (msgType -10) when messages are far apart
 * in time. getItemViewType maps each row's msgType and sender to a view type. ChartHolder inflates
 * one shared layout for every type, and its setData runs the single binder for that type, which
 * shows the needed bubble, hides the rest and wires the click and long-click streams. Long-click
 * menus drive group management calls, forwarding, copying and recalls. pullBackMsg(String, int)
 * sends a recall on a background thread, rewrites the stored message, then posts back to the main
 * thread to swap the row.
 */
package com.moe.www.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.arch.lifecycle.Observer;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.KeyboardUtils;
import com.db.model.MFriend;
import com.db.model.MGroup;
import com.db.model.MGroupMember;
import com.db.model.MMessage;
import com.db.model.MUser;
import com.db.service.MFriendService;
import com.db.service.MGroupMemberService;
import com.db.service.MGroupService;
import com.db.service.MMessageService;
import com.db.service.MUserService;
import com.flyco.roundview.RoundTextView;
import com.jakewharton.rxbinding3.view.RxView;
import com.jungle.mediaplayer.base.VideoInfo;
import com.moe.core.utils.AnimatorHelper;
import com.moe.core.utils.Constant;
import com.moe.core.utils.DateUtils;
import com.moe.core.utils.ExpManager;
import com.moe.core.utils.ImageUtil;
import com.moe.core.utils.MoeInputUtil;
import com.moe.core.utils.ThreadUtils;
import com.moe.core.utils.ToastUtil;
import com.moe.livedatabus.ELiveDataBusKey;
import com.moe.livedatabus.LiveDataBus;
import com.moe.media.audio.AudioDialogPlugin;
import com.moe.media.audio.MoeSystemImplMediaPlayer;
import com.moe.network.ClientService;
import com.moe.network.HttpHelper;
import com.moe.network.MConstant;
import com.moe.network.bean.UserInfoBean;
import com.moe.network.client.feature.CommandFeature;
import com.moe.network.utils.Command;
import com.moe.network.utils.JsonUtils;
import com.moe.network.utils.ListUtils;
import com.moe.network.utils.MapUtils;
import com.moe.widget.UIKits;
import com.moe.widget.view.BottomListDialog;
import com.moe.widget.view.IOSStyleLoadingView;
import com.moe.www.R;
import com.moe.www.activity.BaseActivity;
import com.moe.www.activity.BigImageActivity;
import com.moe.www.activity.FriendDetailActivity;
import com.moe.www.activity.SelectFriendActivity;
import com.moe.www.activity.SelectGroupActivity;
import com.moe.www.dao.MoeRoomDao;
import com.cyvilin.TradeManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import medialib.VideoPalyActivity;

public class GroupChatListAdapter extends RecyclerView.Adapter {


    /**
     * The static player held by AudioDialogPlugin, not one owned by this adapter; playAudio
     * checks, stops and starts this shared instance.
     */
    private MoeSystemImplMediaPlayer mMediaPlayer;


    /**
     * Rows shown by the RecyclerView; addBottem inserts at index 0 and addTop appends after the
     * last row. Separator rows are plain MMessage objects built by this adapter with msgType -10
     * and state 2.
     */
    private List<MMessage> list;

    private Context mContext;

    /**
     * Looked up once from gid in the constructor; its gid keys every member lookup and server call
     * made from the holders and from RedBagDetailRequest.
     */
    MGroup group;
    /**
     * The caller's own membership in the group. Its grade decides which entries
     * popUpUserMoreSetting and popUpSelectMenu offer, and its avatar and name are copied onto
     * recall messages. It is loaded once, so later grade changes are not seen by this adapter
     * instance.
     */
    private MGroupMember meMember;
    /**
     * Copied from the group at construction; when true, a caller whose own grade is 0 cannot open
     * a sender's detail page by tapping the avatar.
     */
    public boolean bannedFriend = false;

    /**
     * ctx must be a BaseActivity, because the constructor casts it for the LiveDataBus observer
     * and initPopMenu later casts it to Activity. gid must resolve in MGroupService, since
     * group.getGid() is called on the result right away.
     */
    public GroupChatListAdapter(Context ctx, String gid) {
        this.mContext = ctx;
        // Each single call on the list is synchronized; the multi-step edits in addTop and
        // addBottem additionally lock on the adapter itself.
        list = Collections.synchronizedList(new LinkedList<>());
        mMediaPlayer = AudioDialogPlugin.mMediaPlayer;
        group = MGroupService.getInstance().find(gid);
        // The caller is expected to be a member of the group: the menu builders and
        // pullBackMsg(String, int) read meMember without a null check.
        meMember = MGroupMemberService.getInstance().find(group.getGid(), UserInfoBean.getId());

        bannedFriend = group.getBannedAddFriend();

        // On each "stop_ani" event, the Integer in its "imgview" param is taken as an adapter
        // position and that row is redrawn. The observer is tied to the activity's lifecycle, so
        // LiveData removes it when that activity is destroyed.
        LiveDataBus.get().with("stop_ani", Command.class).observe((BaseActivity) ctx, new Observer<Command>() {
            @Override
            public void onChanged(@Nullable Command command) {
                Integer position = command.getParam("imgview", Integer.class);
                notifyItemChanged(position);
            }
        });

    }


    /**
     * Returns the live list, not a copy; callers that change it must notify the adapter
     * themselves.
     */
    public List<MMessage> getList() {
        return this.list;
    }

    /**
     * Replaces the backing list exactly as given, without the synchronized wrapper from the
     * constructor, and sends no change notification.
     */
    public void setList(List list) {
        this.list = list;
    }


    /**
     * Reverses datas in place, so the caller's list changes too. It walks the reversed list and
     * puts a separator before each message more than 180000 ms (3 minutes) after the previous one,
     * then reverses temp and appends it after the current last row. Example: times T, T+60 s and
     * T+300 s build temp as [sep T, T, T+60 s, sep T+300 s, T+300 s]. After reversal the appended
     * rows are [T+300 s, sep, T+60 s, T, sep T].
     */
    public synchronized void addTop(List<MMessage> datas) {
        Collections.reverse(datas);
        // Starting at -1 makes the gap test pass for the first message of every batch, so each
        // batch opens with its own separator.
        long lastSendTime = -1;

        List<MMessage> temp = new ArrayList<>();
        for (int i = 0; i < datas.size(); i++) {
            MMessage mBean = datas.get(i);
            System.out.println("addTop == >  msg id :" + mBean.getMid() + " msg state : " + mBean.getContent() + "  -- > " + mBean.getState());
            long sendTime = mBean.getTime();

            // The gap is measured only against the previous message of this batch, never against
            // the row already at the end of the list.
            if (sendTime - lastSendTime > 3 * 60 * 1000) {
                //判断是否可以生产系统消息的样式
                MMessage moeBean = new MMessage();
                // Separators get state 2 and msgType -10; getItemViewType checks -10 before it
                // reads fromId, which separators never set.
                moeBean.setState(2);
                moeBean.setMsgType(-10);
                // When DateUtils.isNow accepts the time, the label is HH:mm only; otherwise
                // DateUtils.format's default pattern is used.
                boolean isNow = DateUtils.isNow(new Date(sendTime));

                if (isNow) {
                    moeBean.setContent(DateUtils.format("HH:mm", sendTime));
                } else {
                    moeBean.setContent(DateUtils.format(sendTime));
                }
                temp.add(moeBean);
            }

            String fromId = mBean.getFromId();

            // Known friends get the name from MConstant.getName written onto the message; other
            // senders keep whatever mextFromName the message came with.
            MFriend mFriendByUserId = MFriendService.getInstance().find(fromId);

            if (null != mFriendByUserId) {
                mBean.setMextFromName(MConstant.getName(mFriendByUserId));
            }
            temp.add(mBean);
            lastSendTime = sendTime;
        }
        Collections.reverse(temp);
        this.list.addAll(temp);
        notifyDataSetChanged();
    }


    /**
     * Inserts one message at index 0. A separator goes in first when the list is empty, or when
     * the current clock is more than 3 minutes past the time of row 0. The test uses the clock,
     * not the incoming message's time. Example: with row 0 sent at 10:00 and the call made at
     * 10:05, the list becomes [new, separator, old row 0, ...].
     */
    public synchronized void addBottem(MMessage moeBean) {
        // A message that MMessage.equals matches against any existing row is dropped, so a
        // repeated delivery of the same object is not shown twice.
        if (list.contains(moeBean))
            return;
        // Size before insertion, so the count given to notifyItemRangeInserted is 2 when a
        // separator was added and 1 otherwise.
        int before = list.size();
        System.out.println("addBottem ===> msg id :" + moeBean.getMid() + "  msg state : " + moeBean.getContent() + "  -- > " + moeBean.getState());
        if (list.size() > 0) {
            // Both insert paths leave a message, not a separator, at index 0, so this reads a real
            // send time.
            MMessage mLastBean = list.get(0);
            long sendTime = mLastBean.getTime();
            if (System.currentTimeMillis() - sendTime > 3 * 60 * 1000) {
                sendTime = moeBean.getTime(); // the separator shows the new message's time
                //判断是否可以生产系统消息的样式
                MMessage moeInnerBean = new MMessage();
                moeInnerBean.setState(2);
                moeInnerBean.setMsgType(-10);
                boolean isNow = DateUtils.isNow(new Date(sendTime));
                if (isNow) {
                    moeInnerBean.setContent(DateUtils.format("HH:mm", sendTime));
                } else {
                    moeInnerBean.setContent(DateUtils.format(sendTime));
                }
                // The separator is inserted first so that the message, inserted at 0 after it,
                // ends up in front of it.
                list.add(0, moeInnerBean);
            }
        } else {
            // An empty list always gets a separator, labelled with the current clock in HH:mm
            // whatever the message's own time is.
            MMessage moeInnerBean = new MMessage();
            moeInnerBean.setState(2);
            moeInnerBean.setMsgType(-10);
            moeInnerBean.setContent(DateUtils.format("HH:mm", System.currentTimeMillis()));
            list.add(0, moeInnerBean);
        }
        String fromId = moeBean.getFromId();

        MFriend mFriendByUserId = MFriendService.getInstance().find(fromId);

        if (null != mFriendByUserId) {
            moeBean.setMextFromName(MConstant.getName(mFriendByUserId));
        }
        list.add(0, moeBean);
        notifyItemRangeInserted(0, list.size() - before);
    }

    /**
     * Scans from the end of the list toward index 0 and sets state 4 on the first row whose mid
     * matches. The self-side binders render state 4 by showing mIvStateMe and hiding the loading
     * view. Returns that row, or null when no row matches.
     */
    public MMessage resetMessageFailerByMsgId(String msgId) {
        Log.i("GroupChatListAdapter", "  msg id  - > " + msgId);
        for (int i = list.size() - 1; i >= 0; i--) {
            MMessage moeBean = list.get(i);
            if (TextUtils.equals(moeBean.getMid(), msgId)) {
                moeBean.setState(4);
                list.set(i, moeBean);
                notifyItemChanged(i);
                return moeBean;
            }
        }
        return null;
    }

    /**
     * Marks the matching row sent (state 2) and redraws it. Returns the row, or null
     * when the mid is not in the list.
     */
    public MMessage resetSuccessByMsgId(String msgId) {
        Log.i("GroupChatListAdapter", "  msg id  - > " + msgId);
        // Scans from the end like resetMessageFailerByMsgId, and only the first match is changed.
        for (int i = list.size() - 1; i >= 0; i--) {
            MMessage moeBean = list.get(i);

            if (TextUtils.equals(moeBean.getMid(), msgId)) {
                System.out.println("resetSuccessByMsgId  === > msg id :" + moeBean.getMid() + " msg state : " + moeBean.getContent() + "  -- > " + moeBean.getState());
                // State 2 makes every self-side binder hide both the state icon and the loading
                // view.
                moeBean.setState(2);
                notifyItemChanged(i);
                return moeBean;
            }
        }
        return null;
    }

    /**
     * Sets hasRead to 1 on the first msgType 163 row whose content equals redId, so its binder
     * switches to the bg_red_bag_already drawable. Notice rows are skipped by the type check even
     * though their JSON carries the same id. Nothing happens when no row matches.
     */
    public void resetRedBagState(String redId) {
        System.out.println(" resetRedBagState  - > " + redId);
        for (int i = 0; i < list.size(); i++) {
            MMessage moeBean = list.get(i);

            if (moeBean.getMsgType() != 163) {
                continue;
            }
            if (TextUtils.equals(redId, moeBean.getContent())) {
                moeBean.setHasRead(1);

                notifyItemChanged(i);
                return;
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int type) {
        // One layout holds every bubble variant, and the view type only decides which parts
        // setData shows. With a null parent, the layout params of the layout's root element are
        // ignored.
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_layout_chart, null);
        return new ChartHolder(view, type);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        // RecyclerView reuses a holder only for the view type it was created with, so setType
        // normally writes the value the constructor already stored.
        ChartHolder chartHolder = (ChartHolder) viewHolder;
        //设置类型
        chartHolder.setType(getItemViewType(position));
        chartHolder.setData(position, getItemViewType(position));
    }

    @Override
    public int getItemViewType(int position) {
        MMessage mChatBean = list.get(position);
        int type = -1000;
        int msgType = mChatBean.getMsgType();
        if (msgType == -10) {
            type = 0;
        }
        if (type == -1000) {
            //确定消息类型
            String sendId = mChatBean.getFromId();
            // fromId must be non-null for every non-separator row, since equals is called on it.
            if (sendId.equals(UserInfoBean.getId())) {
                //自己的消息
                switch (mChatBean.getMsgType()) {
                    case 1:
                        type = 2;
                        break;
                    case 2:
                        type = 6;
                        break;
                    case 3:
                        type = 3;
                        break;
                    case 4:
                        type = 8;
                        break;
                    case 161:
                        type = 13;
                        break;
                    case 163:
                        type = 15;
                        break;
                    case 165:
                        type = 16;
                        break;
                }
            } else {
                //其他人的消息
                switch (mChatBean.getMsgType()) {
                    case 1:
                        type = 1;
                        break;
                    case 2:
                        type = 5;
                        break;
                    case 3:
                        type = 4;
                        break;
                    case 4:
                        type = 9;
                        break;
                    case 161:
                        type = 12;
                        break;
                    case 163:
                        type = 14;
                        break;
                    case 165:
                        type = 16;
                        break;
                }
            }
        }
        return type;
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Redraws every row whose mid matches, walking from the end. Unlike the reset methods it
     * neither stops at the first match nor changes the message; the voice binders read the
     * duration from the local file again on rebind.
     */
    public void resetVoiceMessageDuration(String mid) {
        //找到这条语音消息刷新界面
        // 反向遍历
        for (int i = list.size() - 1; i >= 0; --i) {
            MMessage mChatBean = this.list.get(i);
            if (TextUtils.equals(mChatBean.getMid(), mid)) {
                notifyItemChanged(i);
            }
        }
    }

    /**
     * Replaces the first row whose mid is msgId with a fresh copy from MMessageService and redraws
     * it. pullBackMsg(String, int) calls this on the main thread after rewriting the stored
     * message to msgType -10, so the row then binds as view type 0 and shows the recall text.
     */
    public void pullBackMsg(String msgId) {
        Log.i("呵呵，", " pullBackMsg in ? = " + msgId);
        for (int i = 0; i < list.size(); i++) {
            MMessage item = list.get(i);
            if (!TextUtils.equals(item.getMid(), msgId)) {
                continue;
            }
            Log.i("呵呵，", MMessageService.getInstance().find(msgId) + " ? = " + msgId);
            MMessage target = MMessageService.getInstance().find(msgId);
            list.set(i, target);
            notifyItemChanged(i);
            break;
        }
    }

    /**
     * Holds every view of the shared item layout. Each binder hides only the views its own variant
     * doesn't use, which works because a holder is only ever rebound for the view type it was
     * created with.
     */
    class ChartHolder extends RecyclerView.ViewHolder {
        private LinearLayout mRlRoot;
        private TextView mTvSendTime;
        private RoundTextView tvSysText;
        private TextView mTvSessionMeContent;
        private TextView mTvSessionOtherContent;
        private ImageView mIvSessionMeImgContent;
        private ImageView mIvSessionOtherImgContent;
        private ImageView mIvSessionOtherAvatar;
        private ImageView mIvSessionMeAvatar;
        private RelativeLayout rlMeContext;
        private RelativeLayout rlOtherContext;
        private FrameLayout mFlMineState;
        private FrameLayout mFlOtherState;
        /**
         * Own-message state icon: VISIBLE at state 4, INVISIBLE (keeping its space) at state 1,
         * GONE at state 2.
         */
        private ImageView mIvStateMe;
        /**
         * The binders here only ever hide it, so received rows show no state icon.
         */
        private ImageView mIvStateOther;
        private TextView mTvMeName;
        private TextView mTvOtherName;

        //语音
        private TextView mTvMeVoice;
        private TextView mTvOtherVoice;

        private ImageView mImvMeVoice;
        private ImageView mImvOtherVoice;

        //视频
        private ImageView mIvMeVideo;
        private ImageView mIvOtherVideo;

        private RelativeLayout mRlMeVideoRoot;
        private RelativeLayout mRlOtherVideoRoot;

        /**
         * Loading view for own messages; state 1 shows it, and states 2 and 4 hide it.
         */
        private IOSStyleLoadingView mLoadingMe;

        //别人发的转账
        private LinearLayout mLlOtherTransRoot;
        private TextView mTvOtherTransMoney;

        //自己发的转账
        private TextView mTvMeTransMoney;
        private LinearLayout mLlMeTrasRoot;
        private ImageView mIvMeRedBag;
        private ImageView mIvOtherRedBag;
        private TextView mTvTransToDesc;


        //简单通知
        private LinearLayout mLlNoticeRoot;
        private TextView mTvNoticeCommen;
        /**
         * Tappable label on notice rows; its click opens the red bag named by the redId in the
         * notice's JSON content.
         */
        private TextView mTvBtnRedNoticeMark;


        /**
         * View type this holder was created for; the constructor also stores it as the root's tag.
         */
        private int type;

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        /**
         * The root starts GONE, so nothing shows until a binder runs, and a view type without a
         * binder stays hidden.
         */
        public ChartHolder(@NonNull View itemView, int type) {
            super(itemView);
            this.type = type;
            this.mRlRoot = itemView.findViewById(R.id.rl_chart_root);

            this.mTvSendTime = itemView.findViewById(R.id.tv_chatting_sendtime);
            this.tvSysText = itemView.findViewById(R.id.tv_chatting_sys_msg);


            this.mTvSessionMeContent = itemView.findViewById(R.id.tv_chatting_me_txt);
            this.mTvSessionOtherContent = itemView.findViewById(R.id.tv_chatting_other_txt);

            this.mIvSessionMeImgContent = itemView.findViewById(R.id.iv_chatting_img);
            this.mIvSessionOtherImgContent = itemView.findViewById(R.id.iv_chatting_other_img);

            this.mIvSessionOtherAvatar = itemView.findViewById(R.id.iv_chatting_other_head_img);
            this.mIvSessionMeAvatar = itemView.findViewById(R.id.iv_chatting_me_head_img);

            this.mTvMeVoice = itemView.findViewById(R.id.tv_chatting_me_voice);
            this.mTvOtherVoice = itemView.findViewById(R.id.tv_chatting_other_voice);

            this.rlMeContext = itemView.findViewById(R.id.rl_chatting_me_context);
            this.rlOtherContext = itemView.findViewById(R.id.rl_chatting_other_context);

            this.mIvStateMe = itemView.findViewById(R.id.iv_error_msg_state_me);
            this.mIvStateOther = itemView.findViewById(R.id.iv_error_msg_state_other);

            this.mFlMineState = itemView.findViewById(R.id.fl_me_state);
            this.mFlOtherState = itemView.findViewById(R.id.fl_other_state);

            this.mTvMeName = itemView.findViewById(R.id.tv_chatting_me_nick_name);
            this.mTvOtherName = itemView.findViewById(R.id.tv_chatting_other_nick_name);

            this.mImvOtherVoice = itemView.findViewById(R.id.iv_ani_other_voice);
            this.mImvMeVoice = itemView.findViewById(R.id.iv_ani_me_voice);

            this.mIvMeVideo = itemView.findViewById(R.id.iv_chatting_video);
            this.mIvOtherVideo = itemView.findViewById(R.id.iv_chatting_other_video);

            this.mRlMeVideoRoot = itemView.findViewById(R.id.rl_me_video_root);
            this.mRlOtherVideoRoot = itemView.findViewById(R.id.rl_other_video_root);

            this.mLoadingMe = itemView.findViewById(R.id.pb_chatting_me);

            this.mIvOtherRedBag = itemView.findViewById(R.id.iv_other_red_bag);
            this.mLlOtherTransRoot = itemView.findViewById(R.id.ll_other_trans_root);
            this.mTvOtherTransMoney = itemView.findViewById(R.id.tv_other_trans_money);


            this.mIvMeRedBag = itemView.findViewById(R.id.iv_me_red_bag);
            this.mLlMeTrasRoot = itemView.findViewById(R.id.ll_me_trans_root);
            this.mTvTransToDesc = itemView.findViewById(R.id.tv_me_trans_to_note);
            this.mTvMeTransMoney = itemView.findViewById(R.id.tv_me_trans_money);

            this.mLlNoticeRoot = itemView.findViewById(R.id.ll_notice_root);
            this.mTvBtnRedNoticeMark = itemView.findViewById(R.id.tv_red_mark);
            this.mTvNoticeCommen = itemView.findViewById(R.id.tv_note_common);

            this.mRlRoot.setTag(this.type);
            this.mRlRoot.setVisibility(View.GONE);
        }

        /**
         * Gives RedBagDetailRequest access to the outer adapter's group and to resetRedBagState.
         */
        GroupChatListAdapter getAdapter() {
            return GroupChatListAdapter.this;
        }

        /**
         * Binds the variant for viewType and wires every click and long-click stream, each throttled
         * to one event per 1000 ms. The message is read through getAdapterPosition; position is
         * only used by the other-voice animation callback, as captured at bind time.
         */
        @SuppressLint("CheckResult")
        private void setData(int position, int viewType) {
            final MMessage message = list.get(getAdapterPosition());
            switch (viewType) {
                case 2:
                    visibleMineTxtMsg(message);
                    break;
                case 1:
                case 11:
                    visibleOtherTxtMsg(message);
                    break;
                case 0:
                case 7:
                    visibleSys(message);
                    break;
                case 4:
                    visibleOtherVoice(message);
                    break;
                case 3:
                    visibleTempVoice(message);
                    break;
                case 6:
                    visibleMeImg(message);
                    break;
                case 5:
                    visibleOtherImg(message);
                    break;
                case 9:
                    visibleOtherVideo(message);
                    break;
                case 8:
                    visibleMeVideo(message);
                    break;
                case 13:
                    visibleSendTrans(message);
                    break;
                case 12:
                    visibleRecvTrans(message);
                    break;
                case 15:
                    visibleSendRedBag(message);
                    break;
                case 14:
                    visibleOtherRedBag(message);
                    break;
                case 16:
                    visibleNotice(message);
                    break;
            }

            RxView.clicks(mIvSessionOtherAvatar)
                    .throttleFirst(Constant.CLICK_DELAY, TimeUnit.MILLISECONDS)
                    .subscribe(o -> {
                        // Permission comes from the caller's own membership looked up again here,
                        // not from meMember. A grade above 0 always opens the sender's details,
                        // grade 0 only when bannedFriend is false, and a missing membership or a
                        // negative grade opens nothing.
                        MGroupMember m = MGroupMemberService.getInstance().find(getAdapter().group.getGid(), UserInfoBean.getId());
                        if (m == null) {
                            return;
                        }
                        if (m.getGrade() > 0 || (m.getGrade() == 0 && !bannedFriend)) {
                            FriendDetailActivity.open(mContext, message.getFromId());
                        }
                    });
            RxView.clicks(mRlRoot)
                    .throttleFirst(Constant.CLICK_DELAY, TimeUnit.MILLISECONDS)
                    .subscribe(o -> {
                        // Tapping empty row space hides the soft keyboard and posts a fixed string
                        // on the CLIPBOARD bus key for whatever observes that key.
                        InputMethodManager manager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                        manager.hideSoftInputFromWindow(mRlRoot.getWindowToken(), 0);
                        LiveDataBus.get().with(ELiveDataBusKey.CLIPBOARD.name()).postValue("关闭所有面板");
                    });
            //开始播放语音
            RxView.clicks(mTvOtherVoice)
                    .throttleFirst(Constant.CLICK_DELAY, TimeUnit.MILLISECONDS)
                    .subscribe(o -> {
                        playAudio(message.getContent());
                        AnimatorHelper.startAnimator(mImvOtherVoice, new AnimatorHelper.AniEndListener() {
                            @Override
                            public void onAnimationEnd() {
                                notifyItemChanged(position);
                            }
                        });
                    });

            RxView.clicks(mTvMeVoice)
                    .throttleFirst(Constant.CLICK_DELAY, TimeUnit.MILLISECONDS)
                    .subscribe(o -> {
                        // For own voice rows, the end of the animation redraws the whole list
                        // rather than one row.
                        playAudio(message.getContent());
                        AnimatorHelper.startAnimator(mImvMeVoice, new AnimatorHelper.AniEndListener() {
                            @Override
                            public void onAnimationEnd() {
                                notifyDataSetChanged();
                            }
                        });
                    });

            //开始显示大图
            RxView.clicks(mIvSessionOtherImgContent)
                    .throttleFirst(Constant.CLICK_DELAY, TimeUnit.MILLISECONDS)
                    .subscribe(o -> BigImageActivity.open(itemView.getContext(), message.getContent()));

            //开始显示大图
            RxView.clicks(mIvSessionMeImgContent)
                    .throttleFirst(Constant.CLICK_DELAY, TimeUnit.MILLISECONDS)
                    .subscribe(o -> BigImageActivity.open(itemView.getContext(), message.getContent()));

            //长按头像弹出用户操作菜单
            RxView.longClicks(mIvSessionOtherAvatar)
                    .throttleFirst(Constant.CLICK_DELAY, TimeUnit.MILLISECONDS)
                    .subscribe(o -> {
                        // popUpUserMoreSetting throws NullPointerException when a lookup it reads
                        // returns null, such as a sender with no member record; that case ends in
                        // the failure toast instead of a menu.
                        try {
                            popUpUserMoreSetting();
                        } catch (NullPointerException e) {
                            ToastUtil.showErrorToast("操作失败");
                        }
                    });

            //消息操作 （文字 表情）
            RxView.longClicks(mTvSessionMeContent)
                    .throttleFirst(Constant.CLICK_DELAY, TimeUnit.MILLISECONDS)
                    .subscribe(o -> {
                        // Every long-click menu passes the bound viewType, and popUpSelectMenu
                        // picks its entries from it.
                        popUpSelectMenu(viewType);
                    });

            RxView.longClicks(mTvSessionOtherContent)
                    .throttleFirst(Constant.CLICK_DELAY, TimeUnit.MILLISECONDS)
                    .subscribe(o -> {
                        popUpSelectMenu(viewType);
                    });
            //消息操作 （语音）
            RxView.longClicks(mTvMeVoice)
                    .throttleFirst(Constant.CLICK_DELAY, TimeUnit.MILLISECONDS)
                    .subscribe(o -> {
                        popUpSelectMenu(viewType);
                    });

            RxView.longClicks(mTvOtherVoice)
                    .throttleFirst(Constant.CLICK_DELAY, TimeUnit.MILLISECONDS)
                    .subscribe(o -> {
                        popUpSelectMenu(viewType);
                    });

            RxView.longClicks(mIvSessionMeImgContent)
                    .throttleFirst(Constant.CLICK_DELAY, TimeUnit.MILLISECONDS)
                    .subscribe(o -> {
                        popUpSelectMenu(viewType);
                    });
            RxView.longClicks(mIvSessionOtherImgContent)
                    .throttleFirst(Constant.CLICK_DELAY, TimeUnit.MILLISECONDS)
                    .subscribe(o -> {
                        popUpSelectMenu(viewType);
                    });

            RxView.longClicks(mIvMeVideo)
                    .throttleFirst(Constant.CLICK_DELAY, TimeUnit.MILLISECONDS)
                    .subscribe(o -> {
                        popUpSelectMenu(viewType);
                    });
            RxView.longClicks(mIvOtherVideo)
                    .throttleFirst(Constant.CLICK_DELAY, TimeUnit.MILLISECONDS)
                    .subscribe(o -> {
                        popUpSelectMenu(viewType);
                    });


            //播放视频
            RxView.clicks(mIvMeVideo)
                    .throttleFirst(Constant.CLICK_DELAY, TimeUnit.MILLISECONDS)
                    .subscribe(o -> {
                        // Playback uses MConstant.getVideoUrl on the content, while the bubble
                        // showed MConstant.getImgUrl of the same content.
                        VideoPalyActivity.open(itemView.getContext(), MConstant.getVideoUrl(message.getContent()));
                    });

            //播放视频
            RxView.clicks(mIvOtherVideo)
                    .throttleFirst(Constant.CLICK_DELAY, TimeUnit.MILLISECONDS)
                    .subscribe(o -> {
                        VideoPalyActivity.open(itemView.getContext(), MConstant.getVideoUrl(message.getContent()));
                    });

            // On red-bag rows the message content is the red-bag id that is sent to the server.
            RxView.clicks(mIvMeRedBag)
                    .throttleFirst(Constant.CLICK_DELAY, TimeUnit.MILLISECONDS)
                    .subscribe(o -> {
                        requestRedBagDetail(message.getMid(), message.getContent());
                    });

            RxView.clicks(mIvOtherRedBag)
                    .throttleFirst(Constant.CLICK_DELAY, TimeUnit.MILLISECONDS)
                    .subscribe(o -> {
                        requestRedBagDetail(message.getMid(), message.getContent());
                    });
            RxView.clicks(mTvBtnRedNoticeMark)
                    .throttleFirst(Constant.CLICK_DELAY, TimeUnit.MILLISECONDS)
                    .subscribe(o -> {
                        // Notice rows carry JSON content whose redId names the red bag, while
                        // msgId is the notice's own mid. RedBagDetailRequest therefore marks the
                        // notice read in storage, and resetRedBagState(redId) updates the matching
                        // red-bag row in the list.
                        String redId = (String) JsonUtils.toMap(message.getContent()).get("redId");
                        System.out.println(" redid : " + redId);
                        requestRedBagDetail(message.getMid(), redId);
                    });
        }

        /**
         * Shows the activity's loading dialog, then hands the server request to
         * ThreadUtils.execute; RedBagDetailRequest dismisses the dialog on both its response and
         * no-response paths. itemView's context must be a BaseActivity.
         */
        private void requestRedBagDetail(String msgId, String redId) {
            BaseActivity activity = (BaseActivity) itemView.getContext();
            activity.showLoadingDialog(activity);
            ThreadUtils.execute(new RedBagDetailRequest(this, redId, activity, msgId));
        }

        /**
         * Builds the avatar long-press menu: the mention entry always, and in group rooms further
         * entries chosen from the caller's grade and the sender's. Grade 1 adds the two admin
         * entries, and any grade above 0 adds ban, unban and kick unless the sender's grade is 1.
         * Example: a grade 2 caller and a grade 0 sender give mention, ban, unban and kick.
         */
        private void popUpUserMoreSetting() {
            final MMessage message = list.get(getAdapterPosition());
            // The room type comes from MoeRoomDao's current room, not from this adapter's group.
            int roomType = MoeRoomDao.getCurrentRoomType();
            ArrayList<String> items = new ArrayList<>();
            items.add("@他");
            if (roomType == MoeRoomDao.ROOM_TYPE_GROUP) {
                //只显示群的设置
                MGroupMember member = MGroupMemberService.getInstance().find(group.getGid(), message.getFromId());

                int myGrade = meMember.getGrade();
                if (myGrade == 1) {
                    items.add("设置管理员");
                    items.add("取消管理员");
                }
                if (myGrade > 0 && member.getGrade() != 1) {
                    items.add("禁言用户");
                    items.add("取消禁言");
                    items.add("踢出群");
                }
            }

            initPopMenu(message, items);
        }

        /**
         * Renders a notice row (view type 16) as one sentence: the sender, the fixed 领取了 text,
         * then the owner named by the content's from field, followed by the tappable 红包 label. The
         * sender is 你 when the caller sent the notice, otherwise the message's mextFromName. The
         * owner is 自己 or 你 when from is the caller, else the member name, else 用户 followed by the
         * raw id.
         */
        private void visibleNotice(MMessage message) {
            mRlRoot.setVisibility(View.VISIBLE);
            mTvSendTime.setVisibility(View.GONE);
            tvSysText.setVisibility(View.GONE);

            rlOtherContext.setVisibility(View.GONE);
            rlMeContext.setVisibility(View.GONE);

            //display red bag
            String content = message.getContent();
            System.out.println("  notice content -- > " + content);
            // Content must be JSON; MapUtils.getString reads its from field.
            String from = MapUtils.getString(JsonUtils.toMap(content), "from");
            String sendName;
            String resvName;
            if (TextUtils.equals(message.getFromId(), UserInfoBean.getId())) {
                sendName = "你";
                if (TextUtils.equals(from, UserInfoBean.getId())) {
                    resvName = "自己";
                } else {
                    MGroupMember m = MGroupMemberService.getInstance().find(group.getGid(), from);
                    if (m != null) {
                        resvName = m.getName();
                    } else {
                        resvName = "用户" + from;
                    }
                }
            } else {
                sendName = message.getMextFromName();
                if (TextUtils.equals(from, UserInfoBean.getId())) {
                    resvName = "你";
                } else {
                    MGroupMember m = MGroupMemberService.getInstance().find(group.getGid(), from);
                    if (m != null) {
                        resvName = m.getName();
                    } else {
                        resvName = "用户" + from;
                    }
                }
            }
            mTvNoticeCommen.setText(sendName + " 领取了 " + resvName + " 的");
            mTvBtnRedNoticeMark.setText("红包");
        }

        /**
         * Own red-bag row: it hides the other side and every own variant except the red-bag image,
         * loads the caller's avatar and nickname from MUserService, and picks the drawable from
         * hasRead. States 4, 2 and 1 set the icon and loading view as in the other own binders;
         * any other state leaves both as a previous bind set them.
         */
        private void visibleSendRedBag(MMessage message) {
            //display red bag
            mRlRoot.setVisibility(View.VISIBLE);
            mTvSendTime.setVisibility(View.GONE);
            tvSysText.setVisibility(View.GONE);
            mLlNoticeRoot.setVisibility(View.GONE);

            rlOtherContext.setVisibility(View.GONE);

            //me
            mTvSessionMeContent.setVisibility(View.GONE);
            mTvMeVoice.setVisibility(View.GONE);
            mImvMeVoice.setVisibility(View.GONE);
            mIvSessionMeImgContent.setVisibility(View.GONE);
            mRlMeVideoRoot.setVisibility(View.GONE);
            mLlMeTrasRoot.setVisibility(View.GONE);


            MUser myInfo = MUserService.getInstance().find();

            ImageUtil.loadRoundCornerImg(MConstant.getUserHeadUrl(myInfo.getAvatar()), mIvSessionMeAvatar, 8);

            mTvMeName.setText(myInfo.getNickname());

            if (message.getHasRead() == 1) {
                mIvMeRedBag.setImageResource(R.drawable.bg_red_bag_already);
            } else {
                mIvMeRedBag.setImageResource(R.drawable.bg_red_bag);
            }
            //消息状态
            if (message.getState() == 4) {
                mIvStateMe.setVisibility(View.VISIBLE);
                mLoadingMe.setVisibility(View.GONE);
            } else if (message.getState() == 2) {
                mIvStateMe.setVisibility(View.GONE);
                mLoadingMe.setVisibility(View.GONE);
            } else if (message.getState() == 1) {
                mIvStateMe.setVisibility(View.INVISIBLE);
                mLoadingMe.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Received red-bag row; the avatar and name come from the message's mext fields, not from
         * a member lookup, so they show whatever the message carried.
         */
        private void visibleOtherRedBag(MMessage message) {
            //display red bag
            mRlRoot.setVisibility(View.VISIBLE);
            mTvSendTime.setVisibility(View.GONE);
            tvSysText.setVisibility(View.GONE);
            mLlNoticeRoot.setVisibility(View.GONE);

            rlMeContext.setVisibility(View.GONE);
            //other
            mTvSessionOtherContent.setVisibility(View.GONE);;
            mTvOtherVoice.setVisibility(View.GONE);
            mImvOtherVoice.setVisibility(View.GONE);
            mRlOtherVideoRoot.setVisibility(View.GONE);
            mLlOtherTransRoot.setVisibility(View.GONE);

            if (message.getHasRead() == 1) {
                mIvOtherRedBag.setImageResource(R.drawable.bg_red_bag_already);
            } else {
                mIvOtherRedBag.setImageResource(R.drawable.bg_red_bag);
            }
            String avarUrl = message.getMextFromAvatar();
            String nikeName = message.getMextFromName();


            mTvOtherName.setText(nikeName);
            ImageUtil.loadRoundCornerImg(MConstant.getUserHeadUrl(avarUrl), mIvSessionOtherAvatar, 8);
        }

        /**
         * Own transfer row; the name after 转账给 is the message's mextFromName, and the content
         * holds the amount.
         */
        private void visibleSendTrans(MMessage message) {
            //display trasfers
            mRlRoot.setVisibility(View.VISIBLE);
            mTvSendTime.setVisibility(View.GONE);
            tvSysText.setVisibility(View.GONE);
            mLlNoticeRoot.setVisibility(View.GONE);

            rlOtherContext.setVisibility(View.GONE);

            //me
            mTvSessionMeContent.setVisibility(View.GONE);
            mTvMeVoice.setVisibility(View.GONE);
            mImvMeVoice.setVisibility(View.GONE);
            mIvSessionMeImgContent.setVisibility(View.GONE);
            mRlMeVideoRoot.setVisibility(View.GONE);
            mIvMeRedBag.setVisibility(View.GONE);


            MUser myInfo = MUserService.getInstance().find();

            ImageUtil.loadRoundCornerImg(MConstant.getUserHeadUrl(myInfo.getAvatar()), mIvSessionMeAvatar, 8);

            mTvMeName.setText(myInfo.getNickname());

            String resvNickName = message.getMextFromName();
            mTvTransToDesc.setText("转账给" + resvNickName);

            // content must parse as a long, or Long.valueOf throws NumberFormatException during
            // the bind. TradeManager.formatMoney formats the value and 元 is appended.
            String money = message.getContent();
            //设置金额
            mTvMeTransMoney.setText(TradeManager.formatMoney(Long.valueOf(money), false) + "元");
            //消息状态
            if (message.getState() == 4) {
                mIvStateMe.setVisibility(View.VISIBLE);
                mLoadingMe.setVisibility(View.GONE);
            } else if (message.getState() == 2) {
                mIvStateMe.setVisibility(View.GONE);
                mLoadingMe.setVisibility(View.GONE);
            } else if (message.getState() == 1) {
                mIvStateMe.setVisibility(View.INVISIBLE);
                mLoadingMe.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Received transfer row with the same amount rules as visibleSendTrans; it does not touch
         * any state icon.
         */
        private void visibleRecvTrans(MMessage message) {
            //display trasfers
            mRlRoot.setVisibility(View.VISIBLE);
            mTvSendTime.setVisibility(View.GONE);
            tvSysText.setVisibility(View.GONE);
            mLlNoticeRoot.setVisibility(View.GONE);

            rlMeContext.setVisibility(View.GONE);

            //other
            mTvSessionOtherContent.setVisibility(View.GONE);;
            mTvOtherVoice.setVisibility(View.GONE);
            mImvOtherVoice.setVisibility(View.GONE);
            mIvOtherRedBag.setVisibility(View.GONE);
            mRlOtherVideoRoot.setVisibility(View.GONE);

            String money = message.getContent();
            //设置金额
            mTvOtherTransMoney.setText(TradeManager.formatMoney(Long.valueOf(money), false) + "元");


            String avarUrl = message.getMextFromAvatar();
            String nikeName = message.getMextFromName();


            mTvOtherName.setText(nikeName);
            ImageUtil.loadRoundCornerImg(MConstant.getUserHeadUrl(avarUrl), mIvSessionOtherAvatar, 8);
        }

        /**
         * Builds the long-press message menu, and opens no menu when the sender has no member
         * record. Recall is offered to grade 1, to grade 2 when the sender's grade is 0, and for
         * the caller's own message when it is under 120 s old. Example: a grade 2 caller
         * long-pressing a grade 1 member's text gets copy plus the two forward entries; the same
         * caller's own 90 s old text also gets recall.
         */
        private void popUpSelectMenu(int type) {
            final MMessage message = list.get(getAdapterPosition());
            long sendTime = message.getTime();
            // The sender's membership gates the whole menu and supplies the grade for the manager
            // rule below.
            MGroupMember mgm = MGroupMemberService.getInstance().find(group.getGid(), message.getFromId());

            if (mgm == null) {
                return;
            }

            int myGrade = meMember.getGrade();
            boolean gradeOwner = myGrade == 1;
            boolean gradeManager = meMember.getGrade() == 2;
            // Age is the local clock minus the stored send time; 120 * 1000 ms is 2 minutes.
            boolean isMe = message.getFromId().equals(UserInfoBean.getId()) && ((System.currentTimeMillis() - sendTime) < 120 * 1000);

            boolean showRecall = gradeOwner || (gradeManager && mgm.getGrade() == 0) || isMe;

            ArrayList<String> items = new ArrayList<>();

            // Video (8, 9) and voice (3, 4) add only recall, images (5, 6) add favorite before
            // recall, and text (1, 2) adds copy after recall. Every other view type gets just the
            // two forward entries.
            switch (type) {
                case 9:
                case 8:
                    System.out.println(" 图片消息 ");
                    if (showRecall) {
                        items.add("撤回");
                    }
                    break;
                case 6:
                case 5:
                    items.add("添加收藏");
                    System.out.println(" 图片消息 ");
                    if (showRecall) {
                        items.add("撤回");
                    }
                    break;
                case 3:
                case 4:
                    System.out.println(" 语音消息 ");
                    if (showRecall) {
                        items.add("撤回");
                    }
                    break;
                case 2:
                case 1:
                    System.out.println(" 文字消息 ");
                    if (showRecall) {
                        items.add("撤回");
                    }
                    items.add("复制消息");
                    break;
            }

            items.add("转发好友");
            items.add("转发给群");

            initPopMenu(message, items);
        }

        /**
         * Shows the entries in a BottomListDialog and dispatches a tap by the entry's text, so
         * these strings must match those added by the two menu builders exactly. Each
         * server-backed entry reports success only when a response arrived and its result flag is
         * true; otherwise it shows the failure toast.
         */
        private void initPopMenu(MMessage message, ArrayList<String> items) {
            // mContext is cast to Activity here, so the adapter must be built with an Activity
            // context.
            KeyboardUtils.hideSoftInput((Activity) mContext);
            BottomListDialog dialog = new BottomListDialog(mContext);
            dialog.setList(items);
            dialog.setOnClickBottomListListener(new BottomListDialog.OnClickBottomListListener() {
                @Override
                public void onClickItem(String str, int position) {
                    if (TextUtils.equals(str, "撤回")) {
                        // Recall goes through the adapter's pullBackMsg(String, int) with the
                        // message's own mid and msgType.
                        pullBackMsg(message.getMid(), message.getMsgType());
                    } else if (TextUtils.equals(str, "复制消息")) {
                        clipboard(message.getContent());
                    } else if (TextUtils.equals(str, "设置管理员")) {
                        // Sets the sender's grade to 2; the cancel entry below sends 0.
                        CommandFeature feature = ClientService.groupMemberGrade(group.getGid(), message.getFromId(), 2);
                        if (feature.hasResponse()) {
                            Command c = feature.getResponse();
                            if (c.getBooleanParam("result")) {
                                ToastUtil.showSuccessToast("操作成功");
                            } else {
                                ToastUtil.showErrorToast("操作失败");
                            }
                        } else {
                            ToastUtil.showErrorToast("操作失败");
                        }
                    } else if (TextUtils.equals(str, "取消管理员")) {
                        CommandFeature feature = ClientService.groupMemberGrade(group.getGid(), message.getFromId(), 0);
                        if (feature.hasResponse()) {
                            Command c = feature.getResponse();
                            if (c.getBooleanParam("result")) {
                                ToastUtil.showSuccessToast("操作成功");
                            } else {
                                ToastUtil.showErrorToast("操作失败");
                            }
                        } else {
                            ToastUtil.showErrorToast("操作失败");
                        }
                    } else if (TextUtils.equals(str, "禁言用户")) {
                        // The third argument 1 bans the sender; the unban entry below sends 0.
                        CommandFeature feature = ClientService.groupMemberBanned(group.getGid(), message.getFromId(), 1);
                        if (feature.hasResponse()) {
                            Command c = feature.getResponse();
                            if (c.getBooleanParam("result")) {
                                ToastUtil.showSuccessToast("操作成功");
                            } else {
                                ToastUtil.showErrorToast("操作失败");
                            }
                        } else {
                            ToastUtil.showErrorToast("操作失败");
                        }
                    } else if (TextUtils.equals(str, "取消禁言")) {
                        CommandFeature feature = ClientService.groupMemberBanned(group.getGid(), message.getFromId(), 0);
                        if (feature.hasResponse()) {
                            Command c = feature.getResponse();
                            if (c.getBooleanParam("result")) {
                                ToastUtil.showSuccessToast("操作成功");
                            } else {
                                ToastUtil.showErrorToast("操作失败");
                            }
                        } else {
                            ToastUtil.showErrorToast("操作失败");
                        }
                    } else if (TextUtils.equals(str, "@他")) {
                        // Posts the sender's uid and name on ADD_METION for observers of that key.
                        LiveDataBus.get().with(ELiveDataBusKey.ADD_METION.name()).postValue(new Command().setParam("uid", message.getFromId()).setParam("name", message.getMextFromName()));
                    } else if (TextUtils.equals(str, "踢出群")) {
                        // Removal takes a list of ids, here just the sender's.
                        CommandFeature feature = ClientService.groupRemoveMember(group.getGid(), ListUtils.toList(new String[]{message.getFromId()}));
                        if (feature.hasResponse()) {
                            Command c = feature.getResponse();
                            if (c.getBooleanParam("result")) {
                                ToastUtil.showSuccessToast("操作成功");
                            } else {
                                ToastUtil.showErrorToast("操作失败");
                            }
                        } else {
                            ToastUtil.showErrorToast("操作失败");
                        }
                    } else if (TextUtils.equals(str, "转发好友")) {
                        // Forwarding passes only the content and msgType to the picker screens.
                        SelectFriendActivity.open(itemView.getContext(), message.getContent(), message.getMsgType());
                    } else if (TextUtils.equals(str, "转发给群")) {
                        SelectGroupActivity.open(itemView.getContext(), message.getContent(), message.getMsgType());
                    } else if (TextUtils.equals(str, "添加收藏")) {
                        // Favoriting runs through ThreadUtils.execute, and exp_add is posted only
                        // when ExpManager.addExp reports success.
                        ThreadUtils.execute(new Runnable() {
                            @Override
                            public void run() {
                                if (ExpManager.addExp(itemView.getContext(), message.getContent())) {
                                    LiveDataBus.get().with("exp_add").postValue("");
                                }
                            }
                        });
                    }
                }

                @Override
                public void onClickBottom() {
                    dialog.disMiss();
                }
            });
            dialog.show();
        }

        /**
         * The clip is set even for empty content, but the toast appears only when there was text.
         */
        private void clipboard(String content) {
            ClipboardManager cmb = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
            cmb.setPrimaryClip(ClipData.newPlainText(null, content));
            if (!TextUtils.isEmpty(content)) {
                ToastUtil.showSuccessToast("文本已复制");
            }
        }

        /**
         * Plays a voice file from its local path, downloading it first when it is missing. A file
         * already present stops any current playback and plays at once. A downloaded file plays
         * only if the player is not playing when the download completes. Download failures are
         * ignored, so the tap then only runs the animation.
         */
        private void playAudio(String voicePath) {

            Log.i("voice", " voicePath   -----  " + voicePath);
            File localFile = new File(MConstant.getAudioLocalPath(voicePath));
            if (!localFile.exists()) {
                // onSuccess plays from MConstant.getAudioLocalPath again, the same path the
                // existence check used.
                HttpHelper.getInstance(itemView.getContext()).downLoadVoiceFileAsync(voicePath, new HttpHelper.PostRequestListener() {
                    @Override
                    public void onSuccess(Command response) {

                        if (mMediaPlayer.isPlaying()) {
                            return;
                        }

                        //播放本地路径
                        mMediaPlayer.play(new VideoInfo(MConstant.getAudioLocalPath(voicePath)));
                    }

                    @Override
                    public void onCompleate() {
                    }

                    @Override
                    public void onFailer(String content) {
                    }
                });
            } else {

                //停止播放音
                if (mMediaPlayer.isPlaying())
                    mMediaPlayer.stop();

                //播放本地路径
                mMediaPlayer.play(new VideoInfo(MConstant.getAudioLocalPath(voicePath)));
            }

        }

        //自己的视频消息

        private void visibleMeVideo(MMessage message) {

            // Own video row: the thumbnail is MConstant.getImgUrl of the content with corner
            // radius 2, and the state handling matches the other own binders.
            mRlRoot.setVisibility(View.VISIBLE);
            mTvSendTime.setVisibility(View.GONE);
            tvSysText.setVisibility(View.GONE);
            mLlNoticeRoot.setVisibility(View.GONE);

            rlOtherContext.setVisibility(View.GONE);
            //me
            mTvSessionMeContent.setVisibility(View.GONE);
            mTvMeVoice.setVisibility(View.GONE);
            mImvMeVoice.setVisibility(View.GONE);
            mIvSessionMeImgContent.setVisibility(View.GONE);
            mIvMeRedBag.setVisibility(View.GONE);
            mLlMeTrasRoot.setVisibility(View.GONE);

            MUser myInfo = MUserService.getInstance().find();
            //加载头像

            ImageUtil.loadRoundCornerImg(MConstant.getUserHeadUrl(myInfo.getAvatar()), mIvSessionMeAvatar, 8);

            mTvMeName.setText(myInfo.getNickname());

            ImageUtil.loadRoundCornerImg(MConstant.getImgUrl(message.getContent()), mIvMeVideo, 2);

            //消息状态
            if (message.getState() == 4) {
                mIvStateMe.setVisibility(View.VISIBLE);
                mLoadingMe.setVisibility(View.GONE);
            } else if (message.getState() == 2) {
                mIvStateMe.setVisibility(View.GONE);
                mLoadingMe.setVisibility(View.GONE);
            } else if (message.getState() == 1) {
                mIvStateMe.setVisibility(View.INVISIBLE);
                mLoadingMe.setVisibility(View.VISIBLE);
            }

        }

        //收到视频消息

        private void visibleOtherVideo(MMessage message) {
            // Received video row; the state icon is hidden and the thumbnail uses the same URL
            // rule as visibleMeVideo.
            mRlRoot.setVisibility(View.VISIBLE);
            mTvSendTime.setVisibility(View.GONE);
            tvSysText.setVisibility(View.GONE);
            mLlNoticeRoot.setVisibility(View.GONE);

            rlMeContext.setVisibility(View.GONE);
            //other
            mTvSessionOtherContent.setVisibility(View.GONE);;
            mTvOtherVoice.setVisibility(View.GONE);
            mImvOtherVoice.setVisibility(View.GONE);
            mIvOtherRedBag.setVisibility(View.GONE);
            mLlOtherTransRoot.setVisibility(View.GONE);


            String avarUrl = message.getMextFromAvatar();
            String nikeName = message.getMextFromName();


            mTvOtherName.setText(nikeName);
            ImageUtil.loadRoundCornerImg(MConstant.getUserHeadUrl(avarUrl), mIvSessionOtherAvatar, 8);

            //消息状态
            mIvStateOther.setVisibility(View.GONE);

            ImageUtil.loadRoundCornerImg(MConstant.getImgUrl(message.getContent()), mIvOtherVideo, 2);

        }

        //收到图片消息

        private void visibleOtherImg(MMessage message) {
            // Received image row; the avatar and name come from the message's mext fields.
            mRlRoot.setVisibility(View.VISIBLE);
            mTvSendTime.setVisibility(View.GONE);
            tvSysText.setVisibility(View.GONE);
            mLlNoticeRoot.setVisibility(View.GONE);

            rlMeContext.setVisibility(View.GONE);
            //other
            mTvSessionOtherContent.setVisibility(View.GONE);;
            mTvOtherVoice.setVisibility(View.GONE);
            mImvOtherVoice.setVisibility(View.GONE);
            mRlOtherVideoRoot.setVisibility(View.GONE);
            mIvOtherRedBag.setVisibility(View.GONE);
            mLlOtherTransRoot.setVisibility(View.GONE);


            String avarUrl = message.getMextFromAvatar();
            String nikeName = message.getMextFromName();


            mTvOtherName.setText(nikeName);
            ImageUtil.loadRoundCornerImg(MConstant.getUserHeadUrl(avarUrl), mIvSessionOtherAvatar, 8);

            //消息状态
            mIvStateOther.setVisibility(View.GONE);

            // Content containing .gif in any letter case loads MConstant.getImgUrl; all other
            // content loads MConstant.getLittleImgUrl, both with radius 10.
            if (message.getContent().toLowerCase().contains(".gif")) {
                ImageUtil.loadRoundCornerImg4ChatImage(MConstant.getImgUrl(message.getContent()), mIvSessionOtherImgContent, 10);
            } else {
                ImageUtil.loadRoundCornerImg4ChatImage(MConstant.getLittleImgUrl(message.getContent()), mIvSessionOtherImgContent, 10);
            }
        }

        //自己的图片消息

        private void visibleMeImg(MMessage message) {

            //display mine img into here
            mRlRoot.setVisibility(View.VISIBLE);
            // Own image row; the avatar and nickname come from MUserService's profile of the
            // caller.
            mTvSendTime.setVisibility(View.GONE);
            tvSysText.setVisibility(View.GONE);
            mLlNoticeRoot.setVisibility(View.GONE);

            rlOtherContext.setVisibility(View.GONE);
            //me
            mTvSessionMeContent.setVisibility(View.GONE);
            mTvMeVoice.setVisibility(View.GONE);
            mImvMeVoice.setVisibility(View.GONE);
            mRlMeVideoRoot.setVisibility(View.GONE);
            mIvMeRedBag.setVisibility(View.GONE);
            mLlMeTrasRoot.setVisibility(View.GONE);

            MUser myInfo = MUserService.getInstance().find();
            //加载头像
            ImageUtil.loadRoundCornerImg(MConstant.getUserHeadUrl(myInfo.getAvatar()), mIvSessionMeAvatar, 8);
            mTvMeName.setText(myInfo.getNickname());

            //加载图片
            if (message.getContent().toLowerCase().contains(".gif")) {
                // Same .gif rule as visibleOtherImg.
                ImageUtil.loadRoundCornerImg4ChatImage(MConstant.getImgUrl(message.getContent()), mIvSessionMeImgContent, 10);
            } else {
                ImageUtil.loadRoundCornerImg4ChatImage(MConstant.getLittleImgUrl(message.getContent()), mIvSessionMeImgContent, 10);
            }

            //消息状态
            if (message.getState() == 4) {
                mIvStateMe.setVisibility(View.VISIBLE);
                mLoadingMe.setVisibility(View.GONE);
            } else if (message.getState() == 2) {
                mIvStateMe.setVisibility(View.GONE);
                mLoadingMe.setVisibility(View.GONE);
            } else if (message.getState() == 1) {
                mIvStateMe.setVisibility(View.INVISIBLE);
                mLoadingMe.setVisibility(View.VISIBLE);

            }
        }

        //展示系统消息

        public void visibleSys(MMessage message) {
            //展示说明
            mRlRoot.setVisibility(View.VISIBLE);
            // Type 0 rows show only mTvSendTime, filled with the separator's content. It is never
            // set visible here because only type 0 holders run this binder, and no other binder
            // ever runs on them.
            rlMeContext.setVisibility(View.GONE);
            rlOtherContext.setVisibility(View.GONE);
            tvSysText.setVisibility(View.GONE);
            mLlNoticeRoot.setVisibility(View.GONE);


            mTvSendTime.setText(message.getContent());
            System.out.println("pull back 2---  显示sys 样式 :" + message.getContent());
        }

        //收到别人的文本消息

        public void visibleOtherTxtMsg(MMessage message) {
            //展示说明
            mRlRoot.setVisibility(View.VISIBLE);
            // Received text row: MoeInputUtil.getShowText turns the stored content into the
            // displayed text.
            mTvSendTime.setVisibility(View.GONE);
            tvSysText.setVisibility(View.GONE);
            mLlNoticeRoot.setVisibility(View.GONE);

            rlMeContext.setVisibility(View.GONE);
            mIvSessionOtherImgContent.setVisibility(View.GONE);
            mTvOtherVoice.setVisibility(View.GONE);
            mImvOtherVoice.setVisibility(View.GONE);

            mIvStateOther.setVisibility(View.GONE);
            mRlOtherVideoRoot.setVisibility(View.GONE);
            mIvOtherRedBag.setVisibility(View.GONE);

            mLlOtherTransRoot.setVisibility(View.GONE);

            //过滤出content
            String showText = MoeInputUtil.getShowText(message.getContent());
            mTvSessionOtherContent.setText(showText);

            String avarUrl = message.getMextFromAvatar();
            String nikeName = message.getMextFromName();


            mTvOtherName.setText(nikeName);
            ImageUtil.loadRoundCornerImg(MConstant.getUserHeadUrl(avarUrl), mIvSessionOtherAvatar, 8);

        }

        //收到自己的文本消息

        public void visibleMineTxtMsg(MMessage message) {
            //展示说明
            mRlRoot.setVisibility(View.VISIBLE);
            // Own text row; unlike the other own binders, it null-checks the profile before
            // loading the avatar with ImageUtil.load and sets no nickname.
            mTvSendTime.setVisibility(View.GONE);
            tvSysText.setVisibility(View.GONE);
            mLlNoticeRoot.setVisibility(View.GONE);

            rlOtherContext.setVisibility(View.GONE);
            mTvMeVoice.setVisibility(View.GONE);
            mImvMeVoice.setVisibility(View.GONE);
            mRlMeVideoRoot.setVisibility(View.GONE);
            mIvMeRedBag.setVisibility(View.GONE);
            mLlMeTrasRoot.setVisibility(View.GONE);
            //过滤出content
            String showText = MoeInputUtil.getShowText(message.getContent());
            mTvSessionMeContent.setText(showText);
            mIvSessionMeImgContent.setVisibility(View.GONE);

            //加载头像
            MUser myInfo = MUserService.getInstance().find();

            if (null != myInfo) {
                ImageUtil.load(itemView.getContext(), MConstant.getUserHeadUrl(myInfo.getAvatar()), mIvSessionMeAvatar);
            }

            //消息状态
            if (message.getState() == 4) {
                mIvStateMe.setVisibility(View.VISIBLE);
                mLoadingMe.setVisibility(View.GONE);
            } else if (message.getState() == 2) {
                mIvStateMe.setVisibility(View.GONE);
                mLoadingMe.setVisibility(View.GONE);
            } else if (message.getState() == 1) {

                mIvStateMe.setVisibility(View.INVISIBLE);
                mLoadingMe.setVisibility(View.VISIBLE);
            }

        }

        //展示自己的语音  不支持文字

        private void visibleTempVoice(MMessage message) {

            //显示我的面板
            mRlRoot.setVisibility(View.VISIBLE);
            // Own voice row: it shows the voice label and its animation icon, sets the state as
            // the other own binders do, and sizes the bubble from the file's duration.
            mTvSendTime.setVisibility(View.GONE);
            tvSysText.setVisibility(View.GONE);
            mLlNoticeRoot.setVisibility(View.GONE);
            //x掉 不重要的布局

            rlOtherContext.setVisibility(View.GONE);

            mTvSessionMeContent.setVisibility(View.GONE);
            mIvSessionMeImgContent.setVisibility(View.GONE);
            mRlMeVideoRoot.setVisibility(View.GONE);
            mIvMeRedBag.setVisibility(View.GONE);
            mLlMeTrasRoot.setVisibility(View.GONE);

            mIvSessionMeAvatar.setVisibility(View.VISIBLE);
            MUser myInfo = MUserService.getInstance().find();
            //加载头像
            ImageUtil.load(itemView.getContext(), MConstant.getUserHeadUrl(myInfo.getAvatar()), mIvSessionMeAvatar);

            mTvMeName.setText(myInfo.getNickname());

            mTvMeVoice.setVisibility(View.VISIBLE);
            mImvMeVoice.setVisibility(View.VISIBLE);
            if (message.getState() == 4) {
                mIvStateMe.setVisibility(View.VISIBLE);
                mLoadingMe.setVisibility(View.GONE);
            } else if (message.getState() == 2) {
                mIvStateMe.setVisibility(View.GONE);
                mLoadingMe.setVisibility(View.GONE);
            } else if (message.getState() == 1) {

                mIvStateMe.setVisibility(View.INVISIBLE);
                mLoadingMe.setVisibility(View.VISIBLE);
            }

            // The duration is read from the local audio file on every bind; a non-positive result
            // from AudioDialogPlugin.getDuration takes the fallback branch.
            int duration = AudioDialogPlugin.getDuration(MConstant.getAudioLocalPath(message.getContent()));

            if (duration > 0) {
                //按时长计算气泡宽度，时长最多显示 60
                int width = duration * 2 + 20;
                // Width is duration * 2 + 20 dp, capped at 80, and the label is capped at 60.
                // Example: 10 s gives 40 dp and the label 10''; 30 s reaches the 80 dp cap; 75 s
                // stays at 80 dp with the label showing 60''.
                if (width > 80) { //显示最长为 80

                    width = 80;
                }
                if (duration > 60) {
                    duration = 60;
                }


                Log.i("voice-duration", "自己音频   加长后  - >    duration   " + duration);
                ViewGroup.LayoutParams lp = mTvMeVoice.getLayoutParams();
                // The width is in dp and is converted with UIKits.dip2Px before it is set.
                lp.width = UIKits.dip2Px(itemView.getContext(), width);
                mTvMeVoice.setLayoutParams(lp);
                mTvMeVoice.setText(duration + "''");
                mTvMeVoice.setPadding(UIKits.dip2Px(itemView.getContext(), 5), UIKits.dip2Px(itemView.getContext(), 5),
                        UIKits.dip2Px(itemView.getContext(), 5), UIKits.dip2Px(itemView.getContext(), 5));

            } else {
                // The fallback keeps whatever width the view already had and shows 1'' with wider
                // side padding.
                Log.i("voice-duration", "  自己音频 无长度  - >    duration   " + duration);
                mTvMeVoice.setText("1''");
                mTvMeVoice.setPadding(UIKits.dip2Px(itemView.getContext(), 10), UIKits.dip2Px(itemView.getContext(), 5),
                        UIKits.dip2Px(itemView.getContext(), 10), UIKits.dip2Px(itemView.getContext(), 5));
            }
        }

        //显示音频 不支持文字

        private void visibleOtherVoice(MMessage message) {

            //显示对方的面板
            mRlRoot.setVisibility(View.VISIBLE);
            // Received voice row with the same width and label caps as visibleTempVoice; the
            // avatar and name come from the message's mext fields.
            mTvSendTime.setVisibility(View.GONE);
            tvSysText.setVisibility(View.GONE);
            mLlNoticeRoot.setVisibility(View.GONE);
            //x掉 不重要的布局

            rlMeContext.setVisibility(View.GONE);

            mTvSessionOtherContent.setVisibility(View.GONE);
            mIvSessionOtherImgContent.setVisibility(View.GONE);
            mRlOtherVideoRoot.setVisibility(View.GONE);
            mIvOtherRedBag.setVisibility(View.GONE);
            mLlOtherTransRoot.setVisibility(View.GONE);

            //正常显示头像
            mIvSessionOtherAvatar.setVisibility(View.VISIBLE);
            //显示文字
            mTvOtherVoice.setVisibility(View.VISIBLE);
            mImvOtherVoice.setVisibility(View.VISIBLE);

            String avarUrl = message.getMextFromAvatar();
            String nikeName = message.getMextFromName();


            mTvOtherName.setText(nikeName);
            ImageUtil.loadRoundCornerImg(MConstant.getUserHeadUrl(avarUrl), mIvSessionOtherAvatar, 8);

            int duration = AudioDialogPlugin.getDuration(MConstant.getAudioLocalPath(message.getContent()));

            if (duration > 0) {
                //按时长计算气泡宽度，时长最多显示 60
                int width = duration * 2 + 20;
                if (width > 80) { //显示最长为 80

                    width = 80;
                }
                if (duration > 60) {
                    duration = 60;
                }

                ViewGroup.LayoutParams lp = mTvOtherVoice.getLayoutParams();
                lp.width = UIKits.dip2Px(itemView.getContext(), width);
                mTvOtherVoice.setLayoutParams(lp);
                mTvOtherVoice.setText(duration + "''");
                mTvOtherVoice.setPadding(UIKits.dip2Px(itemView.getContext(), 5), UIKits.dip2Px(itemView.getContext(), 5),
                        UIKits.dip2Px(itemView.getContext(), 5), UIKits.dip2Px(itemView.getContext(), 5));

            } else {
                mTvOtherVoice.setText("1''");
                mTvOtherVoice.setPadding(UIKits.dip2Px(itemView.getContext(), 10), UIKits.dip2Px(itemView.getContext(), 5),
                        UIKits.dip2Px(itemView.getContext(), 10), UIKits.dip2Px(itemView.getContext(), 5));
            }
        }
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
    }

    /**
     * Sends a recall for msgId. It builds a msgType 7 command message whose content is the target
     * mid and whose type is the target's msgType, then sends it through ClientService.sendMsgSync
     * inside ThreadUtils.execute. That command message is never added to the list. Only on a true
     * result is the stored target rewritten and saved and its row swapped; a failed send changes
     * nothing and shows nothing.
     */
    public void pullBackMsg(String msgId, int msgType) {

        MMessage mBean = new MMessage();
        mBean.setState(1);
        mBean.setFromId(UserInfoBean.getId());
        // The and- prefix plus a random UUID gives the command its own mid, separate from the mid
        // of the recalled message.
        mBean.setMid("and-" + UUID.randomUUID().toString());
        mBean.setToId(MoeRoomDao.getCurrentRoomID());
        // The room id serves as both target and index key, and is taken from MoeRoomDao's current
        // room, not from group.
        mBean.setIndexKey(MoeRoomDao.getCurrentRoomID());
        mBean.setContent(msgId);
        mBean.setType(msgType);
        mBean.setMsgType(7);
        mBean.setTime(System.currentTimeMillis());

        // The sender's avatar and name come from the caller's group membership.
        mBean.setMextFromAvatar(meMember.getAvatar());
        mBean.setMextFromName(meMember.getName());

        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                CommandFeature feature = ClientService.sendMsgSync("gmsg", mBean.getContent(), mBean.getMid(), MoeRoomDao.getCurrentRoomID(), 7);
                if (feature.hasResponse() && feature.getResponse().getBooleanParam("result")) {
                    // The target is read back from storage; if it was never stored, no row
                    // changes.
                    MMessage pullBackMessage = MMessageService.getInstance().find(msgId);
                    if (pullBackMessage != null) {
                        pullBackMessage.setMsgType(-10);
                        // The stored target becomes a msgType -10 row with the recall text, so
                        // getItemViewType maps it to view type 0.
                        pullBackMessage.setContent("你 撤回了一条消息");
                        MMessageService.getInstance().save(pullBackMessage);
                        // List edits and adapter notifications go back to the main thread through
                        // a Handler on the main looper.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                pullBackMsg(msgId);
                            }
                        });
                    }
                }
            }
        });
    }

}
