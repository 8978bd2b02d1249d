/*
 * Shows the contacts list. On view creation a background task fetches the friend list from the
 * server in pages of 500 and stores it through MFriendService. A RecyclerView shows the rows from
 * FriendListAdapter, and a LetterIndexBar jumps to the row the adapter finds for a touched letter.
 * The adapter reloads and redraws when LiveDataBus posts M_FRIEND_LIST_UPDATE or
 * M_FRIEND_ADD_UPDATE; both are observed with this fragment as lifecycle owner. FriendItemFragment
 * is the row model, with four item types built by its factory methods.
 */
package com.moe.www.fragment.home;

import android.arch.lifecycle.Observer;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import com.db.model.MFriend;
import com.db.service.MFriendService;
import com.db.service.MNewFriendService;
import com.jakewharton.rxbinding3.view.RxView;
import com.moe.core.utils.ThreadUtils;
import com.moe.livedatabus.ELiveDataBusKey;
import com.moe.livedatabus.LiveDataBus;
import com.moe.network.ClientService;
import com.moe.network.bean.UserInfoBean;
import com.moe.network.client.feature.CommandFeature;
import com.moe.network.utils.Command;
import com.moe.network.utils.MapUtils;
import com.moe.widget.view.LetterIndexBar;
import com.moe.widget.view.ScrollToTopSmoothScroller;
import com.moe.www.R;
import com.moe.www.activity.SearchLoaclFriendActivity;
import com.moe.www.adapter.FriendListAdapter;
import com.moe.www.fragment.BaseFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FriendListFragment extends BaseFragment {

    private RecyclerView mLvContactsList;
    private FriendListAdapter adapter;
    private LetterIndexBar mIndexBar;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_contacts_list;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Can run before the views exist because it only uses the network and MFriendService, on a
        // worker thread from ThreadUtils.
        loadFriends();
        mLvContactsList = view.findViewById(R.id.lv_contact_list);
        // After super starts its own smooth scroll, a ScrollToTopSmoothScroller is started for the
        // same position. Starting a new smooth scroller stops the running one, so the custom
        // scroller is the one that moves the list.
        mLvContactsList.setLayoutManager(new LinearLayoutManager(getContext()) {
            @Override
            public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
                super.smoothScrollToPosition(recyclerView, state, position);
                ScrollToTopSmoothScroller scroller = new ScrollToTopSmoothScroller(getContext());
                scroller.setTargetPosition(position);
                startSmoothScroll(scroller);
            }

            // Default rows span the full list width and wrap their content height.
            @Override
            public RecyclerView.LayoutParams generateDefaultLayoutParams() {
                return new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
                        RecyclerView.LayoutParams.WRAP_CONTENT);
            }
        });
        adapter = new FriendListAdapter(getContext());
        mLvContactsList.setAdapter(adapter);


        initIndexBar(view);
        // Both bus events are handled the same way: the adapter reloads, then notifyDataSetChanged
        // redraws. Because the fragment is the lifecycle owner, the observers stop with its
        // lifecycle.
        LiveDataBus.get().with(ELiveDataBusKey.M_FRIEND_LIST_UPDATE.name(), String.class).observe(this, new Observer<String>() {
            @Override
            public void onChanged(@Nullable String s) {
                Log.i("reloadnew； ", "");
                adapter.reload();
                adapter.notifyDataSetChanged();
            }
        });

        LiveDataBus.get().with(ELiveDataBusKey.M_FRIEND_ADD_UPDATE.name(), Object.class).observe(this, new Observer<Object>() {
            @Override
            public void onChanged(@Nullable Object s) {
                adapter.reload();
                adapter.notifyDataSetChanged();
            }
        });

        // Opens the local friend search. Unlike MeFragment's entries, this click is not throttled.
        RxView.clicks(view.findViewById(R.id.tv_search_local)).subscribe(unit -> {
            SearchLoaclFriendActivity.open(getContext());
        });
    }

    private void loadFriends() {
        ThreadUtils.execute(() -> {
            List<MFriend> friendList = new ArrayList<>();
            int offset = 0;
            // offset counts pages, not rows; each request starts at offset * limit, so the third
            // page (offset 2) starts at 1000.
            int limit = 500;
            // Page through the friend list; a failed or missing reply ends it, an error retries the
            // same page
            while (true) {
                try {
                    CommandFeature feature = ClientService.getFriendListV2(offset * limit, limit, ClientService.TIME_OUT_LONG);
                    if (feature.hasResponse()) {
                        Command response = feature.getResponse();
                        if (response.getBooleanParam("result")) {
                            List<Map<String, Object>> list = response.getParam("list", List.class);
                            // Each friend is tagged with the current UserInfoBean id as the owner
                            // before it is collected.
                            for (Map<String, Object> friendMap : list) {
                                MFriend friend = parse(friendMap);
                                friend.setLoginUserId(UserInfoBean.getId());
                                friendList.add(friend);
                            }
                            // A page shorter than limit is the last one, and only then is the
                            // whole collected list saved with one saveAll. With 1200 friends the
                            // pages are 500, 500 and 200, and saving happens after the third. When
                            // the total is an exact multiple of 500, an extra page with 0 entries
                            // triggers the save. A break on a failed or missing reply saves
                            // nothing.
                            if (list.size() < limit) {
                                System.out.println("friendList - > " + friendList.size());
                                long start = System.currentTimeMillis();
                                MFriendService.getInstance().saveAll(friendList);
                                System.out.println("ceshi333 2: " + (System.currentTimeMillis() - start));
                                break;
                            }
                            offset++;
                            continue;
                        }
                    }
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    // Removes the friends added from the failed page (index offset * limit
                    // onward), so retrying that page does not add them twice. With offset 1 the
                    // first 500 stay. The retry starts after 1 second.
                    friendList.subList(offset * limit, friendList.size()).clear();
                    ThreadUtils.sleep(1000);
                }
            }
        });

    }

    /**
     * Maps the single-letter keys f, n, h, l and r to fid, nickname, avatar, first letter and
     * alias.
     */
    public static MFriend parse(Map<String, Object> map) {
        MFriend friend = new MFriend();
        friend.setFid(MapUtils.getString(map, "f"));
        friend.setNickname(MapUtils.getString(map, "n"));
        friend.setAvatar(MapUtils.getString(map, "h"));
        friend.setFirstLetter(MapUtils.getString(map, "l"));
        friend.setAlias(MapUtils.getString(map, "r"));
        return friend;
    }


    /**
     * 初始化字母导航
     */
    private void initIndexBar(View root) {
        mIndexBar = root.findViewById(R.id.index_bar);
        // Only a letter change acts, by scrolling the list; touch up and down events are ignored.
        mIndexBar.setOnIndexLetterChangedListener(new LetterIndexBar.OnIndexLetterChangedListener() {
            @Override
            public void onLetterChanged(CharSequence letter, int position, float y) {
                scrollByLetter(letter.toString());
            }

            @Override
            public void onTouched(boolean down) {

            }
        });

    }

    @Override
    protected void titleMoreClick(View view) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the new-friend unread indicator every time the fragment resumes.
        MNewFriendService.getInstance().postNewFriendUnreadUI();
    }

    /**
     * 滚动到匹配title和靠近title的位置
     */
    public void scrollByLetter(String letter) {
        // Jumps with scrollToPosition, not smoothly, so the custom smooth scroller above is not
        // used here.
        int position = adapter.getListPosition(letter);
        mLvContactsList.scrollToPosition(position);
    }

    /**
     * A plain data holder for one list row, not a fragment. The type decides which fields are set:
     * user rows carry an MFriend with star false, letter rows carry only the first letter, and the
     * new-friend head and bottom rows carry only their type.
     */
    public static class FriendItemFragment {

        public static final int ITEM_TYPE_LETTER = 0;
        public static final int ITEM_TYPE_USER = 1;
        public static final int ITEM_TYPE_NEW_FRIEND = 2;
        public static final int ITEM_TYPE_BOTTEM = 3;
        String name;
        String avatar;
        String firstLetter;
        boolean isStar;
        int type;
        String id;
        boolean isAlreadyMember;
        MFriend friend;

        public static FriendItemFragment build(MFriend user) {
            FriendItemFragment item = new FriendItemFragment();
            item.setType(ITEM_TYPE_USER);
            item.setFriend(user);
            item.setStar(false);
            return item;
        }

        public static FriendItemFragment buildHeadItem() {
            FriendItemFragment item = new FriendItemFragment();
            item.setType(ITEM_TYPE_NEW_FRIEND);
            return item;
        }

        public static FriendItemFragment buildLetter(String firstLetter) {
            FriendItemFragment item = new FriendItemFragment();
            item.setFirstLetter(firstLetter);
            item.setType(ITEM_TYPE_LETTER);
            return item;
        }

        public static FriendItemFragment buildBottem() {
            FriendItemFragment item = new FriendItemFragment();
            item.setType(ITEM_TYPE_BOTTEM);
            return item;
        }

        public boolean isAlreadyMember() {
            return isAlreadyMember;
        }

        public void setAlreadyMember(boolean alreadyMember) {
            isAlreadyMember = alreadyMember;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getAvatar() {
            return avatar;
        }

        public void setAvatar(String avatar) {
            this.avatar = avatar;
        }

        public void setName(String name) {
            this.name = name;
        }


        public String getFirstLetter() {
            return firstLetter;
        }

        public void setFirstLetter(String firstLetter) {
            this.firstLetter = firstLetter;
        }

        public boolean isStar() {
            return isStar;
        }

        public void setStar(boolean star) {
            isStar = star;
        }

        public void setType(int type) {
            this.type = type;
        }

        public String getName() {
            return name;
        }

        public int getType() {
            return type;
        }

        public MFriend getFriend() {
            return friend;
        }

        public void setFriend(MFriend friend) {
            this.friend = friend;
        }

    }
}
