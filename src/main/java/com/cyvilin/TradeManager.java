/*
 * Keeps the user's wallet state in static fields and formats cent amounts for display. getWallet
 * polls the wallet-detail request on a background thread until it learns whether a pay password
 * exists, and stores the balance. clear resets both fields so that the next getWallet polls again.
 */
package com.cyvilin;

import com.moe.core.utils.ThreadUtils;
import com.moe.network.ClientService;
import com.moe.network.client.feature.CommandFeature;
import com.moe.network.utils.Command;

import java.text.DecimalFormat;

public class TradeManager {

    //用户是否有提现密码
    public static int hasPayPassword = 0;

    //用户钱包余额
    public static long moneyTotalCount = 0;

    //获取钱包详情
    public static void getWallet() {

        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                // hasPayPassword is 0 while unknown, 1 with a password and 2 without; a failed or
                // empty reply keeps it at 0 and retries after one second.
                while (hasPayPassword == 0) {
                    CommandFeature request = ClientService.getWalletDetail();
                    if (request.hasResponse()) {
                        Command command = request.getResponse();
                        if (command.getBooleanParam("result")) {
                            moneyTotalCount = command.getLongParam("balance");
                            if (command.getBooleanParam("hasPayPassword")) {
                                hasPayPassword = 1;
                            } else {
                                hasPayPassword = 2;
                            }
                            // Returning skips the message below, which prints only when the flag
                            // is already non-zero as the loop condition is checked.
                            return;
                        } else {
                            System.out.println("钱包详情请求失败1 retry");
                            hasPayPassword = 0;
                        }
                    } else {
                        System.out.println("钱包详情请求失败2");
                        hasPayPassword = 0;
                    }

                    ThreadUtils.sleep(1000);
                }

                System.out.println("已经有钱包密码钱包详情请求打断");
            }
        });
    }

    public static void clear() {
        hasPayPassword = 0;
        moneyTotalCount = 0;
    }

    /**
     * @return money string
     */
    public static String formatMoney(long money, boolean withSign) {

        // Zero and positive amounts both get "+".
        String sign = "+";
        if (money < 0) {
            sign = "-";
        }

        money = Math.abs(money);

        // Amounts are in cents: 12345 gives yuan 123 and fen 45, printed "123.45", while 123456
        // takes the grouped branch and gives "1,234.56". Fen is always written as two digits, so 5
        // cents prints "0.05".
        long yuan = money / 100;
        DecimalFormat decimalFormat = new DecimalFormat("##,###,###");//格式化设置

        String moneyInt = "";
        if (money <= 99999) {
            long fen = money % 100;
            moneyInt = yuan + "." + fen / 10 + "" + fen % 10;
        } else {
            moneyInt = decimalFormat.format(yuan);
            long fen = money % 100;
            moneyInt = moneyInt + "." + fen / 10 + "" + fen % 10;
        }
        System.out.println(money);

        if (withSign) {
            return sign + moneyInt;
        }
        return moneyInt;
    }
}
