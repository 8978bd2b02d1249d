/*
 * Integer codes for wallet order kinds, 1 through 7: withdrawal, trade, red packets sent and
 * received, top-up, and the two return cases.
 */
package com.cyvilin;

public interface OrderType {

    /**
     * 提现
     */
    int ORDER_TYPE_GET_CASH = 1;

    /**
     * 交易
     */
    int ORDER_TYPE_TRANS = 2;

    /**
     * 发红包
     */
    int ORDER_TYPE_SEND_RED_BAG = 3;

    /**
     * 收红包
     */
    int ORDER_TYPE_RECV_RED_BAG = 4;

    /**
     * 充值
     */
    int ORDER_TYPE_RECHARGE = 5;

    /**
     * 红包退回
     */
    int ORDER_TYPE_RED_BAG_RETURN = 6;

    /**
     * 提现退回
     */
    int ORDER_TYPE_GET_CASH_RETURN = 7;
}
