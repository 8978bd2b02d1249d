/*
 * Robolectric tests of the group screens, run against the stub server. Each test creates users and
 * a group in the server's store, logs the app in, and waits for the group data to reach the local
 * database. Screens are launched with the group id, and their fields and menus are driven until
 * the change shows on both sides: locally through the services, and on the server through the
 * store and users' inboxes. Other members act through a ProtocolClient. The last tests feed
 * handlers replies built by hand, or make the server stay silent.
 */
package com.moe.www;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.db.model.MFriend;
import com.db.model.MGroupMember;
import com.db.service.MFriendService;
import com.db.service.MGroupMemberService;
import com.db.service.MGroupService;
import com.db.service.MMessageService;
import com.moe.handler.group.ResGetAllGroupsHandler;
import com.moe.handler.group.ResGroupProfileV2Handler;
import com.moe.network.utils.Command;
import com.moe.network.utils.CommandWrapper;
import com.moe.stub.Store;
import com.moe.stub.StubServer;
import com.moe.www.activity.AddGroupMemberActivity;
import com.moe.www.activity.CreatGroupWithNameActivity;
import com.moe.www.activity.DeleteGroupMemberActivity;
import com.moe.www.activity.EditGroupAnnounceActivity;
import com.moe.www.activity.EditGroupNameActivity;
import com.moe.www.activity.GroupChatActivity;
import com.moe.www.activity.GroupDetailActivity;
import com.moe.www.activity.GroupMemberListActivity;
import com.moe.www.activity.HomeActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class GroupsTest extends AppTest {

    /** A group on the server: the first user owns it, the others are members. */
    private Store.Group group(String name, Store.User owner, Store.User... members) {
        // Store edits are made under its lock, as server threads read it.
        synchronized (server.store) {
            Store.Group group = server.store.newGroup(name, owner.id);
            for (Store.User member : members) {
                // Plain members are stored with grade 0; memberListBansAMemberAndMakesHimAdmin
                // expects 2 there after making bob admin.
                group.members.put(member.id, 0);
            }
            return group;
        }
    }

    /**
     * True if any message of that type has reached the user's server inbox.
     */
    private boolean told(Store.User user, int msgType) {
        synchronized (server.store) {
            return server.store.inboxOf(user.id).stream().anyMatch(m -> m.get("msgType").equals(msgType));
        }
    }

    private static MGroupMember member(Store.Group group, Store.User user) {
        return MGroupMemberService.getInstance().find(group.id, user.id);
    }

    /** Logs in and waits for the group list and the group's members. */
    private void loginWithGroup(Store.User user, Store.Group group) {
        login(user, "pw");
        // Waits until the local member count equals the server's; in the groups here, the owner
        // counts among the members.
        waitFor(() -> MGroupMemberService.getInstance().findAll(group.id).size() == group.members.size());
    }

    private static Intent gid(Store.Group group) {
        return new Intent().putExtra("gid", group.id);
    }

    /** The list row showing the text. */
    private static View row(ViewGroup list, String text) {
        // Unlike ChatTest's row, this one does not wait: it looks once and fails at once if no row
        // has the text.
        for (int i = 0; i < list.getChildCount(); i++) {
            ArrayList<View> found = new ArrayList<>();
            list.getChildAt(i).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Long-presses after the throttle's window, then taps the menu item. */
    private static void menu(View row, String item) {
        // The throwaway click moves the throttle clock on, so the long press and the item tap are
        // not dropped.
        click(new View(row.getContext()));
        row.performLongClick();
        ShadowLooper.idleMainLooper();
        ViewGroup items = ShadowDialog.getLatestDialog().findViewById(R.id.ll_bottom_list);
        click(row(items, item));
    }

    @Test
    public void groupCreatedByNameOpensItsChat() {
        Store.User me = user("gia", "pw");
        login(me, "pw");
        CreatGroupWithNameActivity screen = launch(CreatGroupWithNameActivity.class);
        ((EditText) screen.findViewById(R.id.edit_creat_group_name)).setText("Team");
        click(screen.findViewById(R.id.tv_title_more));
        waitFor(() -> opened(screen, GroupChatActivity.class));
        // The new group is found on the server as the one whose members include gia.
        Store.Group group = server.store.groups.values().stream().filter(g -> g.members.containsKey(me.id)).findFirst().get();
        assertEquals("Team", group.name);
        assertEquals("Team", MGroupService.getInstance().find(group.id).getName());
        // The creator's local member row has grade 1.
        assertEquals(1, member(group, me).getGrade());
    }

    @Test
    public void detailShowsMembersAndOwnerRenamesSetsAnnouncementAndBansChat() {
        Store.User me = user("hal", "pw");
        Store.User bob = user("bob", "pw");
        Store.Group group = group("Crew", me, bob);
        loginWithGroup(me, group);
        GroupDetailActivity detail = launch(GroupDetailActivity.class, gid(group));
        RecyclerView grid = detail.findViewById(R.id.rv_group_detail_list);
        assertNotNull(row(grid, "bob"));
        assertEquals(2 + 2 + 1, grid.getAdapter().getItemCount());

        click(grid.findViewById(R.id.tv_group_name));
        assertTrue(opened(detail, EditGroupNameActivity.class));
        // Robolectric only records that the rename screen was started, so it is launched here for
        // the same group.
        EditGroupNameActivity rename = launch(EditGroupNameActivity.class, gid(group));
        ((EditText) rename.findViewById(R.id.edit_group_name)).setText("Crew2");
        click(rename.findViewById(R.id.tv_title_more));
        waitFor(() -> "Crew2".equals(MGroupService.getInstance().find(group.id).getName()));
        // The rename reached the server's store, and bob was sent a message of type 120.
        assertEquals("Crew2", group.name);
        assertTrue(told(bob, 120));

        EditGroupAnnounceActivity announce = launch(EditGroupAnnounceActivity.class, gid(group));
        ((EditText) announce.findViewById(R.id.edit_group_annouce)).setText("meet at 9");
        click(announce.findViewById(R.id.tv_title_more));
        waitFor(() -> "meet at 9".equals(MGroupService.getInstance().find(group.id).getAnnouncement()));
        assertEquals("meet at 9", group.announcement);

        ((Switch) grid.findViewById(R.id.sw_group_can_not_chat)).setChecked(true);
        assertTrue(group.banned);
        assertTrue(MGroupService.getInstance().find(group.id).getBanned());
    }

    @Test
    public void ownerAddsFriendsAndRemovesAMember() {
        Store.User me = user("ida", "pw");
        Store.User bob = user("bob", "pw");
        Store.User cat = user("cat", "pw");
        Store.Group group = group("Club", me);
        loginWithGroup(me, group);
        // Local friend records, so the add screen lists bob and cat by nickname.
        for (Store.User friend : Arrays.asList(bob, cat)) {
            MFriend f = new MFriend();
            f.setFid(friend.id);
            f.setNickname(friend.nickname);
            MFriendService.getInstance().save(f, false);
        }
        AddGroupMemberActivity add = launch(AddGroupMemberActivity.class, gid(group));
        RecyclerView friends = add.findViewById(R.id.rv_add_group_member);
        click(row(friends, "bob"));
        click(row(friends, "cat"));
        click(add.findViewById(R.id.tv_title_more));
        waitFor(() -> member(group, bob) != null && member(group, cat) != null);
        // 3 members: ida, bob and cat.
        assertEquals(3, MGroupService.getInstance().find(group.id).getTotalCount());
        assertTrue(told(bob, 101));

        DeleteGroupMemberActivity delete = launch(DeleteGroupMemberActivity.class, gid(group));
        click(row(delete.findViewById(R.id.lv_all_member_list), "cat"));
        click(delete.findViewById(R.id.tv_title_more));
        // After cat is removed, the count drops to 2.
        waitFor(() -> member(group, cat) == null && MGroupService.getInstance().find(group.id).getTotalCount() == 2);
        // Cat gets a type-14 message and bob a type-102 one.
        assertTrue(told(cat, 14));
        assertTrue(told(bob, 102));
    }

    @Test
    public void memberListBansAMemberAndMakesHimAdmin() throws Exception {
        Store.User me = user("jon", "pw");
        Store.User bob = user("bob", "pw");
        Store.Group group = group("Band", me, bob);
        loginWithGroup(me, group);
        GroupMemberListActivity list = launch(GroupMemberListActivity.class, gid(group));
        RecyclerView rows = list.findViewById(R.id.rv_all_group_members);
        // Bob connects on his own, so the ban can be tested by his sends.
        try (ProtocolClient other = new ProtocolClient(bob.id, "pw")) {
            menu(row(rows, "bob"), "禁言用户");
            waitFor(() -> group.bannedMembers.contains(bob.id));
            Command hi = CommandWrapper.textGroupMsg(group.id, "g-" + System.nanoTime(), "hi all");
            // While bob is banned, the server refuses his group message.
            assertFalse(other.request(hi).getBooleanParam("result"));

            menu(row(rows, "bob"), "设置管理员");
            // Making bob admin gives him grade 2, both locally and in the server's store.
            waitFor(() -> member(group, bob).getGrade() == 2);
            assertEquals(Integer.valueOf(2), group.members.get(bob.id));
            // The same message is now accepted, and it then turns up in the app's local messages
            // for the group.
            assertTrue(other.request(hi).getBooleanParam("result"));
            waitFor(() -> MMessageService.getInstance().findListByIndexKey(group.id).stream()
                    .anyMatch(m -> "hi all".equals(m.getContent())));
        }
    }

    @Test
    public void appAsMemberFollowsTheOwnersChangesUntilTheGroupIsDeleted() throws Exception {
        Store.User me = user("kim", "pw");
        Store.User bob = user("bob", "pw");
        Store.User cat = user("cat", "pw");
        // Bob owns this group and kim (the app) is a plain member, so every change here comes from
        // the other side.
        Store.Group group = group("Crew", bob, me);
        loginWithGroup(me, group);
        GroupDetailActivity detail = launch(GroupDetailActivity.class, gid(group));
        try (ProtocolClient owner = new ProtocolClient(bob.id, "pw")) {
            owner.request(CommandWrapper.groupUpdateProfileCommand(group.id, "Renamed", null, null, null));
            waitFor(() -> "Renamed".equals(MGroupService.getInstance().find(group.id).getName()));
            owner.request(CommandWrapper.groupMemberGrade(group.id, me.id, 2));
            waitFor(() -> member(group, me).getGrade() == 2);
            owner.request(CommandWrapper.groupAddMemberCommand(group.id, Collections.singletonList(cat.id)));
            waitFor(() -> member(group, cat) != null);
            owner.request(CommandWrapper.groupRemoveMemberCommand(group.id, Collections.singletonList(cat.id)));
            waitFor(() -> member(group, cat) == null);
            // The member list is opened before the delete, so the test can check that it too sends
            // the user home.
            GroupMemberListActivity list = launch(GroupMemberListActivity.class, gid(group));
            owner.request(CommandWrapper.groupDeleteCommand(group.id));
            // Deleting the group removes the local group and its members, and the open detail and
            // list screens start HomeActivity.
            waitFor(() -> MGroupService.getInstance().find(group.id) == null);
            waitFor(() -> opened(detail, HomeActivity.class));
            assertTrue(opened(list, HomeActivity.class));
            assertTrue(MGroupMemberService.getInstance().findAll(group.id).isEmpty());
        }
    }

    @Test
    public void appAddedToAGroupGetsItAndCanQuit() throws Exception {
        Store.User me = user("lea", "pw");
        Store.User bob = user("bob", "pw");
        login(me, "pw");
        try (ProtocolClient owner = new ProtocolClient(bob.id, "pw")) {
            // Bob creates the group over the protocol; its id comes from the reply's "groupid".
            String gid = owner.request(CommandWrapper.groupCreateCommand("Pals")).getStringParam("groupid");
            owner.request(CommandWrapper.groupAddMemberCommand(gid, Collections.singletonList(me.id)));
            // Two local members (bob and lea) show that the app has received the group it was
            // added to.
            waitFor(() -> MGroupMemberService.getInstance().findAll(gid).size() == 2);
            assertEquals("Pals", MGroupService.getInstance().find(gid).getName());

            GroupDetailActivity detail = launch(GroupDetailActivity.class, new Intent().putExtra("gid", gid));
            RecyclerView grid = detail.findViewById(R.id.rv_group_detail_list);
            click(grid.findViewById(R.id.tv_quite_group));
            Dialog confirm = ShadowDialog.getLatestDialog();
            click(confirm.findViewById(R.id.tv_dialog_ok));
            // No wait is needed: once the confirm click has run, the group is already gone locally
            // and on the server, and bob has been told with type 102.
            assertNull(MGroupService.getInstance().find(gid));
            assertTrue(opened(detail, HomeActivity.class));
            assertFalse(server.store.groups.get(gid).members.containsKey(me.id));
            assertTrue(told(bob, 102));
        }
    }

    @Test
    public void groupRepliesWithoutTheBannedFieldAreSaved() {
        Store.User me = user("max", "pw");
        Store.Group crew = group("Crew", me);
        loginWithGroup(me, crew);
        waitFor(() -> MGroupService.getInstance().find(crew.id) != null);
        Map<String, Object> fields = new HashMap<>();
        fields.put("id", "g1");
        fields.put("name", "Open");
        Map<String, Object> entry = new HashMap<>();
        entry.put("group", fields);
        entry.put("total_count", 1);
        // A reply built by hand whose group fields lack a "banned" entry, given straight to the
        // handler for all groups.
        new ResGetAllGroupsHandler().process(new Command().setParam("result", true).setParam("list", Collections.singletonList(entry)));
        assertEquals("Open", MGroupService.getInstance().find("g1").getName());
        fields.put("id", "g2");
        // The same fields under the id g2 go through the profile handler; the saved group reads as
        // not banned.
        new ResGroupProfileV2Handler().process(new Command().setParam("result", true).setParam("group", fields).setParam("total_count", 1));
        assertFalse(MGroupService.getInstance().find("g2").getBanned());
    }

    @Test
    public void unansweredAnnouncementTellsOfTheTimeoutWithoutHoldingTheScreen() {
        Store.User me = user("oli", "pw");
        Store.Group group = group("Slow", me);
        loginWithGroup(me, group);
        // The server's normal action is kept, so it can be put back afterwards.
        StubServer.Action answer = server.socketActions.get("groupUpdateProfile");
        // The replacement returns null, which this test uses as the server giving no answer.
        server.onSocket("groupUpdateProfile", (session, request) -> null);
        try {
            EditGroupAnnounceActivity announce = launch(EditGroupAnnounceActivity.class, gid(group));
            ((EditText) announce.findViewById(R.id.edit_group_annouce)).setText("soon");
            long start = System.currentTimeMillis();
            click(announce.findViewById(R.id.tv_title_more));
            // The tap must return within 3 s, so the screen does not block while it waits for the
            // reply.
            assertTrue(System.currentTimeMillis() - start < 3000);
            // After the timeout, the timeout message shows as a toast, and the screen stays open.
            waitFor(() -> "请求超时，请检查网络".equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(announce.isFinishing());
        } finally {
            // Put back in finally, so the normal action returns even if an assertion fails.
            server.onSocket("groupUpdateProfile", answer);
        }
    }
}
