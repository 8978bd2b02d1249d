/*
 * Robolectric tests of the local store services and ModelParser. Before each test, setUp points
 * the app singleton at the test application, signs in as user A and clears the current room. Every
 * service call below therefore reads and writes A's rows unless a test switches the id. The
 * helpers build friends, messages, rooms and group members with just the fields the assertions
 * use, and they map result lists to their ids so that order can be compared.
 */
package com.db;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.db.model.MFriend;
import com.db.model.MGroup;
import com.db.model.MGroupMember;
import com.db.model.MMessage;
import com.db.model.MRoom;
import com.db.parser.ModelParser;
import com.db.service.MFriendService;
import com.db.service.MGroupMemberService;
import com.db.service.MGroupService;
import com.db.service.MMessageService;
import com.db.service.MRoomService;
import com.moe.livedatabus.ELiveDataBusKey;
import com.moe.livedatabus.LiveDataBus;
import com.moe.network.bean.UserInfoBean;
import com.moe.www.MOEApplication;
import com.moe.www.dao.MoeRoomDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    @Before
    public void setUp() {
        MOEApplication.application = (MOEApplication) RuntimeEnvironment.getApplication();
        UserInfoBean.setId("A");
        // No room is current, so buildRoom counts unread messages until
        // buildRoomPicksTheRoomOfTheMessage sets one.
        MoeRoomDao.clearCurrentRoom();
    }

    private static MFriend friend(String fid, String nickname) {
        MFriend f = new MFriend();
        f.setFid(fid);
        f.setNickname(nickname);
        return f;
    }

    /**
     * msgType is fixed at 1 and the content comes from the id; type, sender, receiver, state and
     * time vary from test to test.
     */
    private static MMessage message(String mid, int type, String from, String to, int state, long time) {
        MMessage m = new MMessage();
        m.setMid(mid);
        m.setType(type);
        m.setMsgType(1);
        m.setFromId(from);
        m.setToId(to);
        m.setState(state);
        m.setTime(time);
        m.setContent("hi " + mid);
        return m;
    }

    private static MRoom room(String rid, long time) {
        MRoom r = new MRoom();
        r.setRid(rid);
        r.setType(1);
        r.setTime(time);
        return r;
    }

    @Test
    public void rowsAreSeenOnlyByTheUserWhoSavedThem() {
        MFriendService.getInstance().saveAll(Arrays.asList(friend("f1", "Tom")));
        MMessageService.getInstance().save(message("m1", 1, "A", "f1", 2, 1));
        // The friend, the message and the room are all stored while A is signed in; switching to B
        // must hide each of them.
        MRoomService.getInstance().save(room("f1", 1), false);

        UserInfoBean.setId("B");
        assertNull(MFriendService.getInstance().find("f1"));
        assertTrue(MFriendService.getInstance().findAll().isEmpty());
        assertNull(MMessageService.getInstance().find("m1"));
        assertTrue(MRoomService.getInstance().findAll().isEmpty());
        // B's full list replaces only B's rows.
        MFriendService.getInstance().saveAll(new ArrayList<>());

        // Back as A, B's empty saveAll has not removed Tom, so friend lists are replaced per user.
        UserInfoBean.setId("A");
        assertEquals("Tom", MFriendService.getInstance().find("f1").getNickname());
        assertNotNull(MMessageService.getInstance().find("m1"));
    }

    @Test
    public void friendsGroupsAndMembersAreSavedUpdatedAndDeleted() {
        MFriendService friends = MFriendService.getInstance();
        friends.saveAll(Arrays.asList(friend("f1", "Tom"), friend("f2", "Ann")));
        MFriend tom = friends.find("f1");
        tom.setAlias("Tommy");
        // Saving an existing fid updates the row, and the new alias then matches the name search,
        // since "omm" is found inside "Tommy".
        friends.save(tom, true);
        assertEquals("Tommy", friends.find("f1").getAlias());
        assertEquals(Arrays.asList("f1"), fids(friends.findListByName("omm")));
        assertTrue(friends.findAll() instanceof ArrayList);
        // saveAll treats its list as the full friend list, so f1, which is absent from it, is
        // deleted.
        friends.saveAll(Arrays.asList(friend("f2", "Ann")));
        assertNull(friends.find("f1"));

        MGroup group = new MGroup();
        group.setGid("g1");
        group.setName("Team");
        group.setTotalCount(3);
        MGroupService.getInstance().save(group, true);
        group.setBanned(true);
        // The second save updates g1 in place: the banned flag changes while totalCount stays 3.
        MGroupService.getInstance().save(group, true);
        assertTrue(MGroupService.getInstance().find("g1").getBanned());
        assertEquals(3, MGroupService.getInstance().find("g1").getTotalCount());
        MGroupService.getInstance().delete("g1", true);
        assertNull(MGroupService.getInstance().find("g1"));

        MGroupMemberService members = MGroupMemberService.getInstance();
        // Grades as the assertions below read them: 1 is owner, 2 is admin and 0 is a plain
        // member. The detail list orders owner, admin, member, here u3, u2, u1.
        members.saveAll("g1", Arrays.asList(member("u1", 0), member("u2", 2), member("u3", 1)));
        assertEquals("u3", members.findOwner("g1").getMid());
        assertEquals(Arrays.asList("u3", "u2", "u1"), mids(members.showListForDetail("g1", 5)));
        assertEquals(Arrays.asList("u2"), mids(members.findAdminList("g1", 10)));
        assertEquals(Arrays.asList("u1"), mids(members.findMemberList("g1", 10)));
        MGroupMember m = members.find("g1", "u1");
        m.setGrade(2);
        members.save(m, false);
        assertEquals(2, members.find("g1", "u1").getGrade());
        members.delete("g1", true, Arrays.asList("u1"));
        assertNull(members.find("g1", "u1"));
        members.deleteAll("g1", true);
        assertTrue(members.findAll("g1").isEmpty());
    }

    @Test
    public void memberChangesArePostedUnderTheGroupsKey() {
        List<String> posted = new ArrayList<>();
        // The bus key is the enum name with the group id appended, so each group has its own
        // channel.
        LiveDataBus.get().with(ELiveDataBusKey.M_GROUP_MEMBER_UPDATE.name() + "g1", String.class)
                .observeForever(posted::add);
        MGroupMemberService.getInstance().save(member("u1", 0), false);
        MGroupMemberService.getInstance().postUI(true);
        // postUI delivers through the main looper. Idling the looper runs the post before the
        // assertion, which expects exactly one post of the group id g1.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("g1"), posted);
    }

    @Test
    public void sendingListHoldsOnlyOwnMessagesInStateOne() {
        MMessageService messages = MMessageService.getInstance();
        // Three messages: m1 is A's own in state 1, m2 is A's own in state 2, and m3 comes from f1
        // in state 1. Only m1 qualifies as sending.
        messages.save(message("m1", 1, "A", "f1", 1, 1));
        messages.save(message("m2", 1, "A", "f1", 2, 2));
        messages.save(message("m3", 1, "f1", "A", 1, 3));
        assertEquals(Arrays.asList("m1"), messageIds(messages.loadSendingList()));

        MMessage sent = messages.find("m1");
        sent.setState(2);
        // Once m1 is saved again with state 2, the sending list is empty.
        messages.save(sent);
        assertTrue(messages.loadSendingList().isEmpty());
        // Both sides of the chat land in the friend's room.
        assertEquals(Arrays.asList("m1", "m2", "m3"), messageIds(messages.findListByIndexKey("f1")));
        // Deleting by f1 removes that room's messages, m2 among them.
        messages.deleteMessageListById("f1");
        assertNull(messages.find("m2"));
    }

    @Test
    public void roomsAreListedPinnedThenNewestFirst() {
        MRoomService rooms = MRoomService.getInstance();
        rooms.save(room("old", 1), false);
        rooms.save(room("new", 3), false);
        // The rooms come back in time order 3, 2, 1; the true flag on mid's save does not change
        // its place.
        rooms.save(room("mid", 2), true);
        assertEquals(Arrays.asList("new", "mid", "old"), rids(rooms.findAll()));

        MRoom old = rooms.find("old");
        old.setMakeTop(true);
        // Pinning old puts it first even though its time of 1 is the oldest; the other rooms keep
        // newest-first order.
        rooms.save(old, true);
        assertEquals(Arrays.asList("old", "new", "mid"), rids(rooms.findAll()));
        rooms.delete("new", true);
        assertNull(rooms.find("new"));
    }

    @Test
    public void buildRoomPicksTheRoomOfTheMessage() {
        MGroup group = new MGroup();
        group.setGid("g1");
        group.setName("Team");
        MGroupService.getInstance().save(group, false);
        MFriendService.getInstance().save(friend("f1", "Tom"), false);

        // Type 2 is a group message: the room id is the receiver g1 and the title is the stored
        // group's name.
        MRoom groupRoom = ModelParser.buildRoom(message("m1", 2, "f1", "g1", 2, 5));
        assertEquals("g1", groupRoom.getRid());
        assertEquals("Team", groupRoom.getTitle());

        // A type 1 message from friend f1 to A goes into room f1, titled with the friend's
        // nickname, with one unread.
        MRoom fromFriend = ModelParser.buildRoom(message("m2", 1, "f1", "A", 2, 6));
        assertEquals("f1", fromFriend.getRid());
        assertEquals("Tom", fromFriend.getTitle());
        assertEquals(1, fromFriend.getUnread());
        MRoomService.getInstance().save(fromFriend, false);

        // Unread adds up on the stored room, and my own message does not count.
        assertEquals(2, ModelParser.buildRoom(message("m3", 1, "f1", "A", 2, 7)).getUnread());
        // A's own message to f1 also goes into room f1 and leaves the stored unread count of 1
        // unchanged; m3's count of 2 was never saved.
        MRoom mine = ModelParser.buildRoom(message("m4", 1, "A", "f1", 2, 8));
        assertEquals("f1", mine.getRid());
        assertEquals(1, mine.getUnread());

        // With f1 as the current room, an incoming message counts 0 unread.
        MoeRoomDao.setCurrentRoomID("f1");
        assertEquals(0, ModelParser.buildRoom(message("m5", 1, "f1", "A", 2, 9)).getUnread());

        MMessage image = message("m6", 1, "x9", "A", 2, 10);
        // msgType 2 makes the room preview the fixed image placeholder. With no stored friend x9,
        // the title comes from the message's sender name.
        image.setMsgType(2);
        image.setMextFromName("Stranger");
        MRoom stranger = ModelParser.buildRoom(image);
        assertEquals("x9", stranger.getRid());
        assertEquals("Stranger", stranger.getTitle());
        assertEquals("[图片消息]", stranger.getContent());
    }

    /**
     * Every member belongs to g1; grade is the field the owner, admin and member lists filter on.
     */
    private static MGroupMember member(String mid, int grade) {
        MGroupMember m = new MGroupMember();
        m.setGid("g1");
        m.setMid(mid);
        m.setName("name-" + mid);
        m.setGrade(grade);
        return m;
    }

    private static List<String> fids(List<MFriend> list) {
        List<String> ids = new ArrayList<>();
        for (MFriend f : list) ids.add(f.getFid());
        return ids;
    }

    private static List<String> mids(List<MGroupMember> list) {
        List<String> ids = new ArrayList<>();
        for (MGroupMember m : list) ids.add(m.getMid());
        return ids;
    }

    private static List<String> messageIds(List<MMessage> list) {
        List<String> ids = new ArrayList<>();
        for (MMessage m : list) ids.add(m.getMid());
        return ids;
    }

    private static List<String> rids(List<MRoom> list) {
        List<String> ids = new ArrayList<>();
        for (MRoom r : list) ids.add(r.getRid());
        return ids;
    }
}
