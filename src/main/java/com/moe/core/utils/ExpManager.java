/*
 * Keeps expression entries in one static list and syncs that list with the server through
 * ClientService. requestExpList refills the list page by page on a ThreadUtils thread. addExp
 * checks for a duplicate path, asks the server to add the path, and appends the returned entry.
 * removeExp asks the server to delete an entry on a worker thread, then drops the matching local
 * entry. Every entry enters the list through parse, and results reach the user as toasts or as
 * OnExpResultListener callbacks posted to the main looper.
 */
package com.moe.core.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.moe.network.ClientService;
import com.moe.network.client.feature.CommandFeature;
import com.moe.network.utils.Command;
import com.moe.network.utils.MapUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ExpManager {
    private ExpManager instance = new ExpManager();
    /**
     * All the static methods share this list, and worker threads and the caller of addExp all
     * change it; getExpModelList hands out this same object.
     */
    private static ArrayList<ExpModel> expModelList = new ArrayList<>();
    /**
     * Page size for requestExpList, and also the threshold that decides whether another page is
     * fetched.
     */
    public static int EXP_LIMIT = 500;

    /**
     * 请求加载表情包列表
     */
    public static void requestExpList() {
        // ClientService.getExpList hands back its reply object directly, so the paging loop runs
        // on a ThreadUtils thread instead of the caller's thread.
        ThreadUtils.execute(() -> {
            int start = 0;
            int limit = EXP_LIMIT;
            while (true) {
                CommandFeature expListFeature = ClientService.getExpList(start, limit);
                if (expListFeature == null) {
                    break;
                }
                if (expListFeature.hasResponse()) {
                    // The list is cleared on the first page's response, before parsing; later
                    // pages are appended.
                    if (start == 0) {
                        expModelList.clear();
                    }
                    Command command = expListFeature.getResponse();

                    System.out.println("exp---- > command : " + command);
                    // Each element of the "list" parameter is one entry map, which parse reads for
                    // its id and path.
                    List<Map> list = command.getParam("list", List.class);
                    for (Map<String, Object> map : list) {

                        parse(map);
                    }
                    // A short page ends the loop, e.g. 120 entries < 500. A full page of 500
                    // requests the next page. A null fetch or one without a response stops
                    // without data.
                    if (list.size() < EXP_LIMIT) {
                        break;
                    }
                    // Advances by the page size, so successive full pages start at 0, 500, 1000.
                    start += limit;
                } else {
                    break;
                }


            }
        });
    }

    private ExpManager() {
    }

    public ExpManager getInstance() {
        return instance;
    }

    /**
     * Replaces the shared list reference outright, so later fetches, adds and removes work on the
     * supplied list.
     */
    public static void setExpModelList(ArrayList<ExpModel> _expModelList) {
        ExpManager.expModelList = _expModelList;
    }

    /**
     * 获取到当前的表情包列表
     *
     * @return
     */
    public static ArrayList<ExpModel> getExpModelList() {
        return expModelList;
    }

    /**
     * 添加表情
     *
     * @param context
     * @param path
     */
    public static boolean addExp(Context context, String path) {
        // Toasts must run on the main thread, so each toast is posted through this handler; addExp
        // itself runs on whatever thread calls it.
        Handler handler = new Handler(Looper.getMainLooper());
        System.out.println("exp---- > add path : " + path);
        // Duplicates match by exact path string. An existing path shows an error toast and returns
        // true without a server call, the same value a successful add returns.
        for (ExpModel expModel : expModelList) {
            if (expModel.getPath().equals(path)) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.showErrorToast("表情已存在");
                    }
                });
                return true;
            }
        }

        // The server call and the response check both run on the calling thread.
        CommandFeature commandFeature = ClientService.addExp(path);
        if (commandFeature.hasResponse()) {
            Command command = commandFeature.getResponse();
            // The server's boolean "result" decides success; on true the returned "exp" map is
            // parsed, and parsing appends it to the shared list.
            if (command.getBooleanParam("result")) {
                //添加到本地
                Map<String, Object> map = command.getParam("exp", Map.class);

                parse(map);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.showSuccessToast("表情添加成功");
                    }
                });
                return true;
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.showErrorToast("表情添加失败");
                    }
                });
            }
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.showErrorToast("表情添加失败");
                }
            });

        }
        // Reached when there was no response or the result flag was false.
        return false;
    }


    /**
     * 移除对应id的表情
     *
     * @param id
     */
    public static void removeExp(final int id, final OnExpResultListener onExpResultListener) {
        // Created on the calling thread but bound to the main looper, so both listener callbacks
        // run on the main thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                System.out.println("exp---- > remove id  : " + id);
                CommandFeature commandFeature = ClientService.removeExp(id);
                if (commandFeature.hasResponse()) {
                    Command command = commandFeature.getResponse();
                    if (command.getBooleanParam("result")) {
                        // Returning right after remove keeps the for-each loop from moving on over
                        // the changed list, so only the first entry with this id is removed.
                        for (ExpModel expModel : expModelList) {
                            if (expModel.getId() == id) {
                                expModelList.remove(expModel);
                               mainHandler.post(new Runnable() {
                                   @Override
                                   public void run() {
                                       if (onExpResultListener != null) {
                                           onExpResultListener.onSuccess();
                                       }
                                   }
                               });

                                return;
                            }
                        }


                    }

                }
                // Reached when there was no response, when the result flag was false, or when the
                // server confirmed but no local entry had this id; onFailure reports all three.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (onExpResultListener != null) {
                            onExpResultListener.onFailure();
                        }
                    }
                });

            }
        });

    }


    /**
     * Reads "id" as an int and "p" as the path, then appends the entry to expModelList as a side
     * effect; callers rely on that append and not on the return value.
     */
    private static ExpModel parse(Map<String, Object> expMap) {
        ExpModel expModel = new ExpModel();
        expModel.id = MapUtils.getIntValue(expMap, "id");
        expModel.path = MapUtils.getString(expMap, "p");
        expModelList.add(expModel);
        return expModel;

    }

    /**
     * 表情实体类
     */
    public static class ExpModel {
        private int id;
        private String path;

        public int getId() {
            return id;
        }

        public String getPath() {
            return path;
        }
    }

    /**
     * Only removeExp invokes these callbacks, always on the main thread.
     */
    public interface OnExpResultListener {
        void onSuccess();

        void onFailure();
    }
}
