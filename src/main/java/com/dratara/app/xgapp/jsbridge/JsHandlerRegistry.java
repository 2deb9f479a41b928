/*
 * Wires the native handler groups onto a bridge: constructing it creates each group with the same
 * context, Handler and bridge, and calls its registerHandlers at once.
 */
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

public class JsHandlerRegistry {
    public String registerTag = "RegisterJavascriptHandle";

    /**
     * All work happens in the constructor, so the object need not be kept. Groups register in the
     * order written; if two groups register the same name through registerHandler, the later
     * handler replaces the earlier one.
     */
    public JsHandlerRegistry(Context context, Handler handler, WebViewJavascriptBridge bridge) {

        new AuthHandler(context, handler, bridge).registerHandlers();
        new DeviceHandler(context, handler, bridge).registerHandlers();
        new HttpHandler(context, handler, bridge).registerHandlers();
        new ImageHandle(context, handler, bridge).registerHandlers();
        new OtherHandle(context, handler, bridge).registerHandlers();
        new PayHandle(context, handler, bridge).registerHandlers();

        new AudioPlayerHandler(context, handler, bridge).registerHandlers();
        new CacheStoreHandler(context, handler, bridge).registerHandlers();
        new StoreHandle(context, handler, bridge).registerHandlers();
        new SystemHandler(context, handler, bridge).registerHandlers();
        new ThirdHandler(context, handler, bridge).registerHandlers();
        new UINoticeJsApi(context, handler, bridge).registerHandlers();
        new WindowJsApi(context, handler, bridge).registerHandlers();
        new ReaderHandler(context, handler, bridge).registerHandlers();
        new LayerHandle(context, handler, bridge).registerHandlers();
    }
}
