package com.cyvilin;

/**
 * @description : 交易类型
 */
public interface TradeType {

    /**
     * 普通的交易类型
     */
    int TRADE_TYPE_NORMAL = 1;

    /**
     * 拼手汽汇
     */
    int TRADE_TYPE_PIN_SHOU_QI = 2;
}
