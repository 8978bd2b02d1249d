/*
 * Shows the wallet balance and a paged list of transaction orders. Each resume resets paging and
 * triggers a pull refresh. Both the refresh and load-more listeners call getOrderBookList, which
 * queries ClientService on a ThreadUtils worker. That method turns each returned map into an
 * OrderModel, stores the balance in TradeManager.moneyTotalCount, and posts the results back to
 * the UI thread. The shared orderPageNumber field tracks the next page: page 0 replaces the
 * adapter list and later pages append to it. A loading overlay fades out after the first
 * successful response, and failures before that point go to ToastUtil.showErrorAndFinishPage
 * instead of a plain toast.
 */
package com.moe.www.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jakewharton.rxbinding3.view.RxView;
import com.moe.core.utils.Constant;
import com.moe.core.utils.ThreadUtils;
import com.moe.core.utils.ToastUtil;
import com.moe.core.utils.dialog.ConfirmDialog;
import com.moe.network.ClientService;
import com.moe.network.client.feature.CommandFeature;
import com.moe.network.utils.Command;
import com.moe.network.utils.MapUtils;
import com.moe.widget.smart_refresh_util.SmartRefreshLayout;
import com.moe.widget.smart_refresh_util.api.RefreshLayout;
import com.moe.widget.smart_refresh_util.footer.ClassicsFooter;
import com.moe.widget.smart_refresh_util.listener.OnLoadMoreListener;
import com.moe.widget.smart_refresh_util.listener.OnRefreshListener;
import com.moe.widget.view.ContextMenuItem;
import com.moe.widget.view.SHContextMenu;
import com.moe.www.R;
import com.cyvilin.TradeManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class WalletActivity extends BaseActivity {

    /**
     * Overlay that covers the content until the first successful load; dissmissLoadingFrame fades
     * it and then sets it GONE.
     */
    private FrameLayout mFlLoadingFrame;

    private ImageView mIvWalletMore;
    /**
     * Hosts pull-to-refresh and load-more; its two listeners are the only places that start paged
     * requests from user gestures.
     */
    SmartRefreshLayout mRefreshFrame;
    private RecyclerView mRvList;
    private TextView mTvTotalMoney;
    private LinearLayout mWalletCardRoot;
    OrderAdapter orderAdapter;
    /**
     * Zero-based index of the next page for load-more; page n starts at offset n *
     * ORDER_PAGE_SIZE. It is written by onResume, the refresh listener and the UI-thread result
     * handler.
     */
    int orderPageNumber;
    private SHContextMenu shContextMenu;

    /**
     * Rows requested per call; a returned page shorter than this is treated as the last one and
     * switches load-more off.
     */
    public static final int ORDER_PAGE_SIZE = 20;
    private ConfirmDialog confirmDialog;

    /**
     * True until the first successful response has faded the overlay; while true, a failed request
     * uses the error-and-finish path instead of a toast.
     */
    boolean firstTimeIn = true;


    /**
     * Starts the screen with a plain intent and no extras.
     */
    public static void open(Context context) {
        Intent intent = new Intent(context, WalletActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_wallet;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The menu must exist before visibleWalletDetail wires the more icon to it, which happens
        // after each successful load.
        initPopMenu();
        initViews();


    }

    private void initViews() {
        mFlLoadingFrame = findViewById(R.id.fl_loading_frame);
        mIvWalletMore = findViewById(R.id.iv_title_wallet_more);

        mRefreshFrame = findViewById(R.id.rf_frame_order_list);

        mRvList = findViewById(R.id.rv_list_order_list);
        mTvTotalMoney = findViewById(R.id.tv_total_money);
        mWalletCardRoot = findViewById(R.id.ll_wallet_card_root);
        // Rows default to full width and content height, so item layouts are not squeezed to
        // wrap_content width.
        mRvList.setLayoutManager(new LinearLayoutManager(this) {
            @Override
            public RecyclerView.LayoutParams generateDefaultLayoutParams() {
                return new RecyclerView.LayoutParams(
                        RecyclerView.LayoutParams.MATCH_PARENT,
                        RecyclerView.LayoutParams.WRAP_CONTENT
                );
            }
        });
        orderAdapter = new OrderAdapter(this);
        mRvList.setAdapter(orderAdapter);

        mRefreshFrame.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // Resetting the counter asks for the first page, which the result handler puts in
                // place of the list instead of appending it.
                orderPageNumber = 0;
                getOrderBookList(orderPageNumber);
                System.out.println(" on refresh wallet");
            }
        });
        // Load-more requests the page held in orderPageNumber without changing it; only the result
        // handler advances the counter, so a failed request retries the same page next time.
        mRefreshFrame.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                getOrderBookList(orderPageNumber);
                System.out.println(" on load wallet");
            }
        });

        mRefreshFrame.setRefreshFooter(new ClassicsFooter(this));

    }



    @Override
    protected void onResume() {
        super.onResume();
        // The counter is reset here as well as in the refresh listener, so every return to the
        // screen starts paging from the first page again.
        orderPageNumber = 0;
        mRefreshFrame.autoRefresh();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the pay-password screen reloads; page 0 replaces the whole
        // list. Other request codes and results are ignored.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case Constant.RequestKey.R_KEY_SET_PAY_PW: {
                    getOrderBookList(0);
                }
                break;
                default:

            }
        }
    }

    private void initPopMenu() {
        shContextMenu = new SHContextMenu(this);
        List<ContextMenuItem> itemList = new ArrayList<>();
        // The menu has a single entry, so the select listener opens ResetPayPwActivity whatever
        // position it receives.
        itemList.add(new ContextMenuItem(getResources().getDrawable(R.drawable.icon_password), "修改密码"));
        shContextMenu.setItemList(itemList);
        shContextMenu.setOnItemSelectListener(new SHContextMenu.OnItemSelectListener() {
            @Override
            public void onItemSelect(int position) {
                ResetPayPwActivity.open(WalletActivity.this);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (confirmDialog != null)
            confirmDialog.disMiss();
    }

    @SuppressLint("CheckResult")
    final void visibleWalletDetail() {
        // Reads the balance the worker stored just before posting this runnable, so it shows the
        // latest response.
        mTvTotalMoney.setText(TradeManager.formatMoney(TradeManager.moneyTotalCount, false));
        // throttleFirst passes only the first click within Constant.CLICK_DELAY milliseconds, so
        // rapid taps open the menu or the cash screen once. These subscriptions are made again on
        // every successful load.
        RxView.clicks(mIvWalletMore)
                .throttleFirst(Constant.CLICK_DELAY, TimeUnit.MILLISECONDS)
                .subscribe(unit -> shContextMenu.showMenu());
        RxView.clicks(mWalletCardRoot)
                .throttleFirst(Constant.CLICK_DELAY, TimeUnit.MILLISECONDS)
                .subscribe(unit -> RequestCashActivity.open(this));
    }

    final void dissmissLoadingFrame() {
        // Fades from full opacity to transparent over 500 ms; the end callback then sets the
        // overlay GONE so it no longer takes space or touches.
        final AlphaAnimation loadingAnimation = new AlphaAnimation(1.f, 0.f);
        loadingAnimation.setDuration(500);
        mFlLoadingFrame.startAnimation(loadingAnimation);
        loadingAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mFlLoadingFrame.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }


    /**
     * 获取交易订单
     */
    private void getOrderBookList(final int pageNumber) {
        // The network call runs off the UI thread; every view update below is posted back with
        // runOnUiThread.
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                // Converts the page index to an offset and limit; for example, page 2 requests 20
                // rows starting at offset 40.
                CommandFeature resultFeature = ClientService.orderBookList(pageNumber * ORDER_PAGE_SIZE, ORDER_PAGE_SIZE);
                // No response at all is handled by the outer else branch; a response whose
                // "result" flag is false is handled by the inner else.
                if (resultFeature.hasResponse()) {
                    Command resultCommand = resultFeature.getResponse();
                    if (resultCommand.getBooleanParam("result")) {
                        Map<String, Object> walletMap = resultCommand.getParam("wallet", Map.class);
                        // The balance is stored before the rows are parsed and is shown later by
                        // visibleWalletDetail on the UI thread.
                        TradeManager.moneyTotalCount = MapUtils.getLongValue(walletMap, "balance");
                        List orderList = resultCommand.getParam("list", List.class);
                        final ArrayList<OrderModel> arrayList = new ArrayList<>();
                        // Each row map becomes one OrderModel, in server order; money is read with
                        // getIntValue while orderType and status come from getInteger.
                        for (Map<String, Object> map : (List<Map<String, Object>>) orderList) {
                            OrderModel orderModel = OrderModel.build(
                                    MapUtils.getString(map, "orderId"),
                                    MapUtils.getString(map, "fromId"),
                                    MapUtils.getString(map, "toId"),
                                    MapUtils.getInteger(map, "orderType"),
                                    MapUtils.getIntValue(map, "money"),
                                    MapUtils.getInteger(map, "status"),
                                    MapUtils.getString(map, "remark"),
                                    MapUtils.getLongValue(map, "orderTime"),
                                    MapUtils.getString(map, "ext1")
                            );
                            arrayList.add(orderModel);

                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                visibleWalletDetail();
                                // The first page marks a refresh, so the list is replaced, not
                                // appended. Setting the counter to 1 makes the next load-more ask
                                // for offset 20.
                                if (pageNumber == 0) {
                                    System.out.println("wallet orderPageNumber    : " + orderPageNumber);
                                    orderPageNumber = 1;
                                    orderAdapter.setList(arrayList);
                                    mRefreshFrame.setEnableLoadMore(true);
                                    orderAdapter.notifyDataSetChanged();
                                    System.out.println("wallet  -----   3 :" + orderPageNumber);
                                    mRefreshFrame.finishRefresh();
                                } else {
                                    System.out.println("wallet orderPageNumber    2  : " + arrayList.size());
                                    // Later pages append. A page shorter than ORDER_PAGE_SIZE is
                                    // the last one, so load-more is switched off and the counter
                                    // stays put; a full page moves the counter past it, e.g. a
                                    // full page 1 sets it to 2.
                                    orderAdapter.addList(arrayList);
                                    if (arrayList.size() < ORDER_PAGE_SIZE) {
                                        mRefreshFrame.setEnableLoadMore(false);
                                        System.out.println("wallet  -----   4 " + orderPageNumber);

                                    } else {
                                        orderPageNumber = pageNumber + 1;
                                        mRefreshFrame.setEnableLoadMore(true);
                                    }
                                    orderAdapter.notifyDataSetChanged();
                                    System.out.println("wallet  -----   5 " + orderPageNumber);

                                    // Ends the load-more spinner that the listener started.
                                    mRefreshFrame.finishLoadMore();
                                }
                            }
                        });

                        // The flag is read here on the worker thread but cleared on the UI thread,
                        // after the fade has been started.
                        if (firstTimeIn) {
                            runOnUiThread(() -> {
                                dissmissLoadingFrame();
                                firstTimeIn = false;
                            });
                        }


                    } else {
                        // The server answered but refused. Both spinners are stopped because this
                        // path does not check whether a refresh or a load-more started the
                        // request.
                        System.out.println("wallet : " + resultCommand.toString());
                        runOnUiThread(() -> {
                            mRefreshFrame.finishRefresh();
                            mRefreshFrame.finishLoadMore();
                            // Before any successful load the overlay is still up, so
                            // showErrorAndFinishPage is used; afterwards a toast is enough.
                            if (firstTimeIn)
                                ToastUtil.showErrorAndFinishPage(WalletActivity.this, "网络请求失败，请稍后重试");
                            else
                                ToastUtil.showErrorToast("网络请求失败，请稍后重试");

                        });
                    }

                } else {
                    // No response was received; handled the same way as a refused response.
                    System.out.println("wallet order list : 失败 ");
                    runOnUiThread(() -> {
                        mRefreshFrame.finishRefresh();
                        mRefreshFrame.finishLoadMore();
                        if (firstTimeIn)
                            ToastUtil.showErrorAndFinishPage(WalletActivity.this, "网络请求失败，请稍后重试");
                        else
                            ToastUtil.showErrorToast("网络请求失败，请稍后重试");
                    });
                }

            }
        });

    }


    /**
     * setList swaps in the caller's list and addList appends to the current one; neither notifies
     * the RecyclerView, so callers call notifyDataSetChanged themselves, as the result handler
     * does.
     */
    class OrderAdapter extends RecyclerView.Adapter {
        private ArrayList<OrderModel> list = new ArrayList<>();

        /**
         * Keeps the given list object itself, so later addList calls grow that same list.
         */
        public void setList(ArrayList<OrderModel> list) {
            this.list = list;
        }

        public void addList(ArrayList<OrderModel> list) {
            this.list.addAll(list);
        }

        private Context mContext;

        public OrderAdapter(Context mContext) {
            this.mContext = mContext;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new OrderHolder(LayoutInflater.from(mContext).inflate(R.layout.item_order, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // Only OrderHolder is ever created by onCreateViewHolder, so the check always passes
            // for holders from this adapter.
            if (holder instanceof OrderHolder) {
                ((OrderHolder) holder).setOrderDetail(list.get(position));
            }
        }

        @Override
        public int getItemCount() {
            return list.size();
        }
    }

    /**
     * One transaction row as parsed from the server map, plus a display label derived from
     * orderType.
     */
    static class OrderModel {
        String orderId;
        String fromId;
        String toId;
        int orderType;
        int money;
        int status;
        String remark;
        long orderTime;
        String ext1;
        /**
         * Set only by build; stays null for order types outside 1 to 6.
         */
        String ordertypeDesc;


        public static OrderModel build(String orderId, String fromId, String toId, int orderType, int money, int status, String remark, long orderTime, String ext1) {
            OrderModel orderModel = new OrderModel();
            orderModel.orderId = orderId;
            orderModel.fromId = fromId;
            orderModel.toId = toId;
            orderModel.money = money;
            orderModel.status = status;
            orderModel.remark = remark;
            orderModel.orderTime = orderTime;
            orderModel.ext1 = ext1;
            orderModel.orderType = orderType;
            // Types 3 and 4 share one label; any other type not listed leaves ordertypeDesc null,
            // so the name view gets null text.
            switch (orderType) {
                case 3:
                case 4:
                    orderModel.ordertypeDesc = "红包";
                    break;
                case 1:
                    orderModel.ordertypeDesc = "提现";
                    break;
                case 5:
                    orderModel.ordertypeDesc = "充值";
                    break;
                case 2:
                    orderModel.ordertypeDesc = "转账";
                    break;
                case 6:
                    orderModel.ordertypeDesc = "红包退回";
                    break;
                default:
            }
            return orderModel;
        }


        /**
         * ordertypeDesc is left out because it is derived from orderType.
         */
        @Override
        public String toString() {
            return "OrderModel{" +
                    "orderId='" + orderId + '\'' +
                    ", fromId='" + fromId + '\'' +
                    ", toId='" + toId + '\'' +
                    ", orderType=" + orderType +
                    ", money=" + money +
                    ", status=" + status +
                    ", remark='" + remark + '\'' +
                    ", orderTime=" + orderTime +
                    ", ext1='" + ext1 + '\'' +
                    '}';
        }
    }

    /**
     * Binds one OrderModel to the row layout; views are looked up once in the constructor and
     * reused on each bind.
     */
    class OrderHolder extends RecyclerView.ViewHolder {
        private TextView orderName;
        private TextView orderRemark;
        private TextView orderMoney;
        private TextView orderTime;
        private RelativeLayout mRlRootView;

        public OrderHolder(@NonNull View itemView) {
            super(itemView);
            mRlRootView = itemView.findViewById(R.id.rl_order_item_root);
            orderName = itemView.findViewById(R.id.tv_order_type_name);
            orderRemark = itemView.findViewById(R.id.tv_order_remark);
            orderMoney = itemView.findViewById(R.id.tv_order_money);
            orderTime = itemView.findViewById(R.id.tv_order_time);


        }

        @SuppressLint("CheckResult")
        public void setOrderDetail(OrderModel orderModel) {
            orderName.setText(orderModel.ordertypeDesc);
            // Concatenating with "" turns a null remark into the text "null" rather than passing
            // null to setText.
            orderRemark.setText("" + orderModel.remark);
            orderMoney.setText(TradeManager.formatMoney(orderModel.money, true));
            // Positive amounts use the orange-red pair and zero or negative amounts the green
            // pair; within each pair, status 1 picks the first colour and any other status the
            // second.
            if (orderModel.money > 0) {
                if (orderModel.status == 1) {
                    orderMoney.setTextColor(itemView.getContext().getResources().getColor(R.color.color_orenge_red_DA4D3A));
                } else {
                    orderMoney.setTextColor(itemView.getContext().getResources().getColor(R.color.color_orenge_red_EDB4AE));
                }
            } else {

                if (orderModel.status == 1) {
                    orderMoney.setTextColor(itemView.getContext().getResources().getColor(R.color.color_green_96EC68));
                } else {
                    orderMoney.setTextColor(itemView.getContext().getResources().getColor(R.color.color_green_CEF6BD));
                }
            }
            // Formats orderTime as epoch milliseconds in the device's default time zone, without
            // the year.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM-dd HH:mm:ss");
            orderTime.setText(simpleDateFormat.format(new Date(orderModel.orderTime)));
            // A new throttled click subscription is made on every bind; the handler's body runs
            // only for order types other than 1, 3, 4 and 5.
            RxView.clicks(mRlRootView).throttleFirst(Constant.CLICK_DELAY, TimeUnit.MILLISECONDS).subscribe(unit -> {
                if (orderModel.orderType != 1
                        && orderModel.orderType != 3
                        && orderModel.orderType != 4
                        && orderModel.orderType != 5) {
                    int orderType = orderModel.orderType;
                }
            });

        }
    }
}
