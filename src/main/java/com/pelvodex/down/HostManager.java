/*
 * Builds the candidate download host lists for one DownBean according to its data type. The
 * constructor first makes sure the process-wide anti-hijacking IP list is loaded, fetching it from
 * the server only while it is still empty. It then fills the instance arrays. Type "1" uses the
 * fetched list when present and a built-in pair otherwise; type "2" reuses its normal hosts.
 * Getters return the arrays themselves, and several of them are null for type "2".
 */
package com.pelvodex.down;

import com.pelvodex.down.bean.DownBean;
import com.pelvodex.down.util.HTTPTools;
import com.pelvodex.down.util.LogManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 目标服务器 地址管理类
 */
public class HostManager {

    public String[] normalHttpHost = null;
    public String[] normalHttpsHost = null;
    public String[] cdnHost = null;
    public String[] sourceHost = null;
    public String[] shortDownHost = null;
    public String[] antiHijackingHost = null;
    /**
     * Static and shared by all instances. Once it holds at least one entry, updateService never
     * fetches again.
     */
    public static String[] serviceIpList = null;

    private void logMessage(String msg) {
        LogManager.L(msg);
    }

    private void logMessage(Throwable msg) {
        LogManager.L(msg);
    }

    /**
     * updateService must run before initConfiguration, so that type "1" can pick up a freshly
     * fetched list.
     */
    public HostManager(DownBean downBean) throws DownException {
        updateService();
        initConfiguration(downBean);
    }

    /**
     * 多配置项目地址初始化
     */
    private void initConfiguration(DownBean downBean) throws DownException {
        // Data type is compared as a string; a null type throws NullPointerException from equals
        // rather than DownException.
        if (downBean.getDataType().equals("1")) {
            normalHttpHost = new String[]{
                    "http://apk.appstore.example",
                    "http://apka.appstore.example",
                    "http://apkb.appstore.example",
                    "http://apkc.appstore.example",
                    "http://apkd.appstore.example"
            };

            normalHttpsHost = new String[]{
                    "https://apk.appstore.example",
                    "https://apka.appstore.example",
                    "https://apkb.appstore.example",
                    "https://apkc.appstore.example",
                    "https://apkd.appstore.example"
            };
            sourceHost = new String[]{
                    "http://apke.appstore.example"
            };
            shortDownHost = new String[]{
                    "http://down.appstore.example"
            };

            // Falls back to the built-in addresses when the fetch failed or returned an empty
            // array.
            if (serviceIpList != null && serviceIpList.length > 0) {
                antiHijackingHost = serviceIpList;
            } else {
                antiHijackingHost = new String[]{
                        "http://203.0.113.165",
                        "http://203.0.113.167"
                };
            }

            cdnHost = new String[]{
                    "http://apkegg.appstore.example",
                    "http://apku.appstore.example"
            };
        }
        else if (downBean.getDataType().equals("2")) {

            normalHttpHost = new String[]{
                    "http://mpka.appstore.example",
                    "http://mpkb.appstore.example"
            };
            shortDownHost = new String[]{
                    "http://down.appstore.example"
            };

            // For type "2" both fields refer to the same array object.
            antiHijackingHost = normalHttpHost;

            // Explicit nulls also clear any values left by an earlier call; callers must handle
            // null for these three lists.
            normalHttpsHost = null;
            sourceHost = null;
            cdnHost = null;

        } else {
            // Code 8 propagates out of the constructor, so no HostManager exists for an unknown
            // type.
            throw new DownException(
                    8, "downBean dataType 属于未定义的类型");
        }
    }

    private void updateService () {
        if (HostManager.serviceIpList != null && HostManager.serviceIpList.length > 0) {
            return;
        }
        String result;
        try {
            result = HTTPTools.getInstance().sendGetRequest("https://xml.appstore.example/v18/iplist_for_hijacking.txt");
            logMessage("开始更新服务器端ip下载列表:" + result);
            JSONObject object = new JSONObject(result);
            JSONArray array = object.getJSONArray("iplist");
            if (array.length() > 0) {
                int len = array.length();
                String[] ipList = new String[len];
                for (int i = 0; i < len; ++i) {
                    ipList[i] = "http://" + array.getString(i);
                    logMessage("更新服务器ip下载列表:" + ipList[i]);
                }
                // Assigned only after every entry is filled in.
                HostManager.serviceIpList = ipList;
            }
        } catch (Exception e) {
            logMessage(e);
        }
    }

    public String[] getAntiHijackingHost() {
        return antiHijackingHost;
    }

    public String[] getCdnHost() {
        return cdnHost;
    }

    public String[] getNormalHttpHost() {
        return normalHttpHost;
    }

    public String[] getNormalHttpsHost() {
        return normalHttpsHost;
    }

    public String[] getShortDownHost() {
        return shortDownHost;
    }

    public String[] getSourceHost() {
        return sourceHost;
    }

}
