/*
 * Builds a paged picker of the user's stored expression images. initEmotion splits the ExpManager
 * list into pages of ten, each a five-column GridView, hands them to the ViewPager through
 * EmotionPagerAdapter and sizes the indicator to the page count. Tapping an image sends its path
 * as a type-2 message to the current room. Long-pressing asks for confirmation, removes the item
 * through ExpManager and rebuilds every page on success. initEmotion runs first from initView and
 * again on each "exp_add" post, so mViewPager and mIndicator must already be bound whenever it is
 * called.
 */
package com.moe.www.fragment;

import android.arch.lifecycle.Observer;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.db.model.MUser;
import com.db.service.MUserService;
import com.moe.core.utils.ExpManager;
import com.moe.core.utils.ImageUtil;
import com.moe.core.utils.ToastUtil;
import com.moe.core.utils.dialog.ConfirmDialog;
import com.moe.livedatabus.LiveDataBus;
import com.moe.network.MConstant;
import com.moe.widget.UIKits;
import com.moe.widget.listener.OnMultiClickListener;
import com.moe.widget.view.EmotionPagerAdapter;
import com.moe.widget.view.ViewPagerIndicatorView;
import com.moe.www.R;
import com.moe.www.activity.BaseActivity;
import com.moe.www.dao.MoeRoomDao;
import com.evsarix.MessageSendProvider;

import java.util.ArrayList;
import java.util.List;

public class EmotiomExpFragment extends BaseFragment {


    private ViewPager     mViewPager;

    private ViewPagerIndicatorView mIndicator;

    private EmotionPagerAdapter emotionPagerGvAdapter;

    private MUser user;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_complate_emotion;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        user = MUserService.getInstance().find();

        // Every value posted to "exp_add" rebuilds all pages. The observer is bound to this view's
        // lifecycle, so it goes with the view.
        LiveDataBus.get().with("exp_add", String.class).observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(@Nullable String info) {
                initEmotion();
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // initView must run before initListener, because the page listener is added to the
        // mViewPager that initView looks up.
        initView(view);
        initListener();
        return view;
    }



    @Override
    protected void titleMoreClick(View view) {
    }

    protected void initView(View view) {
        mViewPager = view.findViewById(R.id.vp_complate_emotion_layout);
        mIndicator = view.findViewById(R.id.indicator);

        initEmotion();
    }

    protected void initListener() {
        mViewPager.addOnPageChangeListener(new PageChange());
    }

    private class PageChange implements ViewPager.OnPageChangeListener {
        /**
         * Starts at 0 to match the first page shown after setAdapter; each selection then animates
         * from the last stored position.
         */
        int oldPagerPos = 0;

        public PageChange() {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {

            // Animates the indicator from the previously selected page to the new one, then
            // remembers the new page as the next starting point.
            mIndicator.playByStartPointToNext(oldPagerPos, position);
            oldPagerPos = position;
        }
    }


    private void initEmotion() {
        int screenWidth = UIKits.getScreenWidth(getActivity());
        int spacingWidth = UIKits.dip2Px(getActivity(), 4.0F);
        // Five columns with eight spacing gaps in total. For example, with a 1080 px screen and
        // spacingWidth of 12, (1080 - 96) / 5 = 196 by integer division, and gvHeight = 196 * 2 +
        // 12 = 404, which fits two rows of five.
        int itemWidth = (screenWidth - spacingWidth * 8) / 5;
        int gvHeight = itemWidth * 2 + spacingWidth;
        List<GridView> pagerViews = new ArrayList<>();
        List<ExpManager.ExpModel> itemList = new ArrayList<>();
        // Cuts the list into chunks of ten, which is two rows of five. A fresh list is started
        // after each full chunk so every grid keeps its own items.
        for (ExpManager.ExpModel model : ExpManager.getExpModelList()) {
            itemList.add(model);
            if (itemList.size() == 10) {
                pagerViews.add(createEmotionGridView(itemList, screenWidth, spacingWidth, itemWidth, gvHeight));
                itemList = new ArrayList<>();
            }
        }

        // Adds the remainder as a last, shorter page. For example, 23 items give pages of 10, 10
        // and 3. An empty model list gives zero pages and an indicator initialised with 0.
        if (itemList.size() > 0) {
            pagerViews.add(createEmotionGridView(itemList, screenWidth, spacingWidth, itemWidth, gvHeight));
        }
        mIndicator.initIndicator(pagerViews.size());

        // A new adapter and new grids are built on every call, so a rebuild replaces all pages
        // rather than updating them in place.
        emotionPagerGvAdapter = new EmotionPagerAdapter(pagerViews);
        mViewPager.setAdapter(emotionPagerGvAdapter);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mViewPager.setLayoutParams(params);
    }

    private GridView createEmotionGridView(List<ExpManager.ExpModel> itemList, int screenWidth, int spacingWidth,int itemWidth, int gvHeight) {
        GridView gridView = new GridView(getActivity());
        gridView.setSelector(android.R.color.transparent);
        gridView.setNumColumns(5);
        // These spacings are fixed at 20 px and do not use the spacingWidth computed in
        // initEmotion.
        gridView.setHorizontalSpacing(20);
        gridView.setVerticalSpacing(20);
        // Full screen width and exactly two rows high, as computed in initEmotion.
        gridView.setLayoutParams(new ViewGroup.LayoutParams(screenWidth, gvHeight));
        gridView.setAdapter(new ExpGridViewAdapter(getActivity(), itemList, itemWidth));
        return gridView;
    }

    /**
     * Backs a single page: expModelList holds at most the ten items for that grid, and positions
     * are local to the page.
     */
    class ExpGridViewAdapter extends BaseAdapter {

        private Context mContext;

        private List<ExpManager.ExpModel> expModelList;

        private int itemWidth;

        public ExpGridViewAdapter(Context context,
                                  List<ExpManager.ExpModel> selectExpModelList, int itemWidth) {
            this.mContext = context;
            this.expModelList = selectExpModelList;
            this.itemWidth = itemWidth;
        }

        public void setExpModelList(List<ExpManager.ExpModel> expList){
            this.expModelList = expList;
        }

        @Override
        public int getCount() {
            return expModelList.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public ExpManager.ExpModel getItem(int position) {
            return expModelList.get(position);
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            ExpHolder viewHolder;
            // Standard holder reuse: the ImageView lookup is done once per inflated row and cached
            // in the view's tag.
            if (view == null) {
                viewHolder = new ExpHolder();
                view = LayoutInflater.from(mContext).inflate(R.layout.item_exp_img, null);
                viewHolder.mIvExpImg = view.findViewById(R.id.image_exp);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ExpHolder) view.getTag();
            }

            String path = expModelList.get(position).getPath();

            // Any path containing "gif" anywhere, in any case, is loaded through getImgUrl. All
            // other paths are loaded through getLittleImgUrl.
            if(path.toLowerCase().contains("gif")){
                ImageUtil.loadRoundCornerImg(MConstant.getImgUrl(path), viewHolder.mIvExpImg, 5);
            }else{
                ImageUtil.loadRoundCornerImg(MConstant.getLittleImgUrl(path), viewHolder.mIvExpImg, 5);
            }
            // Listeners are reassigned on every bind, so a recycled view always acts on its
            // current position.
            viewHolder.mIvExpImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendMessage(expModelList.get(position).getPath(), 2);
                }
            });
            viewHolder.mIvExpImg.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    ConfirmDialog confirmDialog = new ConfirmDialog((BaseActivity) getActivity(), "确认删除");

                    confirmDialog.setOnOkListener(new OnMultiClickListener() {
                        @Override
                        public void onMultiClick(View v) {
                            confirmDialog.disMiss();
                            // The item is removed by its id. On success the whole pager is rebuilt
                            // from ExpManager, so the removed image disappears from every page.
                            ExpManager.removeExp(expModelList.get(position).getId(), new ExpManager.OnExpResultListener() {
                                @Override
                                public void onSuccess() {
                                    ToastUtil.showSuccessToast("操作成功");
                                    initEmotion();
                                    notifyDataSetChanged();
                                }
                                @Override
                                public void onFailure() {
                                    ToastUtil.showErrorToast("操作失败");
                                }
                            });
                        }
                    });
                    confirmDialog.show();
                    // Returning true consumes the long press, so the tap handler does not also
                    // send the image.
                    return true;
                }
            });

            return view;
        }

    }

    class ExpHolder {
        public ImageView mIvExpImg;
    }

    private void sendMessage(String path, int typr) {
        // A null or empty path sends nothing.
        if (TextUtils.isEmpty(path)) {
            return;
        }
        MessageSendProvider.sendMessage(MoeRoomDao.getCurrentRoomID(), MoeRoomDao.getCurrentRoomType(), path, typr);
    }

}
