package com.moe.www.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.db.model.MMessage;
import com.db.model.MRoom;
import com.db.parser.ModelParser;
import com.db.service.MMessageService;
import com.db.service.MRoomService;
import com.evsarix.MessageSendProvider;
import com.moe.livedatabus.ELiveDataBusKey;
import com.moe.livedatabus.LiveDataBus;
import com.moe.media.audio.AudioDialogPlugin;
import com.moe.network.utils.Command;
import com.moe.www.R;
import com.moe.www.dao.MoeRoomDao;
import com.moe.www.fragment.BaseFragment;
import com.moe.www.fragment.EmotiomExpFragment;
import com.moe.www.fragment.InputExtFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.Collections;
import java.util.List;

/**
 * What the one-to-one and the group chat share: the room on screen (MoeRoomDao), its stored
 * messages newest first in the adapter, the input bar with its sticker and "+" panels, and the
 * messages the handlers and the sender post while it is open.
 */
public abstract class BaseChatActivity extends BaseActivity {
    protected String roomId;
    private RecyclerView mRvChat;
    private EditText mEditInput;
    private View mExpPanel;
    private View mExtPanel;

    /** MoeRoomDao.ROOM_TYPE_PERSONAL or ROOM_TYPE_GROUP. */
    protected abstract int roomType();

    /** The room's adapter, or null when the room cannot be shown. */
    protected abstract RecyclerView.Adapter createAdapter();

    /** The adapter's rows, newest first. */
    protected abstract List<MMessage> rows();

    /** Older messages, newest first (the adapter's addTop). */
    protected abstract void addTop(List<MMessage> messages);

    protected abstract void addBottem(MMessage message);

    /** The sent message's row becomes sent (state 2) or failed (4). */
    protected abstract void resetState(String mid, int state);

    protected abstract void pullBackMsg(String mid);

    @Override
    protected int getLayoutId() {
        return R.layout.activity_chat;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        roomId = getIntent().getStringExtra(roomType() == MoeRoomDao.ROOM_TYPE_GROUP ? "gid" : "uid");
        enterRoom();
        RecyclerView.Adapter adapter = createAdapter();
        if (adapter == null) {
            finish();
            return;
        }
        mRvChat = findViewById(R.id.rv_chat_list);
        // Newest at the bottom; the rows are inflated without a parent, so they get the full width here.
        mRvChat.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, true) {
            @Override
            public RecyclerView.LayoutParams generateDefaultLayoutParams() {
                return new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
            }
        });
        mRvChat.setAdapter(adapter);
        mEditInput = findViewById(R.id.edit_chat_input);
        mExpPanel = findViewById(R.id.fl_chat_exp_panel);
        mExtPanel = findViewById(R.id.fl_chat_ext_panel);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fl_chat_exp_panel, BaseFragment.newInstance(EmotiomExpFragment.class))
                    .add(R.id.fl_chat_ext_panel, BaseFragment.newInstance(InputExtFragment.class))
                    .commit();
        }
        findViewById(R.id.tv_chat_exp).setOnClickListener(v -> showPanel(mExpPanel));
        findViewById(R.id.tv_chat_ext).setOnClickListener(v -> showPanel(mExtPanel));
        findViewById(R.id.tv_chat_send).setOnClickListener(v -> {
            MessageSendProvider.sendMessage(roomId, roomType(), mEditInput.getText().toString(), 1);
            mEditInput.setText("");
        });
        // A tap on a row closes the panels; "@他" in a group puts the name in the input.
        LiveDataBus.get().with(ELiveDataBusKey.CLIPBOARD.name(), String.class).observe(this, s -> showPanel(null));
        LiveDataBus.get().with(ELiveDataBusKey.ADD_METION.name(), Command.class)
                .observe(this, c -> mEditInput.append("@" + c.getStringParam("name") + " "));
        EventBus.getDefault().register(this);
    }

    /** The room is on screen again: the stored messages are shown anew (another screen may have changed them). */
    @Override
    protected void onResume() {
        super.onResume();
        enterRoom();
        List<MMessage> stored = MMessageService.getInstance().findListByIndexKey(roomId);
        Collections.reverse(stored);
        rows().clear();
        addTop(stored);
    }

    /** Leaving stops a voice clip; the voice rows are redrawn ("stop_ani"). */
    @Override
    protected void onPause() {
        super.onPause();
        if (AudioDialogPlugin.mMediaPlayer.isPlaying()) {
            AudioDialogPlugin.mMediaPlayer.stop();
            for (int i = 0; i < rows().size(); i++) {
                if (rows().get(i).getMsgType() == 3) {
                    LiveDataBus.get().with("stop_ani").setValue(new Command().setParam("imgview", i));
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        if (roomId != null && roomId.equals(MoeRoomDao.getCurrentRoomID())) {
            MoeRoomDao.clearCurrentRoom();
        }
        super.onDestroy();
    }

    /** Messages of the open room: new ones, a sent one's new state, or a recall (msgType 7). */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessages(List<MMessage> messages) {
        for (MMessage message : messages) {
            if (!roomId.equals(ModelParser.roomId(message))) {
                continue;
            }
            if (message.getMsgType() == 7) {
                pullBackMsg(message.getContent());
            } else if (rows().contains(message)) {
                resetState(message.getMid(), message.getState());
            } else {
                addBottem(message);
                mRvChat.scrollToPosition(0);
            }
        }
    }

    /** This room is the current one (messages come here) and has nothing unread. */
    private void enterRoom() {
        MoeRoomDao.setCurrentRoomID(roomId);
        MoeRoomDao.setCurrentRoomType(roomType());
        MRoom room = MRoomService.getInstance().find(roomId);
        if (room != null && (room.getUnread() > 0 || room.getIsAt())) {
            room.setUnread(0);
            room.setIsAt(false);
            MRoomService.getInstance().save(room, true);
        }
    }

    /** Opens the panel (or closes it when open) and closes the other; null closes both. */
    private void showPanel(View panel) {
        boolean open = panel != null && panel.getVisibility() != View.VISIBLE;
        mExpPanel.setVisibility(open && panel == mExpPanel ? View.VISIBLE : View.GONE);
        mExtPanel.setVisibility(open && panel == mExtPanel ? View.VISIBLE : View.GONE);
    }
}
