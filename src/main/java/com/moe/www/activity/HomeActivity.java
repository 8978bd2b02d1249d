/*
 * On creation it empties HomeTabManager's shared tab list and starts building it. A worker then
 * checks every 50 ms until the list ends with the ME tab, and builds the tab bar on the UI thread
 * from a copy of it. showTabs adds every tab's fragment hidden in one transaction, then select(0)
 * shows the first. select recolours the icons and labels, shows one fragment and sets the title to
 * that tab's tag. The static homeActivity points at the live instance.
 */
package com.moe.www.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvilin.HomeTabManager;
import com.moe.core.utils.ThreadUtils;
import com.moe.core.utils.ToastUtil;
import com.moe.livedatabus.ELiveDataBusKey;
import com.moe.livedatabus.LiveDataBus;
import com.moe.network.v1.AuthUser;
import com.moe.widget.view.ContextMenuItem;
import com.moe.widget.view.SHContextMenu;
import com.moe.www.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The home screen: the tabs HomeTabManager builds, a "+" menu (add a friend, create a group).
 * While it is alive an auth refusal arrives on LOGOUT, which sends the user back to the login
 * screen with the server's message.
 */
public class HomeActivity extends BaseActivity {
    /**
     * Only the instance that set it clears it in onDestroy. A newer HomeActivity created before an
     * older one is destroyed therefore keeps its reference.
     */
    public static HomeActivity homeActivity;

    private final List<View> tabViews = new ArrayList<>();
    private List<HomeTabManager.HomeTabItem> tabs;

    public static void open(Context context) {
        Intent intent = new Intent(context, HomeActivity.class);
        // NEW_TASK lets a non-activity context start it, and CLEAR_TOP drops any screens stacked
        // above an existing home.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_home;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        homeActivity = this;
        addTitleButton("+");
        // Observed with this activity as the lifecycle owner, so the logout handler only lives as
        // long as this screen.
        LiveDataBus.get().with(ELiveDataBusKey.LOGOUT.name(), String.class).observe(this, msg -> {
            ToastUtil.showErrorToast(msg);
            AuthUser.clearUserToken();
            EasyLoginActivity.open(this);
            finish();
        });
        // Cleared before getUrl, so the wait below cannot match a finished list left over from an
        // earlier HomeActivity.
        HomeTabManager.itemTabList.clear();
        HomeTabManager.getUrl();
        // getUrl builds itemTabList on OkHttp's thread and tells no one; 我的 is always added last.
        ThreadUtils.execute(() -> {
            List<HomeTabManager.HomeTabItem> list = HomeTabManager.itemTabList;
            // The loop ends only when the last item's tag equals ME. If that never happens, it
            // keeps checking until the activity is destroyed.
            while (list.isEmpty() || !HomeTabManager.ME.equals(list.get(list.size() - 1).getTag())) {
                if (isDestroyed()) {
                    return;
                }
                ThreadUtils.sleep(50);
            }
            runOnUiThread(() -> {
                // Checked again, since the activity may be destroyed between posting and running.
                if (!isDestroyed()) {
                    // A copy is kept, so later changes to the shared list cannot shift the indices
                    // that tabViews and select rely on.
                    showTabs(new ArrayList<>(list));
                }
            });
        });
    }

    private void showTabs(List<HomeTabManager.HomeTabItem> items) {
        tabs = items;
        LinearLayout bar = findViewById(R.id.ll_home_tabs);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < items.size(); i++) {
            HomeTabManager.HomeTabItem item = items.get(i);
            // Inflated against the bar so it gets that parent's layout params, then attached by
            // addView below.
            View tab = getLayoutInflater().inflate(R.layout.item_home_tab, bar, false);
            ((TextView) tab.findViewById(R.id.tv_tab_name)).setText(item.getTag());
            final int index = i;
            tab.setOnClickListener(v -> select(index));
            bar.addView(tab);
            tabViews.add(tab);
            transaction.add(R.id.fl_home_content, item.getFragment(), item.getTag()).hide(item.getFragment());
        }
        // Committed now so the fragments exist before select's show/hide transaction. State loss
        // is allowed because this is posted from a worker and may run after state is saved.
        transaction.commitNowAllowingStateLoss();
        select(0);
    }

    private void select(int index) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // tabs and tabViews share indices because showTabs appends to both in the same order.
        for (int i = 0; i < tabs.size(); i++) {
            HomeTabManager.HomeTabItem item = tabs.get(i);
            boolean selected = i == index;
            View tab = tabViews.get(i);
            ((ImageView) tab.findViewById(R.id.iv_tab_icon)).setImageResource(
                    selected ? item.getSelectIcon() : item.getNormalIcon());
            ((TextView) tab.findViewById(R.id.tv_tab_name)).setTextColor(selected ? Color.rgb(0x2F, 0x7F, 0xDD) : Color.GRAY);
            if (selected) {
                transaction.show(item.getFragment());
            } else {
                transaction.hide(item.getFragment());
            }
        }
        transaction.commitAllowingStateLoss();
        setTitleText(tabs.get(index).getTag());
    }

    @Override
    protected void moreClick(View view) {
        SHContextMenu menu = new SHContextMenu(this);
        menu.setItemList(Arrays.asList(new ContextMenuItem(null, "添加好友"), new ContextMenuItem(null, "创建群聊")));
        menu.setOnItemSelectListener(position -> {
            // Position 0 opens the friend search. Any other position opens group creation.
            if (position == 0) {
                SearchFriendActivity.open(this);
            } else {
                CreatGroupWithNameActivity.open(this);
            }
        });
        menu.showMenu();
    }

    @Override
    protected void onDestroy() {
        if (homeActivity == this) {
            homeActivity = null;
        }
        super.onDestroy();
    }
}
