/*
 * Lets the user pick a friend to forward a message to. open() passes the message text and type as
 * extras, which onCreate reads. onStart reloads the full friend list each time the page comes to
 * the front. The search field filters the list by name, or restores the full list when it is
 * cleared. Tapping a row opens a ConfirmAvatarDialog; confirming calls sendMessage, which sends
 * the content to that friend's personal room and closes the page with a success toast.
 */
package com.moe.www.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bean.AtUtils;
import com.db.model.MFriend;
import com.db.model.MUser;
import com.db.service.MFriendService;
import com.db.service.MUserService;
import com.jakewharton.rxbinding3.view.RxView;
import com.moe.core.utils.Constant;
import com.moe.core.utils.ImageUtil;
import com.moe.core.utils.ToastUtil;
import com.moe.core.utils.dialog.ConfirmAvatarDialog;
import com.moe.network.MConstant;
import com.moe.widget.listener.OnMultiClickListener;
import com.moe.www.R;
import com.moe.www.dao.MoeRoomDao;
import com.evsarix.MessageSendProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SelectFriendActivity extends BaseActivity implements TextWatcher {

    private RecyclerView mRvFriendList;
    private SelectFriendAdapter friendAdapter;
    private MUser meUser;
    /**
     * Message text from the "content" extra; sendMessage may replace it with the AtUtils form
     * before sending.
     */
    private String content;
    /**
     * Message type from the "type" extra, defaulting to 0 when absent; a value of 1 makes
     * sendMessage pass the content through AtUtils.atContent.
     */
    private int msgType;

    public static void open(Context context, String content, int msgType) {
        Intent intent = new Intent(context, SelectFriendActivity.class);
        // These extra keys must match the getStringExtra and getIntExtra calls in onCreate.
        intent.putExtra("content", content);
        intent.putExtra("type", msgType);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_select_friend;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleText("选择好友");
        initTitleWithNoMoreBtn();
        Intent intent = getIntent();
        //读取Intent中的内容
        content = intent.getStringExtra("content");
        msgType = intent.getIntExtra("type", 0);
        mRvFriendList = findViewById(R.id.rv_all_friends_select);
        // Rows are inflated with a null parent and so carry no layout params of their own;
        // RecyclerView then uses this default, which gives each row the full width and a height
        // that fits its content.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this) {
            //子项默认宽度撑满、高度自适应
            @Override
            public RecyclerView.LayoutParams generateDefaultLayoutParams() {
                return new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
            }
        };

        mRvFriendList.setLayoutManager(layoutManager);
        EditText mEditSearch = findViewById(R.id.edit_search_4_trans_msg);
        mEditSearch.addTextChangedListener(this);
        friendAdapter = new SelectFriendAdapter(this);
        mRvFriendList.setAdapter(friendAdapter);
        meUser = MUserService.getInstance().find();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so returning to the page re-queries all friends and redraws the
        // list.
        List<MFriend> friendList = MFriendService.getInstance().findAll();
        friendAdapter.setList(friendList);
        friendAdapter.notifyDataSetChanged();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // An empty string restores findAll; any other text, spaces included, goes to
        // findListByName as typed. For example, typing "a" filters the list, and deleting it
        // returns the full list.
        if (s.toString().length() == 0) {
            List<MFriend> friendList = MFriendService.getInstance().findAll();
            friendAdapter.setList(friendList);
        } else {
            List<MFriend> friendList = MFriendService.getInstance().findListByName(s.toString());
            friendAdapter.setList(friendList);
        }
        // Both branches replace the whole list, so a full data-set refresh is used and no
        // item-level change is reported.
        friendAdapter.notifyDataSetChanged();

    }

    /**
     * Holds the current friend list, which setList replaces wholesale; rows bind themselves from
     * that list through their holders.
     */
    class SelectFriendAdapter extends RecyclerView.Adapter {

        private ArrayList<MFriend> list;
        private Context mContext;


        public SelectFriendAdapter(Context context) {
            mContext = context;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflating with a null parent is why the layout manager's default params decide the
            // row size.
            return new FriendItemHolder(LayoutInflater.from(mContext).inflate(R.layout.item_friend, null));
        }

        /**
         * The position argument is unused; the holder finds its item through getAdapterPosition in
         * setData.
         */
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ((FriendItemHolder) holder).setData();
        }

        @Override
        public int getItemCount() {
            // Before the first setList the list is null, which shows zero rows instead of failing.
            return list == null ? 0 : list.size();
        }

        class FriendItemHolder extends RecyclerView.ViewHolder {
            private ImageView mIvHeadImg;
            private TextView mTvName;
            private View mRoot;

            public FriendItemHolder(@NonNull View itemView) {
                super(itemView);
                mIvHeadImg = itemView.findViewById(R.id.iv_friend_img);
                mTvName = itemView.findViewById(R.id.tv_friend_name);
                mRoot = itemView.findViewById(R.id.rl_friend_item_root);
            }

            public void setData() {
                // The friend is captured here, so the click handler below always acts on the row
                // that was bound.
                MFriend friend = list.get(getAdapterPosition());
                mTvName.setText(MConstant.getShowName(friend));
                //显示头像
                ImageUtil.loadRoundCornerImg(MConstant.getUserHeadUrl(friend.getAvatar()), mIvHeadImg, 15);
                // Throttling stops a quick double tap from opening two confirm dialogs.
                RxView.clicks(mRoot).throttleFirst(Constant.CLICK_DELAY, TimeUnit.MILLISECONDS)
                        .subscribe(object -> {
                            //弹dialog询问是否发送
                            ConfirmAvatarDialog dialog = new ConfirmAvatarDialog(SelectFriendActivity.this, "发送给：",
                                    MConstant.getUserHeadUrl(friend.getAvatar()), friend.getNickname());
                            dialog.setOnOkListener(new OnMultiClickListener() {
                                @Override
                                public void onMultiClick(View view) {
                                    // The dialog is closed before sending; sendMessage then
                                    // finishes the page.
                                    dialog.disMiss();
                                    sendMessage(friend);
                                }
                            });
                            dialog.show();
                        });
            }
        }

        public void setList(List<MFriend> list) {
            // The cast requires each list passed in to be an ArrayList at runtime; any other List
            // type throws ClassCastException.
            this.list = (ArrayList<MFriend>) list;
        }
    }

    final void sendMessage(MFriend friend) {
        // Type 1 content is rewritten through AtUtils.atContent before sending; every other type
        // is sent unchanged.
        if (msgType == 1) {
            content = AtUtils.atContent(content);
        }
        // The target is the friend's fid in a personal room, with the original message type passed
        // along unchanged.
        MessageSendProvider.sendMessage(friend.getFid(), MoeRoomDao.ROOM_TYPE_PERSONAL, content, msgType);
        ToastUtil.showSuccessAndFinishPage(this, " 转发成功");

    }
}
