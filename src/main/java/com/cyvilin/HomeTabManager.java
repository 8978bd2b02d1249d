/*
 * Builds the home screen's tab list, with one optional tab whose presence and label come from a
 * remote call. getUrl clears urlList and fetches a JSON document asynchronously with OkHttp. It
 * fills urlList and the JINNANG label from the response, then calls initHomeTab from the callback
 * whether the request succeeded or failed. initHomeTab rebuilds the shared static itemTabList,
 * adding the extra tab only when urlList is non-empty, so callers see the result only after that
 * callback has run.
 */
package com.cyvilin;

import com.moe.network.utils.JsonUtils;
import com.moe.network.utils.MapUtils;
import com.moe.www.R;
import com.moe.www.fragment.BaseFragment;
import com.moe.www.fragment.WebViewFragment;
import com.moe.www.fragment.home.CommunicateListFragment;
import com.moe.www.fragment.home.FriendListFragment;
import com.moe.www.fragment.home.MeFragment;
import com.moe.www.fragment.home.WebViewExtFragment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;

/**
 * 首页，选项卡管理
 */
public class HomeTabManager {

    public static final String DISCOVER = "主页";
    public static final String COMMUNICATELIST_LIST = "消息";
    public static final String CONTACTS_LIST = "通讯录";
    public static final String ME = "我的";
    /**
     * Not final: getUrl overwrites it with the response's "name" value before parsing the list, so
     * a response whose list then fails to parse still changes this label.
     */
    public static String JINNANG = "锦囊";

    /**
     * Rebuilt in place by initHomeTab; it holds four tabs, or five when urlList has entries.
     */
    public static ArrayList<HomeTabItem> itemTabList = new ArrayList<>();
    /**
     * Filled by getUrl and tested by initHomeTab to decide whether the JINNANG tab exists.
     */
    public static ArrayList<UrlModel> urlList = new ArrayList<>();

    /**
     * Refills itemTabList in a fixed order: DISCOVER, COMMUNICATELIST_LIST, CONTACTS_LIST, then
     * JINNANG only if urlList is non-empty, and ME last. Every item gets a new fragment instance,
     * so a rebuild replaces all fragments. A response listing two URLs yields five tabs with
     * JINNANG at index 3, while an empty list or a failed request yields four tabs with ME at
     * index 3.
     */
    private static void initHomeTab() {
        System.out.println("urls --> list size : " + HomeTabManager.urlList.size());
        itemTabList.clear();
        itemTabList.add(new HomeTabItem(DISCOVER, BaseFragment.newInstance(WebViewFragment.class),
                R.drawable.icon_tab_0_on2, R.drawable.icon_tab_0_off2));
        itemTabList.add(new HomeTabItem(COMMUNICATELIST_LIST, BaseFragment.newInstance(CommunicateListFragment.class),
                R.drawable.icon_tab_1_on2, R.drawable.icon_tab_1_off2));
        itemTabList.add(new HomeTabItem(CONTACTS_LIST, BaseFragment.newInstance(FriendListFragment.class),
                R.drawable.icon_tab_2_on2, R.drawable.icon_tab_2_off2));

        // JINNANG is read at this moment, so the label assigned in onResponse before this call is
        // the one used.
        if (urlList.size() > 0) {
            itemTabList.add(new HomeTabItem(JINNANG, BaseFragment.newInstance(WebViewExtFragment.class),
                    R.drawable.icon_tab_4_on, R.drawable.icon_tab_4_off));
        }

        itemTabList.add(new HomeTabItem(ME, BaseFragment.newInstance(MeFragment.class),
                R.drawable.icon_tab_3_on2, R.drawable.icon_tab_3_off2));
    }

    public static void getUrl() {
        // Cleared before the request so that a failed call leaves the list empty and initHomeTab
        // omits the extra tab.
        urlList.clear();
        OkHttpClient httpClient = new OkHttpClient().newBuilder()
                .writeTimeout(6, TimeUnit.SECONDS).build();
        Request request = new Request.Builder()
                .url("http://server.example:5010/api/getJnPageV2")
                .get()
                .build();
        final Call call = httpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                // A network failure still builds the tabs, without JINNANG since urlList was just
                // cleared.
                initHomeTab();
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                // Reads the whole body; an IOException here leaves onResponse before initHomeTab
                // runs.
                String body = response.body().string();
                try {
                    Map<String, Object> data = JsonUtils.toMap(body);
                    // Expected shape: an object with "name" and a "list" array of objects, each
                    // holding "id", "url" and "title".
                    HomeTabManager.JINNANG = MapUtils.getString(data, "name");
                    List<Map<String, Object>> list = (List<Map<String, Object>>) MapUtils.getObject(data, "list");
                    for (int i = 0; i < list.size(); i++) {
                        Map<String, Object> item = list.get(i);
                        UrlModel model = new UrlModel();
                        model.setId(MapUtils.getIntValue(item, "id"));
                        model.setUrl(MapUtils.getString(item, "url"));
                        model.setTitle(MapUtils.getString(item, "title"));
                        HomeTabManager.urlList.add(model);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any parse error, including a missing or non-array "list", drops entries
                    // already added, so the tab is not shown with partial data.
                    HomeTabManager.urlList.clear();
                }

                System.out.println(" body - > " + body);
                System.out.println(" body list - > " + urlList);
                // Runs on OkHttp's callback thread, not the main thread.
                initHomeTab();
            }
        });
    }


    /**
     * One entry of the response's list; getUrl sets id, url and title but never packID.
     */
    public static class UrlModel {

        /**
         * 打包id
         */
        String packID;
        /**
         * URL ID
         */
        int id;
        String url;
        String title;

        public String getPackID() {
            return packID;
        }

        public void setPackID(String packID) {
            this.packID = packID;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        @Override
        public String toString() {
            return "UrlModel{" +
                    "packID='" + packID + '\'' +
                    ", id=" + id +
                    ", url='" + url + '\'' +
                    ", title='" + title + '\'' +
                    '}';
        }
    }


    public static class HomeTabItem {

        /**
         * Tab label, taken from the HomeTabManager constants.
         */
        private String tag;
        private BaseFragment fragment;
        /**
         * 图标
         */
        private int selectIcon;
        /**
         * Drawable for the unselected state; selectIcon holds the selected one, matching the
         * _on/_off pairs passed in initHomeTab.
         */
        private int normalIcon;

        public HomeTabItem(String tag, BaseFragment fragment, int selectIcon, int normalIcon) {
            this.tag = tag;
            this.fragment = fragment;
            this.selectIcon = selectIcon;
            this.normalIcon = normalIcon;
        }

        public String getTag() {
            return tag;
        }

        public BaseFragment getFragment() {
            return fragment;
        }

        public int getSelectIcon() {
            return selectIcon;
        }

        public int getNormalIcon() {
            return normalIcon;
        }
    }
}
