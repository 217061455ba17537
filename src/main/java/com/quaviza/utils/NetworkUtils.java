/*
 * Holds the server endpoint URLs and a process-wide Volley wrapper for requests and image loading.
 * getInstance returns one shared object that keeps the first Context it was given, and its
 * requests go into a single static RequestQueue created on first use. The GET helper checks
 * connectivity first and shows a toast instead of sending when offline, while the POST helpers
 * queue directly with a five-minute initial timeout. Responses and failures reach the caller only
 * through the supplied Volley listeners.
 */
package com.quaviza.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.squareup.picasso.Picasso;

import java.util.Map;

import org.json.JSONObject;

public class NetworkUtils {
    private static final String TAG = "NetworkUtils";

    /**
     * Read once when the class loads; every URL below is concatenated from it then, so setting the
     * server.url system property later changes none of them.
     */
    public static final String BaseIP = System.getProperty("server.url", "http://www.venue-booking.example:8080");

    // 获取场馆列表
    public static final String SEARCH_VENUE_URL = BaseIP + "/api/venue/List";
    // 获取场馆详情
    public static final String VENUE_DETAIL_URL = BaseIP + "/api/Venue/Detail";
    // 检测版本升级
    public static final String CHECK_APP_VERSION = BaseIP + "/api/Browser/Version";
    // 首页构件列表
    public static final String GET_MAIN_LST = BaseIP + "/api/Home/GetMainLst";
    // 首页查询
    public static final String SEARCH_URL = BaseIP + "/api/venue/search";
    // 场地收藏
    public static final String COLLECT_URL = BaseIP + "/api/Venue/Collect";
    // 查询场地收藏列表
    public static final String GET_COLLECT = BaseIP + "/api/venue/getcollect";
    // 新闻资讯
    public static final String NEWS_URL = BaseIP + "/MobileApp/News";
    // 查询指定构件可用时间
    public static final String GET_BUILDROUTELIB = BaseIP + "/api/Venue/GetBuildRouteLib";
    // 获取用户评论列表
    public static final String USER_COMMENT_URL = BaseIP + "/api/Venue/GetCommentLst";
    // 获取所有区域列表
    public static final String GET_NINGBO_AREA = BaseIP + "/api/Venue/NingBoArea";
    // 搜索小区
    public static final String SEARCH_BUILDER = BaseIP + "/api/Venue/SearchBuilder";
    // 报修选项卡
    public static final String REPAIR_BUILD_ROUTE = BaseIP + "/api/Venue/RepairBuilRoute";
    // 意见反馈
    public static final String FEEDBACK_REQUEST = BaseIP + "/api/User/FeedBack";
    // 昵称修改
    public static final String NICKNAME_MODIFY = BaseIP + "/api/user/nickname";
    // 修改密码
    public static final String PWD_CHANGE_REQUEST = BaseIP + "/api/user/changepwd";
    // 上传头像
    public static final String UPLOAD_PHOTO = BaseIP + "/api/User/HeadImg";
    // 获取我的订单列表
    public static final String GET_ORDER_LIST = BaseIP + "/api/order/GetOrderLst";
    // 获取订单详情
    public static final String ORDER_DEAILS_URL = BaseIP + "/api/Order/MyOrderDetail";
    // 获取时间轴
    public static final String GET_MULTIPLE = BaseIP + "/api/venue/GetMultiple";
    // 获取场馆时间轴
    public static final String GET_ALL_MULTIPLE = BaseIP + "/api/Venue/GetAllMultiple";
    // 获取场馆指定日下的阻止时间
    public static final String GET_VENUE_BLOCKWORKTIME = BaseIP + "/api/Venue/GetVenueBlockWorkTime";
    // 提交构件（预定）
    public static final String SUBMIT_BLOCK = BaseIP + "/api/Order/SubmitBlock";
    // 提交订单
    public static final String SUBMIT_ORDER = BaseIP + "/api/Order/SubmitOrder";
    // 去付款
    public static final String GO_TO_PAY = BaseIP + "/api/Order/GoToPay";
    // 获取支付信息
    public static final String PAYMENT_URL = BaseIP + "/api/Pay/Payment";
    // 取消支付接口
    public static final String ORDER_REFUND_URL = BaseIP + "/api/Pay/UnPayment";
    // 确认支付成功接口（获取支付结果）
    public static final String PAYMENT_CONFIRM_URL = BaseIP + "/api/Order/ResultStatus";
    // 提交评论
    public static final String COMMENT_SUBMIT = BaseIP + "/api/Order/Comment";

    // 获取指导员列表
    public static final String SEARCH_INSTRUCTOR = BaseIP + "/api/Browser/SearchInstructor";
    //获取活动详情
    public static final String SEARCH_ACTIVITY = BaseIP + "/api/Browser/SearchActivity";
    //获取体育引导站详情
    public static final String SEATCH_GUIDE_STATION = BaseIP + "/api/Browser/SearchGuideStation";
    //刷新token
    public static final String APP_RELOGIN_URL = BaseIP + "/api/User/ReLogin";
    //登录
    public static final String APP_LOGIN_URL = BaseIP + "/api/user/login";
    //查询所有场馆信息
    public static final String SEARCH_ALL_VENUE_URL = BaseIP + "/api/Venue/SearchAllVenue";

    public static final String APP_WEB_KEY = "YOUR_APP_WEB_KEY";

    /**
     * Static, so all instances share one queue; created lazily in getRequestQueue.
     */
    private static RequestQueue mRequestQueue;
    /**
     * volatile so the double-checked lock in getInstance never hands out a partly built object.
     */
    private static volatile NetworkUtils instance= null;

    private Context mContext;

    /**
     * The first caller's Context is kept for good; later calls ignore their argument.
     */
    public static NetworkUtils getInstance(Context context){
        if(instance == null)
        {
            synchronized (NetworkUtils.class)//同步工具类
            {
                if(instance == null){
                    instance = new NetworkUtils(context);
                }
            }
        }
        return instance;
    }

    public NetworkUtils(Context context){
        this.mContext = context;
    }

    /**
     * True if any network reported by getAllNetworkInfo is CONNECTED; false if none is, or the
     * service is missing.
     */
    public boolean isConnected() {
        boolean result = false;
        ConnectivityManager connMgr = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr != null) {
            NetworkInfo[] info = connMgr.getAllNetworkInfo();
            if (info != null) {
                for (NetworkInfo anInfo : info) {
                    if (anInfo.getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Sends a GET whose body is delivered as a String; exceptions while building or queueing are
     * only printed.
     */
    public void getStringForGet(String strUrl, Response.Listener<String> listener, Response.ErrorListener errorListener)
    {
        try{
            if(!isConnected()){
                // Offline: only a toast is shown, and neither listener is called.
                Toast.makeText(mContext, "网络不可用", Toast.LENGTH_SHORT).show();
            }else{
                // A StringRequest built without a method sends GET.
                StringRequest stringRequest = new StringRequest(strUrl, listener, errorListener);
                addToRequestQueue(stringRequest);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Volley's JsonObjectRequest uses POST when params is non-null and GET when it is null.
     */
    public void getJsonForPost(String strUrl, final JSONObject params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener){
        try{
            JsonObjectRequest jsonRequest = new JsonObjectRequest(strUrl, params, listener, errorListener){

            };
            // 300000 ms gives a five-minute first timeout, with Volley's default retry count and
            // backoff multiplier.
            jsonRequest.setRetryPolicy(new DefaultRetryPolicy(300000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            addToRequestQueue(jsonRequest);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Form-encoded POST of params; unlike the GET helper it does not check connectivity before
     * queueing.
     */
    public void getStringForPost(String strUrl, final Map<String, String> params, Response.Listener<String> listener, Response.ErrorListener errorListener){
        try{
            // getParams supplies the map that Volley form-encodes as the POST body.
            StringRequest stringRequest = new StringRequest(Request.Method.POST, strUrl, listener, errorListener){
                @Override
                protected Map<String, String> getParams() {
                    // 只记录参数名，避免密码等敏感值写入日志
                    Log.d(TAG, params.keySet().toString());
                    return params;
                }
            };
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(300000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            addToRequestQueue(stringRequest);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Treats the literal text "null", as well as null or empty, as no value.
     */
    private boolean isEmpty(String str) {
        return TextUtils.isEmpty(str) || str.equals("null");
    }

    /**
     * Loads url into img via Picasso, showing placeHolder until it arrives; does nothing when img
     * is null or url is empty or "null".
     */
    public void getImage(String url, ImageView img, int placeHolder) {
        if (img != null && !isEmpty(url)) {
            Picasso.with(this.mContext).load(url).placeholder(placeHolder).into(img);
        }
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            // Volley.newRequestQueue starts the queue's worker threads, so it is built once and
            // reused.
            mRequestQueue = Volley.newRequestQueue(mContext);
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }

    /**
     * Cancels queued requests whose tag is this object; does nothing before the queue exists.
     */
    public void cancelRequests() {
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(this);
        }
    }
}
