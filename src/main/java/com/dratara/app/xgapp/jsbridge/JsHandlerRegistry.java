package com.dratara.app.xgapp.jsbridge;

import android.content.Context;
import android.os.Handler;

import com.dratara.app.xgapp.jsbridge.handlers.AuthHandler;
import com.dratara.app.xgapp.jsbridge.handlers.DeviceHandler;
import com.dratara.app.xgapp.jsbridge.handlers.HttpHandler;
import com.dratara.app.xgapp.jsbridge.handlers.ImageHandle;
import com.dratara.app.xgapp.jsbridge.handlers.LayerHandle;
import com.dratara.app.xgapp.jsbridge.handlers.OtherHandle;
import com.dratara.app.xgapp.jsbridge.handlers.PayHandle;
import com.dratara.app.xgapp.jsbridge.handlers.StoreHandle;
import com.dratara.app.xgapp.jsbridge.handlers.AudioPlayerHandler;
import com.dratara.app.xgapp.jsbridge.handlers.ReaderHandler;
import com.dratara.app.xgapp.jsbridge.handlers.CacheStoreHandler;
import com.dratara.app.xgapp.jsbridge.handlers.SystemHandler;
import com.dratara.app.xgapp.jsbridge.handlers.ThirdHandler;
import com.dratara.app.xgapp.jsbridge.handlers.UINoticeJsApi;
import com.dratara.app.xgapp.jsbridge.handlers.WindowJsApi;

/**
 * Registers every native handler group on the given bridge during construction. The object holds
 * nothing that is needed afterwards.
 */
public class JsHandlerRegistry {
    public String registerTag = "RegisterJavascriptHandle";

    /**
     * If two groups register the same name through registerHandler, the later registration
     * replaces the earlier one, so the order below decides which handler wins. All handlers are
     * then invoked on the UI thread by the bridge.
     */
    public JsHandlerRegistry(Context context, Handler handler, WebViewJavascriptBridge web) {

        new AuthHandler(context, handler, web).registerHandlers();
        new DeviceHandler(context, handler, web).registerHandlers();
        new HttpHandler(context, handler, web).registerHandlers();
        new ImageHandle(context, handler, web).registerHandlers();
        new OtherHandle(context, handler, web).registerHandlers();
        new PayHandle(context, handler, web).registerHandlers();

        new AudioPlayerHandler(context, handler, web).registerHandlers();
        new CacheStoreHandler(context, handler, web).registerHandlers();
        new StoreHandle(context, handler, web).registerHandlers();
        new SystemHandler(context, handler, web).registerHandlers();
        new ThirdHandler(context, handler, web).registerHandlers();
        new UINoticeJsApi(context, handler, web).registerHandlers();
        new WindowJsApi(context, handler, web).registerHandlers();
        new ReaderHandler(context, handler, web).registerHandlers();
        new LayerHandle(context, handler, web).registerHandlers();
    }
}
