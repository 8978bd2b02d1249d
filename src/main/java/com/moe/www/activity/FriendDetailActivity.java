/*
 * Shows a user's profile with the actions that fit their relation to the current user. show()
 * works that relation out from the stored friend and new-friend tables each time it runs. All five
 * buttons get their listeners once in onCreate, and show() only toggles their visibility, so
 * accepting a request, fetching a profile or returning from the remark screen needs nothing more
 * than another show(). Server calls go through request(), which handles the loading dialog, the
 * worker thread and the error toasts.
 */
package com.moe.www.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.db.model.MFriend;
import com.db.parser.ModelParser;
import com.db.service.MFriendService;
import com.db.service.MNewFriendService;
import com.moe.core.utils.Constant;
import com.moe.core.utils.ImageUtil;
import com.moe.core.utils.ThreadUtils;
import com.moe.core.utils.ToastUtil;
import com.moe.core.utils.dialog.ConfirmDialog;
import com.moe.network.ClientService;
import com.moe.network.MConstant;
import com.moe.network.client.feature.CommandFeature;
import com.moe.network.utils.Command;
import com.moe.widget.listener.OnMultiClickListener;
import com.moe.www.R;
import com.moe.www.fragment.home.FriendListFragment;

import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * A user's detail (extra "uid", or "friend" with the MFriend). A stored friend gets 发消息, 设置备注
 * and 删除好友; a user whose request is pending 通过验证; anyone else 添加好友.
 */
public class FriendDetailActivity extends BaseActivity {
    private String uid;
    /** The user as passed or fetched, for someone who is not a stored friend. */
    private MFriend user;

    public static void open(Context context, String uid) {
        context.startActivity(new Intent(context, FriendDetailActivity.class).putExtra("uid", uid));
    }

    public static void open(Context context, MFriend friend) {
        context.startActivity(new Intent(context, FriendDetailActivity.class)
                .putExtra("uid", friend.getFid()).putExtra("friend", friend));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_friend_detail;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initTitleWithNoMoreBtn();
        setTitleText("详细资料");
        uid = getIntent().getStringExtra("uid");
        // Null when the screen was opened by uid only.
        user = (MFriend) getIntent().getSerializableExtra("friend");

        findViewById(R.id.btn_send_msg).setOnClickListener(v -> ChatActivity.open(this, uid));
        findViewById(R.id.btn_set_remark).setOnClickListener(v -> EditFriendRemarkNameActivity.open(this, uid));
        findViewById(R.id.btn_delete_friend).setOnClickListener(v -> {
            ConfirmDialog dialog = new ConfirmDialog(this, "确定删除好友？");
            dialog.setOnOkListener(new OnMultiClickListener() {
                @Override
                public void onMultiClick(View view) {
                    dialog.disMiss();
                    // Deleting also removes any stored request from this user, so they do not come
                    // back as 待验证 on 新的朋友.
                    request(() -> ClientService.friendDelete(uid), reply -> {
                        MFriendService.getInstance().delete(uid, true);
                        MNewFriendService.getInstance().delete(uid, true);
                        // done runs on the worker thread. This call finishes the page once the
                        // friend is gone.
                        ToastUtil.showSuccessAndFinishPage(FriendDetailActivity.this, "已删除");
                    });
                }
            });
            dialog.show();
        });
        findViewById(R.id.btn_add_friend).setOnClickListener(v ->
                request(() -> ClientService.addFriend(uid), reply -> ToastUtil.showSuccessToast("好友申请已发送")));
        findViewById(R.id.btn_accept_friend).setOnClickListener(v ->
                request(() -> ClientService.allowAddFriend(uid), reply -> {
                    // The reply carries the new friend as a map under "friend". It is parsed the
                    // same way the friend list parses its entries, then stored.
                    MFriend friend = FriendListFragment.parse(reply.getParam("friend", Map.class));
                    MFriendService.getInstance().save(friend, true);
                    ToastUtil.showSuccessToast("已通过验证");
                    // done runs on the worker thread, so show() is posted. With the friend now
                    // stored, show() switches to the friend buttons.
                    runOnUiThread(this::show);
                }));

        // The first pass uses only what is known now. When nothing is known yet, the name and
        // avatar stay blank until the fetch below fills them.
        show();
        // A profile is fetched only when there is neither a passed MFriend nor a stored friend to
        // display.
        if (user == null && MFriendService.getInstance().find(uid) == null) {
            ThreadUtils.execute(() -> {
                CommandFeature feature = ClientService.getUserProfile(uid);
                if (feature.hasResponse() && feature.getResponse().getBooleanParam("result")) {
                    // Set on the worker thread. The show() posted right after it reads the new
                    // value.
                    user = ModelParser.parse(feature.getResponse());
                    runOnUiThread(this::show);
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful return with the remark request key re-reads the stored friend, so the
        // edited display name appears.
        if (requestCode == Constant.RequestKey.R_KEY_EDIT_FRIEND_REMARK_NAME && resultCode == RESULT_OK) {
            show();
        }
    }

    private void show() {
        MFriend friend = MFriendService.getInstance().find(uid);
        // A stored friend wins over the passed user, so locally saved changes show even when an
        // older MFriend extra was passed.
        MFriend shown = friend != null ? friend : user;
        if (shown != null) {
            ((TextView) findViewById(R.id.tv_friend_show_name)).setText(MConstant.getShowName(shown));
            ((TextView) findViewById(R.id.tv_friend_nickname)).setText("昵称: " + shown.getNickname());
            ImageUtil.loadRoundCornerImg(MConstant.getUserHeadUrl(shown.getAvatar()),
                    (ImageView) findViewById(R.id.iv_friend_avatar), 8);
        }
        ((TextView) findViewById(R.id.tv_friend_uid)).setText("账号: " + uid);
        // Pending only applies to a non-friend with a stored request. As a result exactly one
        // group is visible: the three friend buttons, 通过验证, or 添加好友.
        boolean pending = friend == null && MNewFriendService.getInstance().find(uid) != null;
        int asFriend = friend != null ? View.VISIBLE : View.GONE;
        findViewById(R.id.btn_send_msg).setVisibility(asFriend);
        findViewById(R.id.btn_set_remark).setVisibility(asFriend);
        findViewById(R.id.btn_delete_friend).setVisibility(asFriend);
        findViewById(R.id.btn_accept_friend).setVisibility(pending ? View.VISIBLE : View.GONE);
        findViewById(R.id.btn_add_friend).setVisibility(friend == null && !pending ? View.VISIBLE : View.GONE);
    }

    /** Sends the request off the main thread; done runs there on success, else the reason toasts. */
    private void request(Supplier<CommandFeature> call, Consumer<Command> done) {
        // The dialog opens before the worker starts and is dismissed before the outcome is
        // handled. Every outcome (timeout, failure message or success) ends it.
        showLoadingDialog(this);
        ThreadUtils.execute(() -> {
            CommandFeature feature = call.get();
            dismissDialog();
            if (!feature.hasResponse()) {
                ToastUtil.showErrorToast("请求超时");
            } else if (feature.getResponse().getBooleanParam("result")) {
                // done runs on the worker thread, so any UI work inside it must be posted, as the
                // accept handler does.
                done.accept(feature.getResponse());
            } else {
                ToastUtil.showErrorToast(feature.getResponse().getStringParam("msg"));
            }
        });
    }
}
