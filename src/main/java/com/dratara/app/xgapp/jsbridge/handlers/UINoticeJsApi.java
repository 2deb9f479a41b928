/*
 * Exposes native notices to web pages: registerHandlers binds bridge names for alert, confirm,
 * toast, loading, action sheet and date picker to private methods. Most entry points post their
 * work to the supplied Handler, then read the payload by round-tripping it through fastjson into a
 * JSONObject, fill defaults and build a dialog, HUD, sheet or picker. Replies go back through the
 * caller's JsResponseCallback as {code:200, msg:"", data:...}, except the action sheet, which
 * reports through a separate bridge.callHandler event. Two SVProgressHUD instances, one for toasts
 * and one for loading, are created once in the constructor and reused by every later call.
 */
package com.dratara.app.xgapp.jsbridge.handlers;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.msxf.macohud.SVProgressHUD;
import com.msxf.macopicker.b.a_2;
import com.dratara.app.xgapp.AppContext;
import com.dratara.app.xgapp.R;
import com.dratara.app.xgapp.common.ActionSheet;
import com.dratara.app.xgapp.common.LogUtils;
import com.dratara.app.xgapp.common.StringUtils;
import com.dratara.app.xgapp.common.DateUtils;
import com.dratara.app.xgapp.jsbridge.WebViewJavascriptBridge;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class UINoticeJsApi {

	private final AppContext appContext = AppContext.getInstance();

	/**
	 * Tag passed to LogUtils; only the toast path logs with it.
	 */
	public String logTag = "JSBridgeApi_UINoticeHandle";

	private final WebViewJavascriptBridge bridge;

	private final Context context;

	private final Handler handler;

	/**
	 * Separate instances keep a toast and a loading indicator apart: hideToast acts only on
	 * toastHud and hideLoading only on loadingHud.
	 */
	SVProgressHUD toastHud;

	SVProgressHUD loadingHud;
	/**
	 * context builds every dialog, HUD, sheet and picker; handler is the queue the posting entry
	 * points use and also times the delayed loading dismissal.
	 */
	public UINoticeJsApi(Context context, Handler handler, WebViewJavascriptBridge bridge) {
		this.context = context;
		this.handler = handler;
		this.bridge = bridge;
		this.toastHud = new SVProgressHUD(this.context);
		this.loadingHud = new SVProgressHUD(this.context);
	}

	/**
	 * Unlike alert, confirm or toast, this runs showLoadingNow on the caller's thread without
	 * posting to handler.
	 */
	private void showLoading(Object data, final WebViewJavascriptBridge.JsResponseCallback responseCallback) {
		try {
			showLoadingNow(data, responseCallback);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Also runs directly on the caller's thread; the page gets its 200 reply from dismissLoading.
	 */
	private void hideLoading(Object data, final WebViewJavascriptBridge.JsResponseCallback responseCallback) {
		try {
			dismissLoading(responseCallback);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The responseCallback is not passed on, so the chosen entry reaches the page only through the
	 * bridge event sent by the listener in showActionSheetNow.
	 */
	private void showActionSheet(Object data, final WebViewJavascriptBridge.JsResponseCallback responseCallback) {
		try {
			handler.post(() -> runActionSheet(data));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Until this runs, none of these names can be called from the page; each lambda only forwards
	 * to the matching private method.
	 */
	public void registerHandlers() {
		this.bridge.registerHandler("ui.notice.alert", (data, responseCallback) -> alert(data, responseCallback));

		this.bridge.registerHandler("ui.notice.confirm", (data, responseCallback) -> confirm(data, responseCallback));

		this.bridge.registerHandler("ui.notice.showToast", (data, responseCallback) -> showToast(data, responseCallback));

		this.bridge.registerHandler("ui.notice.hideToast", (data, responseCallback) -> hideToast(data, responseCallback));

		this.bridge.registerHandler("ui.notice.showLoading", (data, responseCallback) -> showLoading(data, responseCallback));

		this.bridge.registerHandler("ui.notice.hideLoading", (data, responseCallback) -> hideLoading(data, responseCallback));

		this.bridge.registerHandler("ui.notice.showActionSheet", (data, responseCallback) -> showActionSheet(data, responseCallback));

		this.bridge.registerHandler("ui.datePicker", (data, responseCallback) -> datePicker(data, responseCallback));
	}

	/**
	 * Target of the delayed task from showLoadingNow: it calls the same loadingHud method as
	 * dismissLoading but sends no reply.
	 */
	private void dismissLoadingSilently() {
		this.loadingHud.d();
	}

	private void showActionSheetNow(Object data) {
		try {
			// Serializing data and parsing the text back lets fields be read by key whatever
			// object type the bridge passed in.
			JSONObject dataObj = JSON.parseObject(JSON.toJSONString(data));
			String title = dataObj.getString("title");
			String message = dataObj.getString("message");
			String cancelButtonText = dataObj.getString("cancelButtonText");
			String cancelOnTouchMenuOutside = dataObj.getString("cancelOnTouchMenuOutside");
			// "items" and "cancelOnTouchMenuOutside" may be missing: the sheet then has no items, and a
			// touch outside does not cancel it.
			JSONArray items = dataObj.getJSONArray("items");

			ActionSheet actionSheet = new ActionSheet(context);
			if (!StringUtils.isEmpty(title)) {
				actionSheet.setTitleText(title);
			}

			if (!StringUtils.isEmpty(message)) {
				actionSheet.setMessageText(message);
			}

			// A missing or empty cancelButtonText falls back to a fixed built-in label.
			actionSheet.setCancelText((StringUtils.isEmpty(cancelButtonText) ? "取消" : cancelButtonText));

			if (items != null && !items.isEmpty()){
				actionSheet.setItems(items);
			}

			// Both outcomes go out as the same bridge event with an "index" key: -1 for cancel,
			// otherwise the position ActionSheet reports; the page must listen under this exact
			// handler name, spelling included.
			actionSheet.setListener(new ActionSheet.ActionSheetListener() {
				@Override
				public void onCancel() {
					JSONObject arg = new JSONObject();
					arg.put("index", -1);
					bridge.callHandler("ui.notice.showActionSheet.onClickLinstener", arg.toJSONString());
				}

				@Override
				public void onItemClick(int i) {
					JSONObject arg = new JSONObject();
					arg.put("index", i);
					bridge.callHandler("ui.notice.showActionSheet.onClickLinstener", arg.toJSONString());
				}
			});

			// Only the exact string "yes" allows a touch outside to cancel. Any other value, or none,
			// disables it.
			if ("yes".equals(cancelOnTouchMenuOutside)) {
				actionSheet.setCancelableOutside(true);
			} else {
				actionSheet.setCancelableOutside(false);
			}

			actionSheet.showSheet();
		} catch (Exception e) {
			// Any failure while building the sheet is only printed; no event reaches the page.
			e.printStackTrace();
		}
	}

	/**
	 * Runs on handler's queue via alert. Title and content are passed as given; only the button
	 * label gets a default.
	 */
	private void showAlertDialog(Object data, final WebViewJavascriptBridge.JsResponseCallback responseCallback) {
		try {
			JSONObject dataObj = JSON.parseObject(JSON.toJSONString(data));

			String title = dataObj.getString("title");
			String content = dataObj.getString("content");
			String buttonText = dataObj.getString("buttonText");
			buttonText = StringUtils.isEmpty(buttonText) ? "确定" : buttonText;

			final AlertDialog.Builder normalDialog = new AlertDialog.Builder(this.context, R.style.Theme_AppCompat_Light_Dialog_Alert);
			normalDialog.setTitle(title);
			normalDialog.setMessage(content);
			// The reply is sent only from this positive-button listener; no other listener is set,
			// so closing the dialog another way sends nothing.
			normalDialog.setPositiveButton(buttonText, (dialogInterface, i) -> {
				JSONObject ret = new JSONObject();
				ret.put("code", 200);
				ret.put("msg", "");
				ret.put("data", "");
				responseCallback.respond(ret);
			});

			// 显示
			normalDialog.create().show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on handler's queue via confirm; both labels fall back to fixed built-in texts when
	 * missing or empty.
	 */
	private void showConfirmDialog(Object data, final WebViewJavascriptBridge.JsResponseCallback responseCallback) {
		try {
			JSONObject dataObj = JSON.parseObject(JSON.toJSONString(data));

			String title = dataObj.getString("title");
			String content = dataObj.getString("content");
			String confirmButtonText = dataObj.getString("confirmButtonText");
			String cancelButtonText = dataObj.getString("cancelButtonText");
			confirmButtonText = StringUtils.isEmpty(confirmButtonText) ? "确定" : confirmButtonText;
			cancelButtonText = StringUtils.isEmpty(cancelButtonText) ? "取消" : cancelButtonText;

			final AlertDialog.Builder normalDialog = new AlertDialog.Builder(this.context, R.style.Theme_AppCompat_Light_Dialog_Alert);
			normalDialog.setTitle(title);
			normalDialog.setMessage(content);
			// Both buttons reply with code 200, so the page tells them apart only by data.confirm:
			// 1 here, 0 for the negative button.
			normalDialog.setPositiveButton(confirmButtonText, (dialogInterface, i) -> {
				JSONObject dataRet = new JSONObject();
				dataRet.put("confirm", 1);

				JSONObject ret = new JSONObject();
				ret.put("code", 200);
				ret.put("msg", "");
				ret.put("data", dataRet);
				responseCallback.respond(ret);
			});
			normalDialog.setNegativeButton(cancelButtonText, (dialogInterface, i) -> {
				JSONObject dataRet = new JSONObject();
				dataRet.put("confirm", 0);

				JSONObject ret = new JSONObject();
				ret.put("code", 200);
				ret.put("msg", "");
				ret.put("data", dataRet);
				responseCallback.respond(ret);
			});

			// 显示
			normalDialog.create().show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends no reply to the page, whatever the outcome; the page learns of completion only through
	 * hideLoading.
	 */
	private void showLoadingNow(Object data, final WebViewJavascriptBridge.JsResponseCallback responseCallback) {
		try {
			JSONObject dataObj = JSON.parseObject(JSON.toJSONString(data));

			String content = dataObj.getString("content");
			content = StringUtils.isEmpty(content) ? "" : content;

			// getLongValue yields 0 when "duration" is absent, which skips the timed dismissal
			// below.
			long duration = dataObj.getLongValue("duration");

			// The content text is used only when isShowContent is exactly "yes". An empty value or
			// any other value shows "Loading...".
			String isShowContent = dataObj.getString("isShowContent");
			if (StringUtils.isEmpty(isShowContent)) {
				this.loadingHud.w("Loading...", SVProgressHUD.SVProgressHUDMaskType.Clear);
			} else {
				if (isShowContent.equals("yes")) {
					this.loadingHud.w(content, SVProgressHUD.SVProgressHUDMaskType.Clear);
				} else {
					this.loadingHud.w("Loading...", SVProgressHUD.SVProgressHUDMaskType.Clear);
				}
			}

			// Only values above 1 schedule dismissLoadingSilently, e.g. 3000 posts it 3000 ms
			// later; 0 or 1 leave loadingHud to be handled by hideLoading.
			if (duration > 1) {
				handler.postDelayed(() -> dismissLoadingSilently(), duration);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on handler's queue via showToast. A missing "type" becomes "none".
	 */
	private void showToastNow(Object data, final WebViewJavascriptBridge.JsResponseCallback responseCallback) {
		try {
			JSONObject dataObj = JSON.parseObject(JSON.toJSONString(data));
			LogUtils.logWithTag(this.logTag, "showToast data: " + data);

			String type = dataObj.getString("type");
			type = StringUtils.isEmpty(type) ? "none" : type;

			String content = dataObj.getString("content");
			content = StringUtils.isEmpty(content) ? "" : content;

			// Any type containing "exception" needs content; otherwise a fixed message is shown
			// and the method returns before the reply lambda is registered, so the page gets no
			// reply.
			if (type.contains("exception") && StringUtils.isEmpty(content)) {
				this.toastHud.t("异常消息不能为空", SVProgressHUD.SVProgressHUDMaskType.Clear);
				return;
			}

			// Absent duration gives 0, which is handed to p unchanged.
			long duration = dataObj.getLongValue("duration");

			// The 200 reply is built inside the lambda handed to toastHud.r, not here, so it is
			// sent only when toastHud invokes it; a null callback is tolerated.
			this.toastHud.r(hud -> {
				if (responseCallback != null) {
					JSONObject ret = new JSONObject();
					ret.put("code", 200);
					ret.put("msg", "");
					ret.put("data", "");
					responseCallback.respond(ret);
				}
			});
			this.toastHud.p(duration);

			// Matching uses contains, not equals, and the first hit wins: "successToast" takes
			// this branch, and "fail success" also lands here because success is tested first.
			if (type.contains("success")) {
				this.toastHud.u(content, SVProgressHUD.SVProgressHUDMaskType.Clear);
			} else if (type.contains("fail")) {
				this.toastHud.s(content, SVProgressHUD.SVProgressHUDMaskType.Clear);
			} else if (type.contains("none")) {
				this.toastHud.v(content, SVProgressHUD.SVProgressHUDMaskType.Clear);
			} else {
				this.toastHud.t(content, SVProgressHUD.SVProgressHUDMaskType.Clear);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on handler's queue via datePicker; title and format fall back to fixed defaults, the
	 * format to "yyyy-MM-dd".
	 */
	private void showDatePickerNow(Object data, final WebViewJavascriptBridge.JsResponseCallback responseCallback) {
		try {
			JSONObject dataObj = JSON.parseObject(JSON.toJSONString(data));

			String title = dataObj.getString("title");
			title = StringUtils.isEmpty(title) ? "日期选择" : title;

			String format = dataObj.getString("format");
			format = StringUtils.isEmpty(format) ? "yyyy-MM-dd" : format;

			String currentDate = dataObj.getString("currentDate");

			String startDate = dataObj.getString("startDate");
			String endDate = dataObj.getString("endDate");

			// 开始时间
			startDate = StringUtils.isEmpty(startDate) ? formatDate(format, new Date()) : startDate;
			Calendar startDateCalendar = Calendar.getInstance();
			startDateCalendar.setTime(DateUtils.parseDate(startDate, format));

			// 当前时间
			currentDate = StringUtils.isEmpty(currentDate) ? formatDate(format, new Date()) : currentDate;
			Calendar currentDateCalendar = Calendar.getInstance();
			currentDateCalendar.setTime(DateUtils.parseDate(currentDate, format));

			// 结束时间
			Calendar endDateCalendar = Calendar.getInstance();
			// With no endDate, the range ends one hour after the parsed current time; a page
			// needing a later limit must send endDate.
			if (StringUtils.isEmpty(endDate)) {

				String currentEndDate = formatDate(format, new Date());
				endDateCalendar.setTime(DateUtils.parseDate(currentEndDate, format));
				endDateCalendar.add(Calendar.HOUR, +1);

			} else {

				endDateCalendar.setTime(DateUtils.parseDate(endDate, format));

			}

			// year,month,day,hours,minutes,seconds
			boolean[] type = new boolean[] { true, true, true, false, false, false };

			// Only exact pattern strings match: "HH:mm" enables just hours and minutes, while an
			// unlisted pattern such as "yyyy/MM/dd" keeps the year-month-day default; no case
			// enables seconds.
			switch (format) {
				case "yyyy-MM-dd HH:mm":
					type = new boolean[] { true, true, true, true, true, false };
					break;
				case "MM-dd HH:mm":
					type = new boolean[] { false, true, true, true, true, false };
					break;
				case "yyyy-MM-dd":
					type = new boolean[] { true, true, true, false, false, false };
					break;
				case "MM-dd":
					type = new boolean[] { false, true, true, false, false, false };
					break;
				case "yyyy-MM":
					type = new boolean[] { true, true, false, false, false, false };
					break;
				case "yyyy":
					type = new boolean[] { true, false, false, false, false, false };
					break;
				case "HH:mm":
					type = new boolean[] { false, false, false, true, true, false };
					break;
				default:
					break;
			}

			// format was reassigned above, so the lambda needs this effectively final copy.
			final String selectedFormat = format;
			// The selection lambda formats the chosen Date with the same pattern, so the page gets
			// text back in the format it asked for.
			a_2 datePicker = new a_2(context, (date, v) -> onDateSelected(responseCallback, selectedFormat, date, v));
			datePicker.e(title)
					.f(type)
					.d(startDateCalendar, endDateCalendar)
					.c(currentDateCalendar)
					.a(pickerView -> {

					}).b().t();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Locale.ENGLISH keeps textual fields and digits independent of the device language; a new
	 * formatter per call avoids sharing SimpleDateFormat, which is not thread-safe.
	 */
	private String formatDate(String format, Date date) {
		return new SimpleDateFormat(format, Locale.ENGLISH).format(date);
	}

	/**
	 * Runs on the caller's thread from hideLoading; replies 200 with empty data, and a null
	 * callback just skips the reply.
	 */
	private void dismissLoading(final WebViewJavascriptBridge.JsResponseCallback responseCallback) {
		try {
			this.loadingHud.d();
			if (responseCallback != null) {
				JSONObject ret = new JSONObject();
				ret.put("code", 200);
				ret.put("msg", "");
				ret.put("data", "");
				responseCallback.respond(ret);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on the caller's thread from hideToast; same reply shape and null handling as
	 * dismissLoading.
	 */
	private void dismissToast(final WebViewJavascriptBridge.JsResponseCallback responseCallback) {
		try {
			this.toastHud.c();
			if (responseCallback != null) {
				JSONObject ret = new JSONObject();
				ret.put("code", 200);
				ret.put("msg", "");
				ret.put("data", "");
				responseCallback.respond(ret);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reply shape is {code:200, msg:"", data:{date:"..."}}; nothing is sent when the callback is
	 * null.
	 */
	private void onDateSelected(final WebViewJavascriptBridge.JsResponseCallback responseCallback, String format, Date date, View v) {
		if (responseCallback != null) {
			String strDate = formatDate(format, date);

			JSONObject dataRet = new JSONObject();
			dataRet.put("date", strDate);

			JSONObject ret = new JSONObject();
			ret.put("code", 200);
			ret.put("msg", "");
			ret.put("data", dataRet);
			responseCallback.respond(ret);
		}
	}

	/**
	 * These run* methods give the posted lambdas a named target; each forwards its arguments
	 * unchanged.
	 */
	private void runConfirm(Object data, WebViewJavascriptBridge.JsResponseCallback responseCallback) {
		showConfirmDialog(data, responseCallback);
	}

	private void runDatePicker(Object data, WebViewJavascriptBridge.JsResponseCallback responseCallback) {
		showDatePickerNow(data, responseCallback);
	}

	private void runToast(Object data, WebViewJavascriptBridge.JsResponseCallback responseCallback) {
		showToastNow(data, responseCallback);
	}

	private void runActionSheet(Object data) {
		showActionSheetNow(data);
	}

	/**
	 * The try covers only the post; errors while building the dialog are caught inside
	 * showAlertDialog on handler's queue.
	 */
	private void alert(Object data, final WebViewJavascriptBridge.JsResponseCallback responseCallback) {
		try {
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					showAlertDialog(data, responseCallback);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void datePicker(Object data, final WebViewJavascriptBridge.JsResponseCallback responseCallback) {
		try {
			handler.post(() -> runDatePicker(data, responseCallback));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void confirm(Object data, final WebViewJavascriptBridge.JsResponseCallback responseCallback) {
		try {
			handler.post(() -> runConfirm(data, responseCallback));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showToast(Object data, final WebViewJavascriptBridge.JsResponseCallback responseCallback) {
		try {
			handler.post(() -> runToast(data, responseCallback));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs directly rather than posting to handler, like hideLoading.
	 */
	private void hideToast(Object data, final WebViewJavascriptBridge.JsResponseCallback responseCallback) {
		try {
			dismissToast(responseCallback);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
