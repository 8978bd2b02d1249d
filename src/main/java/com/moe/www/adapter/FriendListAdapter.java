/*
 * Builds a flat list of FriendItemFragment items from the stored friends, and each item's type
 * decides which layout and binding its row gets. reload sorts the friends by first letter and then
 * by name, and inserts a letter head whenever the letter changes, between a fixed head at position
 * 0 and a bottom row holding the count. The new-friend unread count is read in reload and kept
 * current by a LiveDataBus observer that redraws only position 0. getListPosition maps a letter to
 * a row position.
 */
package com.moe.www.adapter;

import android.arch.lifecycle.LifecycleOwner;
import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.db.model.MFriend;
import com.db.service.MFriendService;
import com.db.service.MNewFriendService;
import com.moe.core.utils.ImageUtil;
import com.moe.livedatabus.ELiveDataBusKey;
import com.moe.livedatabus.LiveDataBus;
import com.moe.network.MConstant;
import com.moe.www.R;
import com.moe.www.activity.FriendDetailActivity;
import com.moe.www.activity.NewFriendActivity;
import com.moe.www.fragment.home.FriendListFragment.FriendItemFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The contacts list: the 新的朋友 head (with the unread request count), then the stored friends
 * under their letter heads (A-Z, then #), then the friend count.
 */
public class FriendListAdapter extends RecyclerView.Adapter<FriendListAdapter.Holder> {
    private final Context context;
    private final List<FriendItemFragment> items = new ArrayList<>();
    private int newFriendUnread;

    public FriendListAdapter(Context context) {
        this.context = context;
        reload();
        // The context must also be a LifecycleOwner, because it is cast for the observer, and the
        // observer lives as long as that owner.
        LiveDataBus.get().with(ELiveDataBusKey.M_NEW_FRIEND_UPDATE.name(), Integer.class)
                .observe((LifecycleOwner) context, count -> {
                    newFriendUnread = count == null ? 0 : count;
                    // The new-friend head is always the first item, so only that row is redrawn; a
                    // null count is shown as 0.
                    notifyItemChanged(0);
                });
    }

    /** Rebuilds the items from the stored friends. */
    public void reload() {
        // reload does not notify the adapter, so a caller outside the constructor must call
        // notifyDataSetChanged after it.
        List<MFriend> friends = MFriendService.getInstance().findAll();
        // "#" after Z, then by name within a letter
        Collections.sort(friends, (a, b) -> {
            // letterOrder maps A..Z to their char codes 65..90 and # to 91, so friends under #
            // sort after Z.
            int byLetter = letterOrder(letterOf(a)) - letterOrder(letterOf(b));
            return byLetter != 0 ? byLetter : String.valueOf(MConstant.getShowName(a))
                    .compareToIgnoreCase(String.valueOf(MConstant.getShowName(b)));
        });
        items.clear();
        items.add(FriendItemFragment.buildHeadItem());
        String letter = null;
        for (MFriend friend : friends) {
            // Friends are sorted by letter, so each letter gets exactly one head. Friends with
            // letters A, B and none give: head, A, friend, B, friend, #, friend, then the bottom
            // row with 3位联系人.
            if (!letterOf(friend).equals(letter)) {
                letter = letterOf(friend);
                items.add(FriendItemFragment.buildLetter(letter));
            }
            items.add(FriendItemFragment.build(friend));
        }
        FriendItemFragment bottom = FriendItemFragment.buildBottem();
        bottom.setName(friends.size() + "位联系人");
        items.add(bottom);
        // Refreshed from storage on each reload; between reloads the bus observer updates it.
        newFriendUnread = MNewFriendService.getInstance().getUnreadCount();
    }

    /** The position of the letter's head, or of the next letter's when it has none. */
    public int getListPosition(String letter) {
        // Returns the first letter head whose order is at or after the requested letter. Asking
        // for C when only A, B and # heads exist gives the # head; with no head at or after it,
        // the result is the bottom row's index. The letter must be non-null and non-empty, since
        // letterOrder reads its first char.
        for (int i = 0; i < items.size(); i++) {
            FriendItemFragment item = items.get(i);
            if (item.getType() == FriendItemFragment.ITEM_TYPE_LETTER
                    && letterOrder(item.getFirstLetter()) >= letterOrder(letter)) {
                return i;
            }
        }
        return items.size() - 1;
    }

    private static String letterOf(MFriend friend) {
        String letter = friend.getFirstLetter();
        // Anything other than a single uppercase A-Z char, including null, a lowercase letter or a
        // digit, falls under #.
        return letter == null || letter.length() != 1 || letter.charAt(0) < 'A' || letter.charAt(0) > 'Z' ? "#" : letter;
    }

    private static int letterOrder(String letter) {
        return "#".equals(letter) ? 'Z' + 1 : letter.charAt(0);
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getType();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Friend rows and the new-friend head share the contact layout. Letter heads and the
        // bottom row use the letter layout, whose root is cast to TextView here and when binding.
        boolean row = viewType == FriendItemFragment.ITEM_TYPE_USER || viewType == FriendItemFragment.ITEM_TYPE_NEW_FRIEND;
        View view = LayoutInflater.from(context).inflate(row ? R.layout.item_contact_friend : R.layout.item_contact_letter,
                parent, false);
        if (viewType == FriendItemFragment.ITEM_TYPE_BOTTEM) {
            ((TextView) view).setGravity(Gravity.CENTER);
        }
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        FriendItemFragment item = items.get(position);
        switch (item.getType()) {
            case FriendItemFragment.ITEM_TYPE_LETTER:
                ((TextView) holder.itemView).setText(item.getFirstLetter());
                break;
            case FriendItemFragment.ITEM_TYPE_BOTTEM:
                ((TextView) holder.itemView).setText(item.getName());
                break;
            case FriendItemFragment.ITEM_TYPE_NEW_FRIEND:
                holder.name.setText("新的朋友");
                holder.avatar.setImageResource(R.drawable.icon_tab_2_on2);
                // The badge shows only when there are unread requests, but the number is set
                // either way.
                holder.tail.setVisibility(newFriendUnread > 0 ? View.VISIBLE : View.GONE);
                holder.tail.setText(String.valueOf(newFriendUnread));
                holder.tail.setTextColor(Color.RED);
                holder.itemView.setOnClickListener(v -> NewFriendActivity.open(context));
                break;
            default:
                MFriend friend = item.getFriend();
                holder.name.setText(MConstant.getShowName(friend));
                // The tail is hidden on friend rows even though its id exists in the shared
                // contact layout.
                holder.tail.setVisibility(View.GONE);
                ImageUtil.loadRoundCornerImg(MConstant.getUserHeadUrl(friend.getAvatar()), holder.avatar, 8);
                holder.itemView.setOnClickListener(v -> FriendDetailActivity.open(context, friend));
        }
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView avatar;
        final TextView name;
        final TextView tail;

        Holder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.iv_contact_avatar);
            name = itemView.findViewById(R.id.tv_contact_name);
            tail = itemView.findViewById(R.id.tv_contact_tail);
        }
    }
}
