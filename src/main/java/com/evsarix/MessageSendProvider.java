/*
 * Sends outgoing chat messages through one background thread that works a shared queue from its
 * head, one message at a time. sendMessage builds a message in state 1 and saves it. It then
 * pushes the message to the open chat screen through a sticky EventBus post, queues it, and
 * updates the conversation row on an executor thread. The worker drops a queued message when the
 * store already shows it in state 2, when any reply arrives, or once its attempt counter passes
 * the limit; in that last case the stored copy is set to state 4. start must run to reload pending
 * messages and launch the worker.
 */
package com.evsarix;

import android.text.TextUtils;
import android.util.Log;

import com.bean.IDGenerate;
import com.db.model.MFriend;
import com.db.model.MGroup;
import com.db.model.MMessage;
import com.db.model.MRoom;
import com.db.model.MUser;
import com.db.service.MFriendService;
import com.db.service.MGroupService;
import com.db.service.MMessageService;
import com.db.service.MRoomService;
import com.db.service.MUserService;
import com.moe.core.utils.ThreadUtils;
import com.moe.network.ClientService;
import com.moe.network.MConstant;
import com.moe.network.bean.UserInfoBean;
import com.moe.network.client.feature.CommandFeature;
import com.moe.network.utils.ListUtils;
import com.moe.network.v1.ImClient;
import com.moe.www.dao.MoeRoomDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class MessageSendProvider {
	public static final int RetryTimes = 3;

	/**
	 * Callers add to this synchronized list from any thread, but only the worker reads and removes
	 * index 0, so get(0) and remove(0) in one pass see the same head.
	 */
	private static volatile List<MMessage> sendQueue = Collections.synchronizedList(new ArrayList<MMessage>());

	private static Thread sendThread = new Thread(new Runnable() {
		// retry counts send attempts for the current head and goes back to zero with each removal.
		// Example: after 31 sends with no reply, retry is 31, and 31 > 30 marks the message
		// failed.
		int max = 30;
		int retry = 0;

		@Override
		public void run() {
			// The loop never exits. An exception from one pass is printed and the next pass starts
			// at once.
			while (true) {
				try {
					process();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		private void process() {
			// An empty queue is polled every 200 ms rather than waited on.
			if (sendQueue.size() == 0) {
				ThreadUtils.sleep(200L);
				return;
			}
			System.out.println("开始处理消息...");

			MMessage msg = sendQueue.get(0);
			String id = msg.getMid();

			MMessage dbMsg = MMessageService.getInstance().find(id);
			if (dbMsg != null && dbMsg.getState() == 2) {//如果消息库的id已存在说明已经发送成功了 跳过
				reset();
				return;
			}

			if (retry > max) {//已经超过 跳过
				reset();
				onFaile(id);
				return;
			}

			retry++;
			// Type 1, a personal message, goes with the "msg" command and any other type with
			// "gmsg"; the message's own id is sent along.
			CommandFeature feature = ClientService.sendMsgV2(msg.getType() == 1 ? "msg" : "gmsg", msg.getContent(), id, msg.getToId(), msg.getMsgType());
			// Any reply removes the head, whatever it contains. With no reply the head stays, and
			// the next pass sends it again without pausing.
			if (feature.hasResponse()) {
				reset();
			}
		}

		private void reset() {
			sendQueue.remove(0);
			retry = 0;
		}

		// The message is reloaded by id so that a copy which reached state 2 in the meantime is
		// left alone. The failure is posted to the screen only when its room is the open one.
		private void onFaile(String id) {
			MMessage msg = MMessageService.getInstance().find(id);
			if (msg != null && msg.getState() != 2) {
				Log.i("SEND_MSG", "消息发送彻底失败，设置失败状态 sendMessage; " + msg);
				msg.setState(4);
				MMessageService.getInstance().save(msg);

				if (TextUtils.equals(MoeRoomDao.getCurrentRoomID(), msg.getToId())) {
					Log.i("SEND_MSG", "消息发送彻底失败，通知界面 sendMessage; " + msg);
					EventBus.getDefault().postSticky(ListUtils.toList(msg));
				}
			}
		}
	});

	public static void addSendQueue(MMessage message) {
		ImClient.log("mclient", "增加一个消息到队列");

		sendQueue.add(message);
	}

	/**
	 * Stored pending messages are queued before the worker starts, so they are sent ahead of new
	 * ones. A second call makes Thread.start throw IllegalThreadStateException, which is caught
	 * and printed.
	 */
	public static void start() {
		for (MMessage message : MMessageService.getInstance().loadSendingList()) {
			addSendQueue(message);
			System.out.println("加载发送中消息: " + message);
		}
		try {
			sendThread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void sendMessage(String roomID, int roomType, String content, int messageType) {
		if (TextUtils.isEmpty(content)) return;

		Log.i("SEND_MSG", "sendMessage; roomID: " + roomID + ", roomType: " + roomType + ", content: " + content + ", messageType: " + messageType);

		MUser user = MUserService.getInstance().find();

		boolean personal;
		// A personal room type gives message type 1; every other room type gives 2.
		if (roomType == MoeRoomDao.ROOM_TYPE_PERSONAL) {
			personal = true;
		} else {
			personal = false;
		}

		String mid = IDGenerate.create();
		final MMessage message = new MMessage();
		message.setState(1);
		message.setFromId(UserInfoBean.getId());
		message.setMid(mid);
		message.setToId(roomID);
		message.setIndexKey(roomID);
		message.setContent(content);
		message.setType(personal ? 1 : 2);
		message.setMsgType(messageType);
		message.setTime(System.currentTimeMillis());
		message.setMextFromAvatar(user.getAvatar());
		message.setMextFromName(user.getNickname());

		Log.i("SEND_MSG", "开始入库  sendMessage; roomID: " + roomID + ", roomType: " + roomType + ", content: " + content + ", messageType: " + messageType);

		// The message is saved before it is queued so that onFaile can later reload it by id and
		// mark it failed.
		MMessageService.getInstance().save(message);

		Log.i("SEND_MSG", "开始通知界面刷新  sendMessage; roomID: " + roomID + ", roomType: " + roomType + ", content: " + content + ", messageType: " + messageType);
		if (MoeRoomDao.getCurrentRoomID().equals(roomID)) {
			EventBus.getDefault().postSticky(ListUtils.toList(message));
		}

		addSendQueue(message);

		// The conversation row is built off the caller's thread. It returns without saving when
		// the friend or group is not found, and a missing room is created with the given id and
		// type.
		ThreadUtils.execute(() -> {
			Log.i("SEND_MSG", "异步构建Room sendMessage; roomID: " + roomID + ", roomType: " + roomType + ", content: " + content + ", messageType: " + messageType);

			MRoom room = MRoomService.getInstance().find(roomID);
			if (room == null) {
				room = new MRoom();
				room.setRid(roomID);
				room.setType(roomType);
			}
			if (personal) {
				MFriend friend = MFriendService.getInstance().find(roomID);
				if (friend == null) return;
				room.setTitle(friend.getNickname());
				room.setAvatar(MConstant.getUserHeadUrl(friend.getAvatar()));
			} else {
				MGroup group = MGroupService.getInstance().find(roomID);
				if (group == null) return;
				room.setTitle(group.getName());
				room.setAvatar(MConstant.getGroupHeadUrlById(roomID));
			}
			// If the room is open, its unread count and at flag are cleared.
			if (TextUtils.equals(MoeRoomDao.getCurrentRoomID(), roomID)) {
				room.setIsAt(false);
				room.setUnread(0);
			}
			room.setContent(getShowText(message));
			room.setTime(System.currentTimeMillis());

			MRoomService.getInstance().save(room, true);
		});
	}

	//获取消息在会话列表中显示的文字
	public static String getShowText(MMessage message) {
		String content = message.getContent();
		int msgType = message.getMsgType();
		// Types 2, 3, 4, 161 and 162 to 165 replace the text with a fixed bracketed label, and 162
		// to 165 share one label. Every other type keeps the content; for example, msgType 1
		// returns the text as written.
		if (msgType == 2)
			content = "[图片消息]";
		else if (msgType == 3)
			content = "[语音消息]";
		else if (msgType == 4)
			content = "[视频消息]";
		else if (msgType == 161)
			content = "[转账]";
		else if (msgType == 164 || msgType == 165 || msgType == 162 || msgType == 163)
			content = "[红包消息]";
		return content;
	}

}
