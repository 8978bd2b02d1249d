/*
 * Tags each item of the group detail grid with an int type and carries only the data that type
 * needs. build gives a member item, buildSettingItem gives a settings item holding the group, and
 * buildAddAndDelItem gives the add and remove cells in that order. The cells come back as a
 * Collection so a caller can addAll them onto a list.
 */
package com.moe.www.fragment.home.model;

import com.db.model.MGroup;
import com.db.model.MGroupMember;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * One item of the group detail grid: a member (type 1), the settings row (2), the add cell (3) or
 * the remove cell (4).
 */
public class GroupDetailModel {
    private int type;
    private MGroupMember member;
    private MGroup group;

    private GroupDetailModel(int type) {
        this.type = type;
    }

    public static GroupDetailModel build(MGroupMember member) {
        GroupDetailModel model = new GroupDetailModel(1);
        model.member = member;
        return model;
    }

    public static Collection<GroupDetailModel> buildAddAndDelItem() {
        List<GroupDetailModel> list = new ArrayList<>();
        list.add(new GroupDetailModel(3));
        list.add(new GroupDetailModel(4));
        return list;
    }

    public static GroupDetailModel buildSettingItem(MGroup group) {
        GroupDetailModel model = new GroupDetailModel(2);
        model.group = group;
        return model;
    }

    public int getType() {
        return type;
    }

    public MGroupMember getMember() {
        return member;
    }

    /**
     * Only type 1 items hold a member and only type 2 items hold a group; on any other item these
     * getters throw NullPointerException.
     */
    public String getMemberName() {
        return member.getName();
    }

    public String getMemberId() {
        return member.getMid();
    }

    public String getGroupName() {
        return group.getName();
    }

    public String getGroupId() {
        return group.getGid();
    }
}
