/*
 * Feeds a chat screen's RecyclerView from a newest-first list of MMessage rows that mixes real
 * messages with locally built time-tip rows (msgType -10). Older pages go through addTop and are
 * appended at the far end, and a single new message goes through addBottem to index 0. State
 * updates (sent, failed, recalled, red bag opened) find their row by id or content, change it and
 * notify that position. getItemViewType picks a view type from msgType and sender, and ChartHolder
 * shows only that type's parts of one shared layout and wires taps to playback, detail screens and
 * a long-press menu.
 */
package com.moe.www.adapter;

import android.animation.Animator;
import android.annotation.SuppressLint;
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

import com.db.model.MFriend;
import com.db.model.MMessage;
import com.db.model.MUser;
import com.db.service.MFriendService;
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
import com.moe.network.utils.MapUtils;
import com.moe.widget.UIKits;
import com.moe.widget.view.BottomListDialog;
import com.moe.widget.view.IOSStyleLoadingView;
import com.moe.www.R;
import com.moe.www.activity.BaseActivity;
import com.moe.www.activity.BigImageActivity;
import com.moe.www.activity.FriendDetailActivity;
import com.moe.www.activity.RedBagDetailActivity;
import com.moe.www.activity.RedBagPersonalDetailActivity;
import com.moe.www.activity.SelectFriendActivity;
import com.moe.www.activity.SelectGroupActivity;
import com.moe.www.activity.TransDetailActivity;
import com.moe.www.dao.MoeRoomDao;
import com.cyvilin.TradeManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import medialib.VideoPalyActivity;

public class ChatListAdapter extends RecyclerView.Adapter {

    /**
     * Logged-in user read once in the constructor. pullBackMsg(String, int) takes its avatar and
     * nickname from here, while the bind methods query MUserService again on every bind.
     */
    private MUser user;
    /**
     * Must be a BaseActivity: the constructor casts it to one to act as the LiveData lifecycle
     * owner. It also supplies the clipboard, keyboard and bottom dialog services.
     */
    private Context mContext;
    /**
     * Index 0 is the newest entry: addBottem inserts there and addTop appends older pages at the
     * end. Each time tip sits at the index just after the oldest message of the run it heads.
     */
    private List<MMessage> list;
    /**
     * Player instance read from AudioDialogPlugin's static field when the adapter is built.
     * playAudio checks isPlaying on it and stops it before starting a local clip.
     */
    private MoeSystemImplMediaPlayer mMediaPlayer = AudioDialogPlugin.mMediaPlayer;

    /**
     * Builds the empty list, loads the current user and starts listening for row refresh requests.
     * This has to run on the main thread because LiveData observe requires it.
     */
    public ChatListAdapter(Context context) {
        this.mContext = context;
        // synchronizedList makes each single list call atomic. The LinkedList keeps add(0, ...)
        // cheap for new messages at the head.
        list = Collections.synchronizedList(new LinkedList<MMessage>());
        user = MUserService.getInstance().find();

        // A Command posted on "stop_ani" must carry a row index under "imgview", and that row is
        // rebound. Using the activity as lifecycle owner means the observer is removed when the
        // activity is destroyed.
        LiveDataBus.get().with("stop_ani", Command.class).observe((BaseActivity) context, new Observer<Command>() {
                    @Override
                    public void onChanged(@Nullable Command command) {
                        // The Integer is unboxed by notifyItemChanged, so the param has to be
                        // present on every posted Command.
                        Integer position = command.getParam("imgview", Integer.class);
                        notifyItemChanged(position);
                    }
                }
        );
    }

    /**
     * Returns the live list, not a copy. Changes made through it are not announced to the
     * RecyclerView.
     */
    public List<MMessage> getList() {
        return list;
    }

    /**
     * The given list replaces the synchronized one directly and no notify is issued, so the caller
     * has to refresh the view itself.
     */
    public void setList(List list) {
        this.list = list;
    }

    /**
     * Merges an older page into the tail of the list and puts a time tip before each message that
     * comes more than 3 minutes after the previous one. The argument is reversed in place, so the
     * caller's list ends up in the opposite order. The scan treats that reversed order as oldest
     * to newest. synchronized keeps it from interleaving with addBottem on the same adapter.
     */
    public synchronized void addTop(List<MMessage> mMessages) {

        Collections.reverse(mMessages);
        List<MMessage> result = new ArrayList<>();
        // pastTime starts at -1, so the first message always gets a tip, because any real epoch
        // time minus -1 is far above 180000.
        long pastTime = -1L;
        for (int i = 0; i < mMessages.size(); i++) {
            MMessage m = mMessages.get(i);
            long t = m.getTime();
            // 3 * 60 * 1000 = 180000 ms. Example: times 10:00, 10:01 and 10:05 give [tip, a, b,
            // tip, c]. 10:01 is 60000 ms after 10:00, so it gets no tip, while 10:05 is 240000 ms
            // after 10:01, so it does.
            if (t - pastTime > 3 * 60 * 1000) {
                MMessage tipMsg = new MMessage();
                // State 2 and msgType -10 make the tip bind as view type 0, the plain text row
                // filled by visibleSys.
                tipMsg.setState(2);
                tipMsg.setMsgType(-10);
                // When DateUtils.isNow accepts the date, the tip shows hour and minute only.
                // Otherwise the one-argument DateUtils.format chooses the pattern.
                if (DateUtils.isNow(new Date(t))) {
                    tipMsg.setContent(DateUtils.format("HH:mm", t));
                } else {
                    tipMsg.setContent(DateUtils.format(t));
                }
                result.add(tipMsg);
            }
            // pastTime tracks every message, not only those that got a tip, so the gap is always
            // measured from the immediately preceding message.
            pastTime = t;
            String fromId = m.getFromId();
            // One database lookup per message for its sender. When a friend entry exists, the name
            // from MConstant.getName replaces the stored display name used by the row binders.
            MFriend fd = MFriendService.getInstance().find(fromId);
            if (fd != null) {
                m.setMextFromName(MConstant.getName(fd));
            }
            result.add(m);
        }

        // Reversing back gives newest-first order. With the example above the result is [c, tip,
        // b, a, tip], so each tip lands just after the oldest message of its run.
        Collections.reverse(result);
        list.addAll(result);
        // A full refresh, because the whole page is appended at the end in one go.
        this.notifyDataSetChanged();
    }

    /**
     * Puts one new message at index 0, the newest end. It does nothing if the list already holds
     * an equal MMessage, as judged by MMessage.equals. A time tip is added first when the list is
     * empty or when more than 180000 ms have passed since the entry at index 0. Unlike addTop,
     * both the gap and the tip text use the current clock, not the message's own time.
     */
    public synchronized void addBottem(MMessage mMessage) {

        if (list.contains(mMessage)) {
            return;
        }
        // Size before the inserts, used below to count how many rows were added.
        int before = list.size();
        if (list.size() > 0) {
            // The entry at index 0 is the previous newest message, because every insert here puts
            // the message at 0 after its tip.
            long pastTime = list.get(0).getTime();
            long t = System.currentTimeMillis();
            if (t - pastTime > 3 * 60 * 1000) {
                MMessage tipMsg = new MMessage();
                tipMsg.setState(2);
                tipMsg.setMsgType(-10);
                tipMsg.setContent(DateUtils.format("HH:mm", System.currentTimeMillis()));
                // The tip goes in at 0 first, so the message added below pushes it to index 1,
                // just after the message it heads.
                list.add(0, tipMsg);
            }
        } else {
            MMessage tipMsg = new MMessage();
            tipMsg.setState(2);
            tipMsg.setMsgType(-10);
            tipMsg.setContent(DateUtils.format("HH:mm", System.currentTimeMillis()));
            list.add(0, tipMsg);
        }

        // Same sender name lookup as in addTop, done before the message becomes visible.
        String fromId = mMessage.getFromId();
        MFriend fd = MFriendService.getInstance().find(fromId);
        if (fd != null) {
            mMessage.setMextFromName(MConstant.getName(fd));
        }
        list.add(0, mMessage);
        // size - before is 1 without a tip and 2 with one, and both new rows start at position 0.
        notifyItemRangeInserted(0, list.size() - before);
    }


    /**
     * Marks the message with this id as failed (state 4) and rebinds its row, showing the error
     * icon in own-message rows. Returns the message, or null when no row matches. The scan starts
     * at the last index, the oldest end, and stops at the first match.
     */
    public MMessage resetMMessageFailerByMsgId(String mid) {

        Log.i("voice", "  msg id  - > " + mid);

        for (int i = list.size() - 1; i >= 0; i--) {
            MMessage mMessage = list.get(i);
            if (TextUtils.equals(mMessage.getMid(), mid)) {
                mMessage.setState(4);
                // The state was changed on the object itself, so set only stores the same
                // reference back.
                list.set(i, mMessage);
                notifyItemChanged(i);
                return mMessage;
            }
        }

        return null;
    }

    /**
     * Same search as the failure variant, but sets state 2, the sent state, which hides both the
     * error icon and the spinner in own-message rows. Returns null when the id is not in the list.
     */
    public MMessage resetMMessageSuccessByMsgId(String mid) {

        Log.i("voice", "  msg id  - > " + mid);

        for (int i = list.size() - 1; i >= 0; i--) {
            MMessage mMessage = list.get(i);
            if (TextUtils.equals(mMessage.getMid(), mid)) {
                mMessage.setState(2);
                list.set(i, mMessage);
                notifyItemChanged(i);
                return mMessage;
            }
        }

        return null;
    }


    /**
     * Marks the first red bag row (msgType 162) whose content equals redId as opened (hasRead 1),
     * so the rebind shows the opened-bag image. Only the in-memory row changes.
     * requestRedBagDetail saves the database copy before it calls this.
     */
    public void resetRedBagState(String redId) {

        System.out.println(" resetRedBagState  - > " + redId);

        for (int i = 0; i < list.size(); i++) {
            MMessage mMessage = list.get(i);
            // msgType 162 covers both own and received red bags, view types 15 and 14, so either
            // side is updated.
            if (mMessage.getMsgType() == 162) {
                if (TextUtils.equals(redId, mMessage.getContent())) {
                    mMessage.setHasRead(1);
                    notifyItemChanged(i);
                    return;
                }
            }
        }
    }

    /**
     * Every view type uses the same item layout. viewType is stored in the holder, and setData
     * later decides which parts to show. With null as the root, the layout's root layout_
     * attributes are not applied at inflation.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        return new ChartHolder(LayoutInflater.from(mContext).inflate(R.layout.item_layout_chart, null), viewType);
    }

    /**
     * Passes getItemViewType again rather than the holder's stored type. RecyclerView only binds a
     * holder to rows of the type it was created with, so the two agree.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        ((ChartHolder) holder).setData(position, getItemViewType(position));
    }


    /**
     * Maps a message to a view type. msgType -10 gives 0 for any sender; otherwise the sender
     * picks between the own and the other table. Example: msgType 3 from the logged-in user gives
     * 3, and from anyone else 4. Any unlisted msgType, such as the 7 used for recall commands,
     * stays -1000. setData has no case for it, so such rows stay hidden as the holder constructor
     * left them.
     */
    @Override
    public int getItemViewType(int position) {

        int itemType = -1000;
        MMessage mMessage = list.get(position);
        if (mMessage.getMsgType() == -10) {
            itemType = 0;
        }
        if (itemType == -1000) {
            // Calls equals on getFromId, so every non-tip message needs a non-null sender id.
            if (mMessage.getFromId().equals(UserInfoBean.getId())) {
                // 登陆用户 信息
                switch (mMessage.getMsgType()) {
                    case 1: {
                        itemType = 2;
                    }
                    break;
                    case 2: {
                        itemType = 6;
                    }
                    break;
                    case 3: {
                        itemType = 3;
                    }
                    break;
                    case 4: {
                        itemType = 8;
                    }
                    break;
                    case 161: {
                        itemType = 13;
                    }
                    break;
                    case 162: {
                        itemType = 15;
                    }
                    break;
                    // msgType 164 maps to 16 for both sides. That row is the red bag pickup
                    // notice, built from the sender's display name.
                    case 164: {
                        itemType = 16;
                    }
                }
            } else {
                // 别人的 信息
                switch (mMessage.getMsgType()) {
                    case 1: {
                        itemType = 1;
                    }
                    break;
                    case 2: {
                        itemType = 5;
                    }
                    break;
                    case 3: {
                        itemType = 4;
                    }
                    break;
                    case 4: {
                        itemType = 9;
                    }
                    break;
                    case 161: {
                        itemType = 12;
                    }
                    break;
                    case 162: {
                        itemType = 14;
                    }
                    break;
                    case 164: {

                        itemType = 16;
                    }
                }
            }
        }

        return itemType;
    }


    /**
     * Counts tips and real messages alike, since both live in the same list.
     */
    @Override
    public int getItemCount() {

        return list.size();
    }


    /**
     * Rebinds every row with this id, not only the first. The voice binders then read the clip
     * duration from the local file again.
     */
    public void resetVoiceMMessageDuration(String voiceMsgId) {

        Log.i("voice", "resetVoiceMMessageDuration  msg id  - > " + voiceMsgId);

        for (int i = list.size() - 1; i >= 0; i--) {
            MMessage mMessage = list.get(i);
            if (TextUtils.equals(mMessage.getMid(), voiceMsgId)) {
                notifyItemChanged(i);
            }
        }
    }


    /**
     * Replaces the row with this id by the copy now stored in MMessageService and rebinds it.
     * After a successful recall that copy has msgType -10, so the row becomes a view type 0 text
     * row showing the recall note.
     */
    public void pullBackMsg(String targetMsgId) {

        Log.i("呵呵，", " pullBackMsg in ? = " + targetMsgId);

        for (int i = 0; i < list.size(); i++) {
            MMessage mMessage = list.get(i);
            Log.i("呵呵，", mMessage.getMid() + " ? = " + targetMsgId);
            if (TextUtils.equals(mMessage.getMid(), targetMsgId)) {
                if (TextUtils.equals(list.get(i).getMid(), targetMsgId)) {
                    Log.i("呵呵，", MMessageService.getInstance().find(targetMsgId) + " ? = " + targetMsgId);
                    MMessage msg = MMessageService.getInstance().find(targetMsgId);
                    list.set(i, msg);
                    notifyItemChanged(i);
                    break;
                }
            }
        }

    }

    /**
     * Recalls a message by building a msgType 7 command whose content is the target id and whose
     * type field carries the target's msgType, then sending it on a worker thread. The built
     * message is never added to list; it only supplies the fields passed to sendMsgSync. When the
     * reply's "result" is true, the stored target is rewritten as a tip and its row is refreshed
     * on the main thread.
     */
    public void pullBackMsg(String targetMsgId, int mgsType) {

        MMessage mMessage = new MMessage();
        mMessage.setState(1);
        mMessage.setFromId(UserInfoBean.getId());
        // Fresh id for the command itself, prefixed "and-", separate from the target id held in
        // content.
        mMessage.setMid("and-" + UUID.randomUUID().toString());
        // Both the recipient and the index key are the room the user currently has open.
        mMessage.setToId(MoeRoomDao.getCurrentRoomID());
        mMessage.setIndexKey(MoeRoomDao.getCurrentRoomID());
        mMessage.setContent(targetMsgId);
        mMessage.setType(mgsType);
        mMessage.setMsgType(7);
        mMessage.setTime(System.currentTimeMillis());
        // Sender details come from the user cached by the constructor, not a new lookup.
        mMessage.setMextFromAvatar(user.getAvatar());
        mMessage.setMextFromName(user.getNickname());

        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {

                // sendMsgSync blocks until a reply or failure, which is why it runs inside
                // ThreadUtils.execute and not on the UI thread.
                CommandFeature commandFeature = ClientService.sendMsgSync("msg", mMessage.getContent(), mMessage.getMid(), MoeRoomDao.getCurrentRoomID(), 7);
                // Without a response, or with result false, nothing changes locally and the user
                // sees no message.
                if (commandFeature.hasResponse()) {
                    if (commandFeature.getResponse().getBooleanParam("result")) {
                        // If the target is no longer stored, the list row is left as it is.
                        MMessage msg = MMessageService.getInstance().find(targetMsgId);
                        if (msg != null) {
                            // msgType -10 makes the stored message bind as view type 0, so its
                            // content becomes the visible recall note.
                            msg.setMsgType(-10);
                            msg.setContent("你 撤回了一条消息");
                            MMessageService.getInstance().save(msg);
                            // The list and notifyItemChanged must be touched on the main thread,
                            // hence the post to the main Looper.
                            new Handler(Looper.getMainLooper()).post(() -> {

                                pullBackMsg(targetMsgId);
                            });
                        }
                    }
                }
            }

        });
    }


    /**
     * One holder per created view, with fields for every variant inside item_layout_chart. A
     * holder only ever binds rows of the view type it was created with, so a part hidden by a
     * visible* method stays hidden for that holder and never needs restoring. Each method hides
     * the parts its type does not use and fills in the rest.
     */
    class ChartHolder extends RecyclerView.ViewHolder {

        /**
         * Fixed view type chosen at creation; it never changes for this holder.
         */
        private int type;
        private LinearLayout mRlRoot;
        private TextView mTvSendTime;
        private TextView mTvSessionMeContent;
        private TextView mTvSessionOtherContent;
        private ImageView mIvSessionMeImgContent;
        private ImageView mIvSessionOtherImgContent;
        private TextView mTvMeName;
        private RelativeLayout rlMeContext;
        private RelativeLayout rlOtherContext;
        private ImageView mIvStateMe;

        // 用户信息 节点
        private ImageView mIvSessionMeAvatar;
        private ImageView mIvStateOther;
        private TextView mTvMeVoice;
        private IOSStyleLoadingView mLoadingMe;
        private ImageView mIvSessionOtherAvatar;
        private TextView mTvOtherVoice;
        private ImageView mIvMeVideo;
        private ImageView mIvOtherVideo;
        private RelativeLayout mRlMeVideoRoot;
        private RelativeLayout mRlOtherVideoRoot;
        private TextView mTvOtherName;
        private ImageView mImvOtherVoice;
        private ImageView mImvMeVoice;
        private FrameLayout mFlMineState;
        private FrameLayout mFlOtherState;

        private ImageView mIvMeRedBag;
        private LinearLayout mLlOtherTransRoot;
        private TextView mTvOtherTransMoney;
        private ImageView mIvOtherRedBag;

        private LinearLayout mLlMeTrasRoot;
        private TextView mTvTransToDesc;
        private TextView mTvMeTransMoney;

        private LinearLayout mLlNoticeRoot;
        private TextView mTvBtnRedNoticeMark;
        private TextView mTvNoticeCommen;
        private RoundTextView tvSysText;


        /**
         * Looks up every part once so the binders can toggle them without repeated findViewById
         * calls.
         */
        public ChartHolder(@NonNull View itemView, int type) {
            super(itemView);
            this.type = type;
            mRlRoot = itemView.findViewById(R.id.rl_chart_root);
            mTvSendTime = itemView.findViewById(R.id.tv_chatting_sendtime);
            tvSysText = itemView.findViewById(R.id.tv_chatting_sys_msg);
            mTvSessionMeContent = itemView.findViewById(R.id.tv_chatting_me_txt);
            mTvSessionOtherContent = itemView.findViewById(R.id.tv_chatting_other_txt);
            mIvSessionMeImgContent = itemView.findViewById(R.id.iv_chatting_img);
            mIvSessionOtherImgContent = itemView.findViewById(R.id.iv_chatting_other_img);
            mIvSessionOtherAvatar = itemView.findViewById(R.id.iv_chatting_other_head_img);
            mIvSessionMeAvatar = itemView.findViewById(R.id.iv_chatting_me_head_img);
            mTvMeVoice = itemView.findViewById(R.id.tv_chatting_me_voice);
            mTvOtherVoice = itemView.findViewById(R.id.tv_chatting_other_voice);
            rlMeContext = itemView.findViewById(R.id.rl_chatting_me_context);
            rlOtherContext = itemView.findViewById(R.id.rl_chatting_other_context);
            mIvStateMe = itemView.findViewById(R.id.iv_error_msg_state_me);
            mIvStateOther = itemView.findViewById(R.id.iv_error_msg_state_other);
            mFlMineState = itemView.findViewById(R.id.fl_me_state);
            mFlOtherState = itemView.findViewById(R.id.fl_other_state);
            mTvMeName = itemView.findViewById(R.id.tv_chatting_me_nick_name);
            mTvOtherName = itemView.findViewById(R.id.tv_chatting_other_nick_name);
            mImvOtherVoice = itemView.findViewById(R.id.iv_ani_other_voice);
            mImvMeVoice = itemView.findViewById(R.id.iv_ani_me_voice);
            mIvMeVideo = itemView.findViewById(R.id.iv_chatting_video);
            mIvOtherVideo = itemView.findViewById(R.id.iv_chatting_other_video);
            mRlMeVideoRoot = itemView.findViewById(R.id.rl_me_video_root);
            mRlOtherVideoRoot = itemView.findViewById(R.id.rl_other_video_root);
            mLoadingMe = itemView.findViewById(R.id.pb_chatting_me);

            mIvOtherRedBag = itemView.findViewById(R.id.iv_other_red_bag);
            mLlOtherTransRoot = itemView.findViewById(R.id.ll_other_trans_root);
            mTvOtherTransMoney = itemView.findViewById(R.id.tv_other_trans_money);

            mIvMeRedBag = itemView.findViewById(R.id.iv_me_red_bag);
            mLlMeTrasRoot = itemView.findViewById(R.id.ll_me_trans_root);
            mTvTransToDesc = itemView.findViewById(R.id.tv_me_trans_to_note);
            mTvMeTransMoney = itemView.findViewById(R.id.tv_me_trans_money);

            mLlNoticeRoot = itemView.findViewById(R.id.ll_notice_root);
            mTvBtnRedNoticeMark = itemView.findViewById(R.id.tv_red_mark);
            mTvNoticeCommen = itemView.findViewById(R.id.tv_note_common);

            // The root is tagged with the view type and starts hidden. Only a visible* method
            // makes it visible, so rows of view type -1000 never appear.
            mRlRoot.setTag(type);
            mRlRoot.setVisibility(View.GONE);
        }

        /**
         * Binds the row at getAdapterPosition and re-attaches all click and long-click handlers.
         * The message is captured once here, so later taps act on the message the row held at bind
         * time. position is used only for the other-voice animation's end image.
         */
        @SuppressLint("CheckResult")
        private void setData(int position, int viewType) {

            MMessage message = list.get(getAdapterPosition());
            // The empty cases 0 and 1 have no break, so 0 falls into visibleSys and 1 falls into
            // visibleOtherTxtMsg.
            switch (viewType) {
                case 0: {
                    // 显示时间
                }
                case 7: {
                    visibleSys(message);
                }
                break;
                case 1: {
                    // 别人的文字信息
                }
                case 11: {
                    visibleOtherTxtMsg(message);
                }
                break;
                case 2: {
                    // 我的文字信息
                    visibleMeTxtMsg(message);
                }
                break;
                case 3: {
                    // 我的语音
                    visibleMeVoice(message);
                }
                break;
                case 4: {
                    // 别人语音
                    visibleOtherVoice(message);
                }
                break;
                case 5: {
                    // 非自己的图片
                    visibleOtherImg(message);
                }
                break;
                case 6: {
                    // 自己的图片
                    visibleMeImg(message);
                }
                break;
                case 8: {
                    // 我的视屏
                    visibleMeVideo(message);
                }
                break;
                case 9: {
                    // 别人的视屏
                    visibleOtherVideo(message);
                }
                break;
                case 12: {
                    // 收到的转账
                    visibleRecvTrans(message);
                }
                break;
                case 13: {
                    // 我的转账
                    visibleSendTrans(message);
                }
                break;

                case 14: {
                    // 别人的红包
                    visibleOtherRedBag(message);
                }
                break;
                case 15: {
                    // 我的红包
                    visibleSendRedBag(message);
                }
                break;

                case 16: {
                    visibleNotice(message);
                }
                break;
            }


            // Handlers are subscribed for every view on every bind, whatever the type; views the
            // type hides never receive taps. RxView.clicks installs the view's click listener when
            // subscribed, so the newest bind's lambda replaces the older one. throttleFirst lets
            // one click through and drops the rest for Constant.CLICK_DELAY ms.
            RxView.clicks(mIvSessionOtherAvatar)
                    .throttleFirst(Constant.CLICK_DELAY, TimeUnit.MILLISECONDS)
                    .subscribe(unit -> {

                        FriendDetailActivity.open(getAdapter().mContext, message.getFromId());
                    });

            // Tapping the row background closes the soft keyboard and posts "关闭所有面板" on the
            // CLIPBOARD bus key.
            RxView.clicks(mRlRoot)
                    .throttleFirst(Constant.CLICK_DELAY, TimeUnit.MILLISECONDS)
                    .subscribe(unit -> {

                        InputMethodManager imm = (InputMethodManager) getAdapter().mContext.getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(mRlRoot.getWindowToken(), 0);

                        LiveDataBus.get().with(ELiveDataBusKey.CLIPBOARD.name()).postValue("关闭所有面板");
                    });

            // 语音
            RxView.clicks(mTvOtherVoice)
                    .throttleFirst(Constant.CLICK_DELAY, TimeUnit.MILLISECONDS)
                    .subscribe(unit -> {

                        // Plays the clip and runs the wave animation. At its end, the image
                        // depends on whether the bind-time position is the last index, the oldest
                        // end of the list, at that moment.
                        playAudio(message.getContent());
                        AnimatorHelper.startAnimator(mImvOtherVoice, new AnimatorHelper.AnimatorHelperListener() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                if (position == list.size() - 1) {
                                    mImvOtherVoice.setImageResource(R.drawable.other_audio_anim_last);
                                } else {
                                    mImvOtherVoice.setImageResource(R.drawable.other_audio_anim_start);
                                }

                            }
                        });

                    });

            // 语音
            RxView.clicks(mTvMeVoice)
                    .throttleFirst(Constant.CLICK_DELAY, TimeUnit.MILLISECONDS)
                    .subscribe(unit -> {
                        // Own voice rows always reset to the same end image, whatever their
                        // position.
                        playAudio(message.getContent());
                        AnimatorHelper.startAnimator(mImvMeVoice, new AnimatorHelper.AnimatorHelperListener() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                mImvMeVoice.setImageResource(R.drawable.me_audio_anim_last);
                            }
                        });
                    });

            // 图
            RxView.clicks(mIvSessionOtherImgContent)
                    .throttleFirst(Constant.CLICK_DELAY, TimeUnit.MILLISECONDS)
                    .subscribe(unit -> {

                        // Images open in the full viewer with the raw content string, not the
                        // thumbnail URL the row loaded.
                        BigImageActivity.open(itemView.getContext(), message.getContent());
                    });

            RxView.clicks(mIvSessionMeImgContent)
                    .throttleFirst(Constant.CLICK_DELAY, TimeUnit.MILLISECONDS)
                    .subscribe(unit -> {

                        BigImageActivity.open(itemView.getContext(), message.getContent());
                    });


            // 头像
            RxView.longClicks(mIvSessionOtherAvatar)
                    .throttleFirst(Constant.CLICK_DELAY, TimeUnit.MILLISECONDS)
                    .subscribe(unit -> {
                    });


            // 用户文字
            RxView.longClicks(mTvSessionMeContent)
                    .throttleFirst(Constant.CLICK_DELAY, TimeUnit.MILLISECONDS)
                    .subscribe(unit -> {
                        // Long presses on text, voice, image and video all open the same menu, and
                        // popUpSelectMenu picks the entries from viewType.
                        popUpSelectMenu(viewType);
                    });

            // 用户文字
            RxView.longClicks(mTvSessionOtherContent)
                    .throttleFirst(Constant.CLICK_DELAY, TimeUnit.MILLISECONDS)
                    .subscribe(unit -> {
                        popUpSelectMenu(viewType);
                    });
            // 语音
            RxView.longClicks(mTvMeVoice)
                    .throttleFirst(Constant.CLICK_DELAY, TimeUnit.MILLISECONDS)
                    .subscribe(unit -> {
                        popUpSelectMenu(viewType);
                    });
            RxView.longClicks(mTvOtherVoice)
                    .throttleFirst(Constant.CLICK_DELAY, TimeUnit.MILLISECONDS)
                    .subscribe(unit -> {
                        popUpSelectMenu(viewType);
                    });
            // 图
            RxView.longClicks(mIvSessionMeImgContent)
                    .throttleFirst(Constant.CLICK_DELAY, TimeUnit.MILLISECONDS)
                    .subscribe(unit -> {
                        popUpSelectMenu(viewType);
                    });
            RxView.longClicks(mIvSessionOtherImgContent)
                    .throttleFirst(Constant.CLICK_DELAY, TimeUnit.MILLISECONDS)
                    .subscribe(unit -> {
                        popUpSelectMenu(viewType);
                    });

            RxView.longClicks(mIvMeVideo)
                    .throttleFirst(Constant.CLICK_DELAY, TimeUnit.MILLISECONDS)
                    .subscribe(unit -> {
                        popUpSelectMenu(viewType);
                    });
            RxView.longClicks(mIvOtherVideo)
                    .throttleFirst(Constant.CLICK_DELAY, TimeUnit.MILLISECONDS)
                    .subscribe(unit -> {
                        popUpSelectMenu(viewType);
                    });


            RxView.clicks(mIvMeVideo)
                    .throttleFirst(Constant.CLICK_DELAY, TimeUnit.MILLISECONDS)
                    .subscribe(unit -> {
                        // The same content string gives the thumbnail URL (getImgUrl) in the row
                        // and the video URL (getVideoUrl) here.
                        VideoPalyActivity.open(itemView.getContext(), MConstant.getVideoUrl(message.getContent()));
                    });

            RxView.clicks(mIvOtherVideo)
                    .throttleFirst(Constant.CLICK_DELAY, TimeUnit.MILLISECONDS)
                    .subscribe(unit -> {
                        VideoPalyActivity.open(itemView.getContext(), MConstant.getVideoUrl(message.getContent()));
                    });

            RxView.clicks(mLlMeTrasRoot)
                    .throttleFirst(Constant.CLICK_DELAY, TimeUnit.MILLISECONDS)
                    .subscribe(o -> {
                        // Transfer content is JSON with an integer "money" and a "note".
                        // formatMoney renders the amount, and the time shown is the message time
                        // as yyyy-MM-dd HH:mm.
                        Map<String, Object> map = JsonUtils.toMap(message.getContent());
                        int money = MapUtils.getIntValue(map, "money");
                        String note = MapUtils.getString(map, "note");

                        @SuppressLint("SimpleDateFormat")
                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                        String format = df.format(new Date(message.getTime()));
                        // The transfer's recipient is the message's toId. Without a friend entry,
                        // the title falls back to "用户 " plus that id.
                        MFriend f = MFriendService.getInstance().find(message.getToId());
                        String name = f != null ? f.getNickname() : "用户 " + message.getToId();

                        TransDetailActivity.open(
                                itemView.getContext(),
                                name + "已收款",
                                TradeManager.formatMoney(money, false),
                                "已存入对方钱包中",
                                note,
                                "转账时间：" + format
                        );

                    });

            RxView.clicks(mLlOtherTransRoot)
                    .throttleFirst(Constant.CLICK_DELAY, TimeUnit.MILLISECONDS)
                    .subscribe(o -> {
                        // Received transfer: same parsing, but the fixed texts describe the money
                        // arriving in the current user's wallet.
                        Map<String, Object> map = JsonUtils.toMap(message.getContent());
                        int money = MapUtils.getIntValue(map, "money");
                        String note = MapUtils.getString(map, "note");

                        @SuppressLint("SimpleDateFormat")
                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                        String format = df.format(new Date(message.getTime()));
                        TransDetailActivity.open(
                                itemView.getContext(),
                                "已收款",
                                TradeManager.formatMoney(money, false),
                                "已存入我的钱包中",
                                note,
                                "转账时间：" + format
                        );


                    });


            RxView.clicks(mIvMeRedBag)
                    .throttleFirst(Constant.CLICK_DELAY, TimeUnit.MILLISECONDS)
                    .subscribe(o -> {
                        // For red bags the content is the bag id. true opens the sender's detail
                        // view and false the personal one.
                        String simpleRedBagId = message.getContent();
                        requestRedBagDetail(true, message.getMid(), simpleRedBagId);
                    });

            RxView.clicks(mIvOtherRedBag)
                    .throttleFirst(Constant.CLICK_DELAY, TimeUnit.MILLISECONDS)
                    .subscribe(o -> {
                        String simpleRedBagId = message.getContent();
                        requestRedBagDetail(false, message.getMid(), simpleRedBagId);
                    });


            RxView.clicks(mTvBtnRedNoticeMark)
                    .throttleFirst(Constant.CLICK_DELAY, TimeUnit.MILLISECONDS)
                    .subscribe(o -> {

                        // Notice content is JSON, and redId is cast to String, so it must be a
                        // string there. The notice is about the user's own red bag, so it opens
                        // the sender's detail view.
                        Map<String, Object> map = JsonUtils.toMap(message.getContent());
                        String redId = (String) map.get("redId");

                        System.out.println(" redid : " + redId);
                        requestRedBagDetail(true, message.getMid(), redId);
                    });


        }

        /**
         * Notice row (view type 16) hides the time, the system text and both bubbles. It then
         * writes the sender's display name before the fixed text. mLlNoticeRoot is never hidden
         * for this type, so it keeps the visibility the layout gives it.
         */
        private void visibleNotice(MMessage message) {
            mRlRoot.setVisibility(View.VISIBLE);

            mTvSendTime.setVisibility(View.GONE);
            tvSysText.setVisibility(View.GONE);
            rlOtherContext.setVisibility(View.GONE);
            rlMeContext.setVisibility(View.GONE);


            mTvNoticeCommen.setText(message.getMextFromName() + " 领取了你的");
            mTvBtnRedNoticeMark.setText("红包");
        }

        /**
         * Opens a red bag through ClientService on a worker thread while a loading dialog shows.
         * On success it opens the detail screen with the response JSON for the sender or the
         * recipient. It then marks message msgId read in the database and, on the UI thread, marks
         * the matching list row through resetRedBagState. A false result or no response shows an
         * error toast.
         */
        private void requestRedBagDetail(boolean isFromSelf, String msgId, String redId) {
            BaseActivity context = (BaseActivity) itemView.getContext();
            context.showLoadingDialog(context);
            ThreadUtils.execute(new Runnable() {
                @Override
                public void run() {

                    // Blocking network call; it is the reason this whole body runs through
                    // ThreadUtils.execute.
                    CommandFeature commandFeature = ClientService.openSimpleRedBag(redId);
                    if (commandFeature.hasResponse()) {

                        context.dismissDialog();
                        Command response = commandFeature.getResponse();
                        if (response.getBooleanParam("result")) {
                            if (isFromSelf) {

                                RedBagDetailActivity.open(itemView.getContext(), response.toJSON());
                            } else {

                                RedBagPersonalDetailActivity.open(itemView.getContext(), response.toJSON());
                            }

                            // For a notice tap, msgId is the notice's own id while redId comes
                            // from its JSON. The database row marked read and the list row that
                            // resetRedBagState finds can therefore be different messages.
                            MMessage mMessage = MMessageService.getInstance().find(msgId);
                            if (mMessage != null) {
                                mMessage.setHasRead(1);
                                MMessageService.getInstance().save(mMessage);
                                context.runOnUiThread(() -> {

                                    resetRedBagState(redId);
                                });
                            }
                        } else {

                            context.runOnUiThread(() -> {

                                ToastUtil.showErrorToast("红包详情获取出错");
                            });
                        }
                    } else {
                        context.runOnUiThread(() -> {

                            context.dismissDialog();
                            ToastUtil.showErrorToast("红包详情获取出错");
                        });
                    }
                }
            });
        }

        /**
         * Builds the long-press menu. Recall appears only for the user's own messages less than
         * 120000 ms old. Text adds copy, images put a favorite entry first, and every type ends
         * with the two forward entries. Example: own text sent 30 s ago gives 撤回, 复制消息, 转发好友,
         * 转发给群; the same text after 3 minutes loses 撤回.
         */
        private void popUpSelectMenu(int viewType) {
            boolean isShowBack = false;
            // Reads the message again at the current adapter position instead of using the one
            // captured at bind.
            MMessage message = list.get(getAdapterPosition());
            long sendTime = message.getTime();
            // 两分钟内自己发的消息可撤回
            if (new Date().getTime() - sendTime < 120000L && message.getFromId().equals(UserInfoBean.getId())) {
                isShowBack = true;
            }

            ArrayList<String> selectList = new ArrayList<>();

            // viewType 1 is always another user's text, so for it isShowBack is false and only the
            // copy entry is added.
            if (viewType == 1 || viewType == 2) {
                //  1  2       文本
                if (isShowBack) {
                    selectList.add("撤回");
                }
                selectList.add("复制消息");
            } else if (viewType == 3 || viewType == 4) {
                //  3 4 语音
                if (isShowBack) {
                    selectList.add("撤回");
                }
            } else if (viewType == 5 || viewType == 6) {
                //  5 6 图片
                selectList.add("添加收藏");
                if (isShowBack) {
                    selectList.add("撤回");
                }
            } else if (viewType == 8 || viewType == 9) {
                //  8 9 视屏
                if (isShowBack) {
                    selectList.add("撤回");
                }
            }

            selectList.add("转发好友");
            selectList.add("转发给群");
            initPopMenu(message, selectList);
        }

        /**
         * Dispatch compares label strings, so a label renamed in popUpSelectMenu must be renamed
         * here too. Forwarding passes content together with msgType so the picker screens know
         * what kind of message they send.
         */
        private void initPopMenu(MMessage message, ArrayList<String> selectList) {

            BottomListDialog bottomListDialog = new BottomListDialog(mContext);
            bottomListDialog.setList(selectList);
            bottomListDialog.setOnClickBottomListListener(new BottomListDialog.OnClickBottomListListener() {
                @Override
                public void onClickItem(String tv, int position) {
                    if (TextUtils.equals(tv, "撤回")) {
                        // Recall uses the message captured when the menu was built, passing its id
                        // and type to the adapter's recall command.
                        pullBackMsg(message.getMid(), message.getMsgType());
                    } else if (TextUtils.equals(tv, "复制消息")) {
                        clipboard(message.getContent());
                    } else if (TextUtils.equals(tv, "转发好友")) {
                        SelectFriendActivity.open(itemView.getContext(), message.getContent(), message.getMsgType());
                    } else if (TextUtils.equals(tv, "转发给群")) {
                        SelectGroupActivity.open(itemView.getContext(), message.getContent(), message.getMsgType());
                    } else if (TextUtils.equals(tv, "添加收藏")) {

                        // ExpManager.addExp runs off the main thread. On success, an empty value
                        // on "exp_add" tells subscribers the favorites changed.
                        ThreadUtils.execute(new Runnable() {
                            @Override
                            public void run() {

                                boolean result = ExpManager.addExp(itemView.getContext(), message.getContent());
                                if (result) {

                                    LiveDataBus.get().with("exp_add").postValue("");
                                }
                            }
                        });
                    }
                }

                @Override
                public void onClickBottom() {
                    // In this listener only the bottom action closes the dialog.
                    bottomListDialog.disMiss();
                }
            });
            bottomListDialog.show();
        }

        /**
         * Copies the text as plain text with no label, even when it is empty. The success toast
         * only shows for non-empty text.
         */
        private void clipboard(String msg) {

            ClipboardManager cm = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData data = ClipData.newPlainText(null, msg);
            cm.setPrimaryClip(data);

            if (!TextUtils.isEmpty(msg)) {
                ToastUtil.showSuccessToast("文本已复制");
            }
        }


        /**
         * Plays a voice clip from the local file given by MConstant.getAudioLocalPath. A missing
         * file is downloaded first and played on success, unless the player is busy by then, in
         * which case the downloaded clip is skipped. An existing file stops whatever is playing
         * and starts at once.
         */
        private void playAudio(String audioPath) {

            Log.i("voice", " voicePath   -----  " + audioPath);

            if (!(new File(MConstant.getAudioLocalPath(audioPath)).exists())) {
                //判断本地是否有该  音频文件
                //下载音频
                Log.i("voice", " file 不存在  download   -----  open");
                // The download callback runs later; only onSuccess starts playback, and failure is
                // only logged.
                HttpHelper.getInstance(itemView.getContext()).downLoadVoiceFileAsync(audioPath, new HttpHelper.PostRequestListener() {
                    @Override
                    public void onSuccess(Command response) {

                        if (mMediaPlayer.isPlaying()) {

                            return;
                        }
                        // 播放
                        mMediaPlayer.play(new VideoInfo(MConstant.getAudioLocalPath(audioPath)));
                    }

                    @Override
                    public void onFailer(String err) {
                        Log.i("voice", " download   -----  onFailer");
                    }

                    @Override
                    public void onCompleate() {
                        Log.i("voice", " download   -----  onCompleate");
                    }
                });
            } else {
                //直接播放
                Log.i("voice", " file 存在    -----  " + MConstant.getAudioLocalPath(audioPath));

                if (mMediaPlayer.isPlaying()) {

                    mMediaPlayer.stop();
                }
                mMediaPlayer.play(new VideoInfo(MConstant.getAudioLocalPath(audioPath)));
            }
        }


        // 15
        private void visibleSendRedBag(MMessage message) {
            // Own red bag row (view type 15). The bag image switches to the opened version once
            // hasRead is 1, set either in memory by resetRedBagState or in the stored copy.
            mRlRoot.setVisibility(View.VISIBLE);

            mTvSendTime.setVisibility(View.GONE);
            tvSysText.setVisibility(View.GONE);
            mLlNoticeRoot.setVisibility(View.GONE);

            rlOtherContext.setVisibility(View.GONE);
            mTvSessionMeContent.setVisibility(View.GONE);
            mTvMeVoice.setVisibility(View.GONE);
            mImvMeVoice.setVisibility(View.GONE);
            mIvSessionMeImgContent.setVisibility(View.GONE);
            mRlMeVideoRoot.setVisibility(View.GONE);
            mLlMeTrasRoot.setVisibility(View.GONE);

            // Avatar and nickname come from the stored user on each bind, with corner radius 8.
            MUser user = MUserService.getInstance().find();
            ImageUtil.loadRoundCornerImg(MConstant.getUserHeadUrl(user.getAvatar()), mIvSessionMeAvatar, 8);
            mTvMeName.setText(user.getNickname());

            if (message.getHasRead() == 1) {
                mIvMeRedBag.setImageResource(R.drawable.bg_red_bag_already);
            } else {
                mIvMeRedBag.setImageResource(R.drawable.bg_red_bag);
            }


            // State 4 (failed) shows the error icon, 2 (sent) hides both views and 1 (sending)
            // shows the spinner. Here the icon goes INVISIBLE, keeping its space, where the text,
            // image and voice rows use GONE. Any other state leaves both views as this holder last
            // had them.
            if (message.getState() == 4) {
                // 发送失败
                mIvStateMe.setVisibility(View.VISIBLE);
                mLoadingMe.setVisibility(View.GONE);
            } else if (message.getState() == 2) {
                // 发送成功
                mIvStateMe.setVisibility(View.GONE);
                mLoadingMe.setVisibility(View.GONE);
            } else if (message.getState() == 1) {
                // 发送中
                mIvStateMe.setVisibility(View.INVISIBLE);
                mLoadingMe.setVisibility(View.VISIBLE);
            }

        }

        //14
        private void visibleOtherRedBag(MMessage message) {

            // Received red bag row (view type 14). Name and avatar come from the fields stored on
            // the message; addTop or addBottem may have replaced the name with the friend's
            // display name.
            mRlRoot.setVisibility(View.VISIBLE);

            mTvSendTime.setVisibility(View.GONE);
            tvSysText.setVisibility(View.GONE);
            mLlNoticeRoot.setVisibility(View.GONE);
            rlMeContext.setVisibility(View.GONE);
            mTvSessionOtherContent.setVisibility(View.GONE);
            mTvOtherVoice.setVisibility(View.GONE);
            mImvOtherVoice.setVisibility(View.GONE);
            mRlOtherVideoRoot.setVisibility(View.GONE);
            mLlOtherTransRoot.setVisibility(View.GONE);


            if (message.getHasRead() == 1) {
                mIvOtherRedBag.setImageResource(R.drawable.bg_red_bag_already);
            } else {
                mIvOtherRedBag.setImageResource(R.drawable.bg_red_bag);
            }

            String friendAvatar = message.getMextFromAvatar();
            String friendName = message.getMextFromName();
            mTvOtherName.setText(friendName);
            ImageUtil.loadRoundCornerImg(MConstant.getUserHeadUrl(friendAvatar), mIvSessionOtherAvatar, 8);
        }

        //13
        private void visibleSendTrans(MMessage message) {
            // Own transfer row (view type 13). The caption names the recipient only when a friend
            // entry exists for toId; otherwise the caption text is left unchanged.
            mRlRoot.setVisibility(View.VISIBLE);

            mTvSendTime.setVisibility(View.GONE);
            tvSysText.setVisibility(View.GONE);
            mLlNoticeRoot.setVisibility(View.GONE);
            rlOtherContext.setVisibility(View.GONE);
            mTvSessionMeContent.setVisibility(View.GONE);
            mTvMeVoice.setVisibility(View.GONE);
            mImvMeVoice.setVisibility(View.GONE);
            mIvSessionMeImgContent.setVisibility(View.GONE);
            mRlMeVideoRoot.setVisibility(View.GONE);
            mIvMeRedBag.setVisibility(View.GONE);

            MUser user = MUserService.getInstance().find();
            ImageUtil.loadRoundCornerImg(MConstant.getUserHeadUrl(user.getAvatar()), mIvSessionMeAvatar, 8);
            mTvMeName.setText(user.getNickname());


            MFriend f = MFriendService.getInstance().find(message.getToId());
            if (f != null) {
                mTvTransToDesc.setText("转账给" + f.getNickname());
            }

            // money is read as an int from the content JSON and shown through
            // TradeManager.formatMoney with 元 appended. The note is only shown on the detail
            // screen.
            Map<String, Object> map = JsonUtils.toMap(message.getContent());
            int money = MapUtils.getIntValue(map, "money");
            String note = MapUtils.getString(map, "note");
            mTvMeTransMoney.setText(TradeManager.formatMoney(money, false) + "元");


            if (message.getState() == 4) {
                // 发送失败
                mIvStateMe.setVisibility(View.VISIBLE);
                mLoadingMe.setVisibility(View.GONE);
            } else if (message.getState() == 2) {
                // 发送成功
                mIvStateMe.setVisibility(View.GONE);
                mLoadingMe.setVisibility(View.GONE);
            } else if (message.getState() == 1) {
                // 发送中
                mIvStateMe.setVisibility(View.INVISIBLE);
                mLoadingMe.setVisibility(View.VISIBLE);
            }
        }

        //12
        private void visibleRecvTrans(MMessage message) {
            // Received transfer row (view type 12). It uses the same money parsing and 元 suffix as
            // the own transfer row.
            mRlRoot.setVisibility(View.VISIBLE);

            mTvSendTime.setVisibility(View.GONE);
            tvSysText.setVisibility(View.GONE);
            mLlNoticeRoot.setVisibility(View.GONE);
            rlMeContext.setVisibility(View.GONE);
            mTvSessionOtherContent.setVisibility(View.GONE);
            mTvOtherVoice.setVisibility(View.GONE);
            mImvOtherVoice.setVisibility(View.GONE);
            mIvOtherRedBag.setVisibility(View.GONE);
            mRlOtherVideoRoot.setVisibility(View.GONE);

            Map<String, Object> map = JsonUtils.toMap(message.getContent());
            int money = MapUtils.getIntValue(map, "money");
            String note = MapUtils.getString(map, "note");
            mTvOtherTransMoney.setText(TradeManager.formatMoney(money, false) + "元");

            String friendAvatar = message.getMextFromAvatar();
            String friendName = message.getMextFromName();
            mTvOtherName.setText(friendName);
            ImageUtil.loadRoundCornerImg(MConstant.getUserHeadUrl(friendAvatar), mIvSessionOtherAvatar, 8);
        }

        // 8
        private void visibleMeVideo(MMessage message) {

            // Own video row (view type 8). The thumbnail comes from the content via getImgUrl with
            // corner radius 2, while the click handler opens getVideoUrl of the same content.
            mRlRoot.setVisibility(View.VISIBLE);

            mTvSendTime.setVisibility(View.GONE);
            tvSysText.setVisibility(View.GONE);
            mLlNoticeRoot.setVisibility(View.GONE);
            rlOtherContext.setVisibility(View.GONE);
            mTvSessionMeContent.setVisibility(View.GONE);
            mTvMeVoice.setVisibility(View.GONE);
            mImvMeVoice.setVisibility(View.GONE);
            mIvSessionMeImgContent.setVisibility(View.GONE);
            mIvMeRedBag.setVisibility(View.GONE);
            mLlMeTrasRoot.setVisibility(View.GONE);

            MUser user = MUserService.getInstance().find();
            ImageUtil.loadRoundCornerImg(MConstant.getUserHeadUrl(user.getAvatar()), mIvSessionMeAvatar, 8);
            mTvMeName.setText(user.getNickname());

            ImageUtil.loadRoundCornerImg(MConstant.getImgUrl(message.getContent()), mIvMeVideo, 2);

            if (message.getState() == 4) {
                // 发送失败
                mIvStateMe.setVisibility(View.VISIBLE);
                mLoadingMe.setVisibility(View.GONE);
            } else if (message.getState() == 2) {
                // 发送成功
                mIvStateMe.setVisibility(View.GONE);
                mLoadingMe.setVisibility(View.GONE);
            } else if (message.getState() == 1) {
                // 发送中
                mIvStateMe.setVisibility(View.INVISIBLE);
                mLoadingMe.setVisibility(View.VISIBLE);
            }

        }

        // 9
        private void visibleOtherVideo(MMessage message) {
            // Received video row (view type 9). The error icon for others' messages is always
            // hidden.
            mRlRoot.setVisibility(View.VISIBLE);

            mTvSendTime.setVisibility(View.GONE);
            tvSysText.setVisibility(View.GONE);
            mLlNoticeRoot.setVisibility(View.GONE);

            rlMeContext.setVisibility(View.GONE);
            mTvSessionOtherContent.setVisibility(View.GONE);
            mTvOtherVoice.setVisibility(View.GONE);
            mImvOtherVoice.setVisibility(View.GONE);
            mIvOtherRedBag.setVisibility(View.GONE);
            mLlOtherTransRoot.setVisibility(View.GONE);


            String friendAvatar = message.getMextFromAvatar();
            String friendName = message.getMextFromName();
            mTvOtherName.setText(friendName);
            ImageUtil.loadRoundCornerImg(MConstant.getUserHeadUrl(friendAvatar), mIvSessionOtherAvatar, 8);

            mIvStateOther.setVisibility(View.GONE);
            ImageUtil.loadRoundCornerImg(MConstant.getImgUrl(message.getContent()), mIvOtherVideo, 2);
        }

        // 5
        private void visibleOtherImg(MMessage message) {
            // Received image row (view type 5). It shares the GIF rule with the own image row.
            mRlRoot.setVisibility(View.VISIBLE);

            mTvSendTime.setVisibility(View.GONE);
            tvSysText.setVisibility(View.GONE);
            mLlNoticeRoot.setVisibility(View.GONE);

            rlMeContext.setVisibility(View.GONE);
            mTvSessionOtherContent.setVisibility(View.GONE);
            mTvOtherVoice.setVisibility(View.GONE);
            mImvOtherVoice.setVisibility(View.GONE);
            mRlOtherVideoRoot.setVisibility(View.GONE);
            mIvOtherRedBag.setVisibility(View.GONE);
            mLlOtherTransRoot.setVisibility(View.GONE);


            String friendAvatar = message.getMextFromAvatar();
            String friendName = message.getMextFromName();
            mTvOtherName.setText(friendName);
            ImageUtil.loadRoundCornerImg(MConstant.getUserHeadUrl(friendAvatar), mIvSessionOtherAvatar, 8);

            mIvStateOther.setVisibility(View.GONE);
            // Case-insensitive check for ".gif" anywhere in the content. Example: "x.GIF" loads
            // getImgUrl, the full image, while "x.jpg" loads getLittleImgUrl.
            if (message.getContent().toLowerCase().contains(".gif")) {
                ImageUtil.loadRoundCornerImg4ChatImage(MConstant.getImgUrl(message.getContent()), mIvSessionOtherImgContent, 10);
            } else {
                ImageUtil.loadRoundCornerImg4ChatImage(MConstant.getLittleImgUrl(message.getContent()), mIvSessionOtherImgContent, 10);
            }
        }

        // 6
        private void visibleMeImg(MMessage message) {
            // Own image row (view type 6). It uses the same GIF rule, with corner radius 10 for
            // the picture.
            mRlRoot.setVisibility(View.VISIBLE);

            mTvSendTime.setVisibility(View.GONE);
            tvSysText.setVisibility(View.GONE);
            mLlNoticeRoot.setVisibility(View.GONE);
            rlOtherContext.setVisibility(View.GONE);
            mTvSessionMeContent.setVisibility(View.GONE);
            mTvMeVoice.setVisibility(View.GONE);
            mImvMeVoice.setVisibility(View.GONE);
            mRlMeVideoRoot.setVisibility(View.GONE);
            mIvMeRedBag.setVisibility(View.GONE);
            mLlMeTrasRoot.setVisibility(View.GONE);


            MUser user = MUserService.getInstance().find();
            ImageUtil.loadRoundCornerImg(MConstant.getUserHeadUrl(user.getAvatar()), mIvSessionMeAvatar, 8);
            mTvMeName.setText(user.getNickname());

            if (message.getContent().toLowerCase().contains(".gif")) {
                ImageUtil.loadRoundCornerImg4ChatImage(MConstant.getImgUrl(message.getContent()), mIvSessionMeImgContent, 10);
            } else {
                ImageUtil.loadRoundCornerImg4ChatImage(MConstant.getLittleImgUrl(message.getContent()), mIvSessionMeImgContent, 10);
            }

            // The same three states as the other own rows, checked in a different order; while
            // sending, the error icon uses GONE.
            if (message.getState() == 2) {
                // 发送成功
                mIvStateMe.setVisibility(View.GONE);
                mLoadingMe.setVisibility(View.GONE);
            } else if (message.getState() == 4) {
                // 发送失败
                mIvStateMe.setVisibility(View.VISIBLE);
                mLoadingMe.setVisibility(View.GONE);

            } else if (message.getState() == 1) {
                // 发送中
                mIvStateMe.setVisibility(View.GONE);
                mLoadingMe.setVisibility(View.VISIBLE);
            }
        }

        // 0，7
        public void visibleSys(MMessage message) {

            // View type 0 row. Hides both bubbles, the system text and the notice, so only
            // mTvSendTime with the tip or recall text remains. mTvSendTime is never hidden for
            // this type, so its layout visibility holds.
            mRlRoot.setVisibility(View.VISIBLE);

            rlMeContext.setVisibility(View.GONE);
            rlOtherContext.setVisibility(View.GONE);
            tvSysText.setVisibility(View.GONE);
            mLlNoticeRoot.setVisibility(View.GONE);
            mTvSendTime.setText(message.getContent());

            System.out.println("pull back 2---  显示sys 样式 :" + message.getContent());
        }


        // 1，11
        public void visibleOtherTxtMsg(MMessage message) {
            // Received text row (view types 1 and 11), with the error icon always hidden.
            mRlRoot.setVisibility(View.VISIBLE);

            mTvSendTime.setVisibility(View.GONE);
            tvSysText.setVisibility(View.GONE);
            mLlNoticeRoot.setVisibility(View.GONE);

            rlMeContext.setVisibility(View.GONE);
            mIvSessionOtherImgContent.setVisibility(View.GONE);
            mTvOtherVoice.setVisibility(View.GONE);
            mImvOtherVoice.setVisibility(View.GONE);
            mRlOtherVideoRoot.setVisibility(View.GONE);
            mIvOtherRedBag.setVisibility(View.GONE);
            mLlOtherTransRoot.setVisibility(View.GONE);

            mIvStateOther.setVisibility(View.GONE);
            String content = message.getContent();
            // Raw content goes through MoeInputUtil.getShowText before display, while the copy
            // menu entry copies the raw content.
            content = MoeInputUtil.getShowText(content);
            mTvSessionOtherContent.setText(content);

            String friendAvatar = message.getMextFromAvatar();
            String friendName = message.getMextFromName();
            mTvOtherName.setText(friendName);
            ImageUtil.loadRoundCornerImg(MConstant.getUserHeadUrl(friendAvatar), mIvSessionOtherAvatar, 8);
        }


        // 2
        public void visibleMeTxtMsg(MMessage message) {
            // Own text row (view type 2). The picture view is hidden after the text is set, in the
            // same bind.
            mRlRoot.setVisibility(View.VISIBLE);

            mTvSendTime.setVisibility(View.GONE);
            tvSysText.setVisibility(View.GONE);
            mLlNoticeRoot.setVisibility(View.GONE);
            rlOtherContext.setVisibility(View.GONE);
            mTvMeVoice.setVisibility(View.GONE);
            mImvMeVoice.setVisibility(View.GONE);
            mRlMeVideoRoot.setVisibility(View.GONE);
            mIvMeRedBag.setVisibility(View.GONE);
            mLlMeTrasRoot.setVisibility(View.GONE);


            String content = message.getContent();
            content = MoeInputUtil.getShowText(content);
            mTvSessionMeContent.setText(content);
            mIvSessionMeImgContent.setVisibility(View.GONE);


            MUser user = MUserService.getInstance().find();
            // The avatar loads only when a stored user exists, and it uses ImageUtil.load instead
            // of the rounded loader used by the other own rows.
            if (user != null) {
                ImageUtil.load(itemView.getContext(), MConstant.getUserHeadUrl(user.getAvatar()), mIvSessionMeAvatar);
            }


            if (message.getState() == 2) {
                // 发送成功
                mIvStateMe.setVisibility(View.GONE);
                mLoadingMe.setVisibility(View.GONE);
            } else if (message.getState() == 4) {
                // 发送失败
                mIvStateMe.setVisibility(View.VISIBLE);
                mLoadingMe.setVisibility(View.GONE);
            } else if (message.getState() == 1) {
                // 发送中
                mIvStateMe.setVisibility(View.GONE);
                mLoadingMe.setVisibility(View.VISIBLE);
            }
        }

        // 3
        private void visibleMeVoice(MMessage message) {
            // Own voice row (view type 3). The avatar, bubble and wave image are made visible
            // explicitly before the size is set.
            mRlRoot.setVisibility(View.VISIBLE);

            mTvSendTime.setVisibility(View.GONE);
            tvSysText.setVisibility(View.GONE);
            mLlNoticeRoot.setVisibility(View.GONE);
            rlOtherContext.setVisibility(View.GONE);
            mTvSessionMeContent.setVisibility(View.GONE);
            mIvSessionMeImgContent.setVisibility(View.GONE);
            mRlMeVideoRoot.setVisibility(View.GONE);
            mIvMeRedBag.setVisibility(View.GONE);
            mLlMeTrasRoot.setVisibility(View.GONE);

            mIvSessionMeAvatar.setVisibility(View.VISIBLE);
            // Reads the stored user and uses it for both avatar and nickname on this bind.
            MUser user = MUserService.getInstance().find();
            ImageUtil.load(itemView.getContext(), MConstant.getUserHeadUrl(user.getAvatar()), mIvSessionMeAvatar);
            mTvMeName.setText(user.getNickname());

            mTvMeVoice.setVisibility(View.VISIBLE);
            mImvMeVoice.setVisibility(View.VISIBLE);

            if (message.getState() == 2) {
                // 发送成功
                mIvStateMe.setVisibility(View.GONE);
                mLoadingMe.setVisibility(View.GONE);
            } else if (message.getState() == 4) {
                // 发送失败
                mIvStateMe.setVisibility(View.VISIBLE);
                mLoadingMe.setVisibility(View.GONE);

            } else if (message.getState() == 1) {
                // 发送中
                mIvStateMe.setVisibility(View.GONE);
                mLoadingMe.setVisibility(View.VISIBLE);
            }

            int duration = AudioDialogPlugin.getDuration(MConstant.getAudioLocalPath(message.getContent()));
            // width is the bubble width: duration * 2 + 20, capped at 80, so it reaches the cap at
            // 30. The label is capped separately at 60. Example: 10 gives width 40 and 10''; 45
            // gives width 80 and 45''; 75 gives width 80 and 60''.
            if (duration > 0) {
                int width = (duration * 2) + 20;
                if (width > 80) {
                    width = 80;
                }
                if (duration > 60) {
                    duration = 60;
                }
                Log.i("voice-duration", "自己音频   加长后  - >    duration   " + duration);
                // The width is in dp and converted to pixels; the existing layout params object is
                // changed and set back.
                ViewGroup.LayoutParams params = mTvMeVoice.getLayoutParams();
                params.width = UIKits.dip2Px(itemView.getContext(), width);
                mTvMeVoice.setLayoutParams(params);

                mTvMeVoice.setText(duration + "''");
                mTvMeVoice.setPadding(UIKits.dip2Px(itemView.getContext(), 5), UIKits.dip2Px(itemView.getContext(), 5), UIKits.dip2Px(itemView.getContext(), 5), UIKits.dip2Px(itemView.getContext(), 5));

            } else {
                // Zero or negative duration shows 1'' with wider side padding and leaves the
                // bubble width as this holder last had it.
                Log.i("voice-duration", "  自己音频 无长度  - >    duration   " + duration);
                mTvMeVoice.setText("1''");
                mTvMeVoice.setPadding(UIKits.dip2Px(itemView.getContext(), 10), UIKits.dip2Px(itemView.getContext(), 5), UIKits.dip2Px(itemView.getContext(), 10), UIKits.dip2Px(itemView.getContext(), 5));
            }
        }


        // 4
        private void visibleOtherVoice(MMessage message) {

            // Received voice row (view type 4). It makes the avatar, voice bubble and wave image
            // visible explicitly.
            mRlRoot.setVisibility(View.VISIBLE);

            mTvSendTime.setVisibility(View.GONE);
            tvSysText.setVisibility(View.GONE);
            mLlNoticeRoot.setVisibility(View.GONE);
            rlMeContext.setVisibility(View.GONE);
            mTvSessionOtherContent.setVisibility(View.GONE);
            mIvSessionOtherImgContent.setVisibility(View.GONE);
            mRlOtherVideoRoot.setVisibility(View.GONE);
            mIvOtherRedBag.setVisibility(View.GONE);
            mLlOtherTransRoot.setVisibility(View.GONE);

            mIvSessionOtherAvatar.setVisibility(View.VISIBLE);
            mTvOtherVoice.setVisibility(View.VISIBLE);
            mImvOtherVoice.setVisibility(View.VISIBLE);

            String friendAvatar = message.getMextFromAvatar();
            String friendName = message.getMextFromName();
            mTvOtherName.setText(friendName);
            ImageUtil.loadRoundCornerImg(MConstant.getUserHeadUrl(friendAvatar), mIvSessionOtherAvatar, 8);


            // Same sizing rules as the own voice row. Example: 25 gives width 70 dp and 25''; 35
            // gives 80 dp and 35''.
            int duration = AudioDialogPlugin.getDuration(MConstant.getAudioLocalPath(message.getContent()));
            if (duration > 0) {

                int width = (duration * 2) + 20;
                if (width > 80) {
                    width = 80;
                }
                if (duration > 60) {
                    duration = 60;
                }
                Log.i("voice-duration", "别人 音频 加长后  - >    duration   " + width);
                ViewGroup.LayoutParams params = mTvOtherVoice.getLayoutParams();
                params.width = UIKits.dip2Px(itemView.getContext(), width);
                mTvOtherVoice.setLayoutParams(params);

                mTvOtherVoice.setText(duration + "''");
                mTvOtherVoice.setPadding(UIKits.dip2Px(itemView.getContext(), 5), UIKits.dip2Px(itemView.getContext(), 5), UIKits.dip2Px(itemView.getContext(), 5), UIKits.dip2Px(itemView.getContext(), 5));

            } else {
                // As in the own row, a non-positive duration falls back to the 1'' label and wider
                // side padding.
                Log.i("voice-duration", "别人 音频  长度为 0 时    duration   " + duration);
                mTvOtherVoice.setText("1''");
                mTvOtherVoice.setPadding(UIKits.dip2Px(itemView.getContext(), 10), UIKits.dip2Px(itemView.getContext(), 5), UIKits.dip2Px(itemView.getContext(), 10), UIKits.dip2Px(itemView.getContext(), 5));
            }
        }

        /**
         * Gives the holder's lambdas a named way to reach the outer adapter and its mContext.
         */
        private ChatListAdapter getAdapter() {
            return ChatListAdapter.this;
        }
    }

}
