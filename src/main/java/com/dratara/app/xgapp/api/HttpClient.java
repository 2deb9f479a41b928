/*
 * Sends form-encoded POST requests whose whole parameter string is encrypted with AesCipher into a
 * single _appDataEncrypted field, and signs request parameters. doPost joins the parameters,
 * encrypts and percent-encodes them, and enqueues the call on OkHttp. The response's data field is
 * URL-decoded, decrypted with a second key and parsed as JSON, and the caller's ResponseCallback
 * is then invoked on OkHttp's callback thread. signUrl hashes a string built from the URL, the
 * parameters sorted by key and an app key; callers compute it first and then add the result as a
 * sign parameter.
 */
package com.dratara.app.xgapp.api;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.dratara.app.xgapp.AppContext;
import com.dratara.app.xgapp.common.AesCipher;
import com.dratara.app.xgapp.common.AesUtil;
import com.dratara.app.xgapp.common.HashHelper;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpClient {

    private final String tag = "HttpUtil";
    private final AppContext appContext;

    public HttpClient() {
        this.appContext = AppContext.getInstance();
    }

    /**
     * Returns null for null or empty input, and otherwise a new TreeMap copy ordered by
     * KeyComparator; keys b, a, Z come out as Z, a, b because uppercase sorts first.
     */
    private static Map<String, String> sortParams(Map<String, String> params) {
        if (!(params == null || params.isEmpty())) {
            //将参数以参数名的字典升序排序
            Map<String, String> sortedParams = new TreeMap<>(new KeyComparator());

            sortedParams.putAll(params);
            return sortedParams;
        }
        return null;
    }

    /**
     * Delegates to doPost, so the outcome arrives only through the callback and is never returned.
     */
    public void request(final String baseUrl, JSONObject params, ResponseCallback callback) {
        try {
            this.doPost(baseUrl, params, callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Request setup runs on the calling thread; if it throws, for example because baseUrl is not a
     * valid URL, the exception is printed and the callback is never invoked.
     */
    public void doPost(String baseUrl, JSONObject params, final ResponseCallback callback) {
        try {
            if (TextUtils.isEmpty(params.toString())) return;
            StringBuilder paramStr = new StringBuilder();
            Set<String> keySet = params.keySet();
            Iterator<String> keySetIterator = keySet.iterator();
            // Values are joined as key=value& in the object's own key order with no further
            // encoding, so callers pass values that are already percent-encoded; a null value
            // becomes an empty string.
            while (keySetIterator.hasNext()) {
                String key = keySetIterator.next();
                String val = params.getString(key);
                if (TextUtils.isEmpty(val)) {
                    val = "";
                }
                paramStr.append(key).append("=").append(val).append("&");
            }

            // With no keys the body stays empty and nothing is encrypted.
            if (!TextUtils.isEmpty(paramStr)) {
                // Remove the trailing "&"
                paramStr = new StringBuilder(paramStr.substring(0, paramStr.length() - 1));

                String encryptedKey = "pJ/bhMC7jiVKv//EtjAPmGxLuJs5vC/NliXZdLcubbv4jmHEP+Oqi1hy6OqVKD4A";

                AesCipher aesCipher = new AesCipher();
                // AesUtil.decrypt turns the embedded key string into the key, and the joined
                // string is encrypted with it.
                String aesKey = AesUtil.decrypt(encryptedKey);
                String paramStrEncrypted = aesCipher.encrypt(paramStr.toString(), aesKey);

                // URLEncoder writes spaces as '+', leaves '*' as is and encodes '~' as %7E, and
                // the replacements turn these into %20, %2A and '~'. An empty encryption result is
                // sent as it is, without encoding.
                if (!TextUtils.isEmpty(paramStrEncrypted)) {
                    // 进行URL编码
                    String encodedString = URLEncoder.encode(paramStrEncrypted, "UTF-8");
                    // 手动处理额外字符
                    encodedString = encodedString.replace("*", "%2A")       // 替换星号
                            .replace("+", "%20")       // 替换加号
                            .replace("%7E", "~");      // 替换波浪号

                    paramStrEncrypted = encodedString;
                }

                // Build the final parameter string with the encrypted data
                paramStr = new StringBuilder("_appDataEncrypted=" + paramStrEncrypted);
            }

            // enqueue runs the call on OkHttp's own thread and returns at once.
            RequestBody body = RequestBody.create(paramStr.toString(), MediaType.get("application/x-www-form-urlencoded; charset=utf-8"));
            Request request = new Request.Builder().url(baseUrl).post(body).build();
            new OkHttpClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) {
                    boolean answered = false;
                    try {
                        if (response.isSuccessful()) {
                            // string() reads the whole body and closes it.
                            String res = response.body().string();
                            res = TextUtils.isEmpty(res) ? "" : res;

                            JSONObject returnObj = new JSONObject();

                            if (!TextUtils.isEmpty(res)) {
                                JSONObject result = JSON.parseObject(res);

                                // A missing errCode reads as 0 through getIntValue. A body that is
                                // empty or parses to null or {} still reaches onSuccess, as an
                                // empty returnObj.
                                if (result != null && !result.isEmpty()) {
                                    returnObj.put("errCode", result.getIntValue("errCode"));
                                    returnObj.put("errMsg", result.getString("errMsg"));

                                    String data = result.getString("data");

                                    // Only a non-empty data field is decoded. URLDecoder turns '+'
                                    // into a space, so after decoding every space, and any literal
                                    // %20, is turned back into '+', %2A into '*' and '~' into %7E
                                    // before decryption.
                                    if (!TextUtils.isEmpty(data)) {
                                        // URL解码
                                        data = URLDecoder.decode(data, "UTF-8");

                                        // 还原被解码为空格的加号
                                        data = data.replace("%2A", "*")       // 替换星号
                                                .replace("%20", "+")       // 替换加号
                                                .replace(" ", "+")
                                                .replace("~", "%7E");      // 替换波浪号

                                        AesCipher aesCipher = new AesCipher();
                                        String encryptedKey = "/NC0K59gldYlLM8rz/AUwOS9TySIuV+ainFoyJii4noINRnULMWi2DqHaGuFBC5o" ;
                                        // A second embedded key string, decrypted the same way, is
                                        // the key for the response data.
                                        String aesKey = AesUtil.decrypt(encryptedKey);

                                        String decryptedData = aesCipher.decrypt(data, aesKey);
                                        // The first character picks the parse: '[' gives a
                                        // JSONArray and '{' a JSONObject. Anything else, or an
                                        // empty decryption result, keeps the original data string.
                                        Object parsedData = !TextUtils.isEmpty(decryptedData) ?
                                                decryptedData.substring(0, 1).equalsIgnoreCase("[") ? JSON.parseArray(decryptedData) :
                                                decryptedData.substring(0, 1).equalsIgnoreCase("{") ? JSON.parseObject(decryptedData) : result.getString("data") :
                                                result.getString("data");

                                        returnObj.put("data", parsedData);
                                    }
                                }
                            }

                            answered = true;
                            callback.onSuccess(returnObj);
                        } else {
                            // An unsuccessful status reports its code and message through onFailure.
                            response.close();
                            JSONObject errorResponse = new JSONObject();
                            // The status code and reason phrase are still readable after close
                            // because they are held on the Response, not in the body.
                            errorResponse.put("errCode", response.code());
                            errorResponse.put("errMsg", response.message());
                            answered = true;
                            callback.onFailure(errorResponse);
                        }
                    } catch (Exception e) {
                        // A body that fails to parse or decrypt reports errCode 500 through onFailure;
                        // an exception from the caller's callback is only printed.
                        e.printStackTrace();
                        if (!answered) {
                            JSONObject errorResponse = new JSONObject();
                            errorResponse.put("errCode", 500);
                            errorResponse.put("errMsg", !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : "");
                            callback.onFailure(errorResponse);
                        }
                    }
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    // 请求失败
                    String errMsg = !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : "";
                    // 请求失败，返回错误信息
                    JSONObject errorResponse = new JSONObject();
                    // Transport failures such as timeouts or refused connections report errCode
                    // 500 with the exception message, or an empty message.
                    errorResponse.put("errCode", 500);
                    errorResponse.put("errMsg", errMsg);
                    callback.onFailure(errorResponse);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String signUrl(String url, JSONObject params) {
        String sign = "";
        try {
            String encryptedAppKey = "sKemZtujJMv2A3zLRLLCtRWeADTdCqWAnPFdO30bt0E7hhTP7M+hx9PeFRpEYIfY";
            StringBuilder signatureBuilder = new StringBuilder();
            signatureBuilder.append(url).append("?");

            // With null or empty params the hashed string is just the URL, '?' and the appKey
            // pair.
            if (params != null && !params.isEmpty()) {
                // 排序参数
                Map<String, String> sortedParams = sortParams(JSON.parseObject(params.toJSONString(), Map.class));
                JSONObject sortedParamsObj = JSON.parseObject(JSON.toJSONString(sortedParams), Feature.OrderedField);

                // 构建待签名字符串
                Set<String> keys = sortedParamsObj.keySet();
                for (String key : keys) {
                    String value = sortedParamsObj.getString(key);
                    value = value != null ? value : "";

                    // 特殊字符不进行编码，直接拼接
                    signatureBuilder.append(key).append("=").append(value).append("&");
                }
            }

            // 拼接 appKey 并计算签名
            signatureBuilder.append("appKey=").append(AesUtil.decrypt(encryptedAppKey));
            // For URL U and params {b:2, a:1}, the hashed string is U?a=1&b=2&appKey= followed by
            // the decrypted app key. Any exception leaves sign as the empty string.
            sign = HashHelper.hash(signatureBuilder.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sign;
    }

}
