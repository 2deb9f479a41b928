package com.dratara.app.xgapp.api;

import com.alibaba.fastjson.JSONObject;

/**
 * 请求接口返回内容回调方法
 */
public interface ResponseCallback {

    /**
     * 请求成功时回调
     */
    void onSuccess(JSONObject response);

    /**
     * 请求失败时回调
     */
    void onFailure(JSONObject response);

}
