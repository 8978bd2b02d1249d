/*
 * Tests the message path between the logged-in app and a second protocol client, checked through
 * the server's in-memory store and the app's local message and room services. befriend writes the
 * friendship into the store, and lastOf reads back the newest message the app saved for a room
 * keyed by the peer's id. Each test makes users with the inherited helpers and logs the app in as
 * one of them. It then either sends through MessageSendProvider or lets the ProtocolClient send.
 * The results arrive asynchronously, so the checks run through waitFor.
 */
package com.moe.www;

import static org.junit.Assert.*;

import com.db.model.MMessage;
import com.db.model.MRoom;
import com.db.service.MMessageService;
import com.db.service.MRoomService;
import com.evsarix.MessageSendProvider;
import com.moe.network.utils.Command;
import com.moe.network.utils.CommandWrapper;
import com.moe.stub.Store;
import com.moe.www.dao.MoeRoomDao;

import org.junit.Test;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class MessagePipelineTest extends AppTest {

    /**
     * Records the friendship in both directions, each with an empty-string value, so a lookup from
     * either user's side finds it. Both writes happen while holding the store's monitor, so code
     * that locks the store the same way sees them together.
     */
    private void befriend(Store.User a, Store.User b) {
        synchronized (server.store) {
            server.store.friends.computeIfAbsent(a.id, k -> new java.util.HashMap<>()).put(b.id, "");
            server.store.friends.computeIfAbsent(b.id, k -> new java.util.HashMap<>()).put(a.id, "");
        }
    }

    /**
     * Rereads the room's list on every call and returns its last element, or null when the list is
     * empty; the tests pass the peer's user id as the room key.
     */
    private static MMessage lastOf(String roomId) {
        List<MMessage> list = MMessageService.getInstance().findListByIndexKey(roomId);
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    @Test
    public void sentMessageGoesFromSendingToSentAndReachesTheFriend() throws Exception {
        Store.User me = user("eve", "pw");
        Store.User friend = user("fay", "pw2");
        befriend(me, friend);
        login(me, "pw");
        try (ProtocolClient other = new ProtocolClient(friend.id, "pw2")) {
            MessageSendProvider.sendMessage(friend.id, MoeRoomDao.ROOM_TYPE_PERSONAL, "hello fay", 1);
            // The condition holds only once a message exists in the friend's room and its state
            // has reached 2.
            waitFor(() -> lastOf(friend.id) != null && lastOf(friend.id).getState() == 2);
            assertEquals("hello fay", lastOf(friend.id).getContent());

            // poll gives null after 10 seconds with nothing pushed, and getAction then throws
            // instead of the assertion failing.
            assertEquals("newMsg", other.pushes.poll(10, TimeUnit.SECONDS).getAction());
            // The sync reply carries messages as a list of maps; its first entry must be the one
            // just sent, with the app user's id in fromId.
            List<Map<String, Object>> list = other.request(CommandWrapper.syncCommand()).getParam("list", List.class);
            assertEquals("hello fay", list.get(0).get("content"));
            assertEquals(me.id, list.get(0).get("fromId"));
        }
    }

    @Test
    public void receivedMessageIsSyncedStoredWithItsRoomAndAcknowledged() throws Exception {
        Store.User me = user("gus", "pw");
        Store.User friend = user("hal", "pw2");
        befriend(me, friend);
        login(me, "pw");
        try (ProtocolClient other = new ProtocolClient(friend.id, "pw2")) {
            // The third argument is made distinct on every run with System.nanoTime.
            Command reply = other.request(CommandWrapper.sendMsg("msg", "hi gus", "m-" + System.nanoTime(), me.id, 1));
            assertTrue(reply.getBooleanParam("result"));
            // The room row is keyed by the sender's id and only appears once the app has synced,
            // so the test waits for it first.
            waitFor(() -> MRoomService.getInstance().find(friend.id) != null);
            MRoom room = MRoomService.getInstance().find(friend.id);
            assertEquals("hi gus", room.getContent());
            // A single incoming message gives an unread count of exactly 1.
            assertEquals(1, room.getUnread());
            assertEquals("hi gus", lastOf(friend.id).getContent());
            // The test ends only once the server's inbox for the app user is empty.
            waitFor(() -> server.store.inboxOf(me.id).isEmpty());
        }
    }

    @Test
    public void refusedSendEndsFailedWithTheReasonAsNotice() {
        Store.User me = user("ian", "pw");
        Store.User stranger = user("joy", "pw");
        login(me, "pw");
        // joy was never passed to befriend, so the store holds no friendship between the two
        // users.
        MessageSendProvider.sendMessage(stranger.id, MoeRoomDao.ROOM_TYPE_PERSONAL, "hi?", 1);
        // Waits until the newest entry in the room has msgType -10.
        waitFor(() -> lastOf(stranger.id) != null && lastOf(stranger.id).getMsgType() == -10);
        List<MMessage> list = MMessageService.getInstance().findListByIndexKey(stranger.id);
        // The first entry, the message the app tried to send, must end with state 4.
        assertEquals(4, list.get(0).getState());
        assertTrue(lastOf(stranger.id).getContent().startsWith("对方不是你的好友"));
    }
}
