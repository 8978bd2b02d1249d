/*
 * Integer codes for an order's state; 2 and 3 mark refund steps.
 */
package com.cyvilin;

/**
 * @description : 订单状态
 */
public class OrderState {

    int ORDER_STATE_OK = 1;

    /**
     * 退款申请
     */
    int ORDER_STATE_CASH_REQ = 2;

    /**
     * 提现退款
     */
    int ORDER_STATE_CASH_REFUNDS = 3;

}
