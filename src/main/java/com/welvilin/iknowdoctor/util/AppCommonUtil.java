/*
 * Static helpers that tie the stored login state, server calls and the local xUtils database
 * together for auto-login, favourites, friend contacts, reporting and device identity. Login
 * results are written to the iknowdoctor_user preferences, and each such write ends by pulling the
 * friend contact list from the server into the local database. Favourite checks look in the local
 * CollectBean table before asking the server. Their outcome goes back to the caller as a Handler
 * message carrying the shared isHasCollect flag. Every request runs through HttpUtil.sendPost with
 * a callback, so results arrive later, and screen switches finish the calling context, which must
 * be an Activity.
 */
package com.welvilin.iknowdoctor.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.SqlInfo;
import com.lidroid.xutils.db.table.DbModel;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.http.RequestParams;
import com.welvilin.iknowdoctor.MainActivity;
import com.welvilin.iknowdoctor.app.MyApplication;
import com.welvilin.iknowdoctor.dbbean.entity.FriendContactBean;
import com.welvilin.iknowdoctor.entity.CollectBean;
import com.welvilin.iknowdoctor.entity.FriendContactJsonBean;
import com.welvilin.iknowdoctor.entity.HttpsResultBean;
import com.welvilin.iknowdoctor.view.CompeleteInfoActivity;
import com.welvilin.iknowdoctor.view.login.LoginActivity;
import com.welvilin.iknowdoctor_lib.utils.CharacterParser;
import com.welvilin.iknowdoctor_lib.utils.ToastUtil;

import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class AppCommonUtil {

    /**
     * Both fields are read once, when this class is initialised, so they hold whatever
     * MyApplication had assigned at that moment.
     */
    static Logger logger = MyApplication.logger;
    static DbUtils dbUtils = MyApplication.dbUtils;


    static String TYPE = "&type=" ;

    /**
     * Shared by every caller. onCollect and onIsHasCollect write it and sendMsg reads it, so the
     * last writer decides what the next message reports.
     */
    static boolean isHasCollect = false;

    /**
     * Verifies the stored mobile and token with the server and routes the user on the result.
     * isFirst decides whether a successful check opens MainActivity or leaves the current screen
     * in place.
     */
    public static void loginAuto(final Context context,final boolean isFirst){
        final String mobile = ICommonUtil.getUserInfo(context,"mobile");
        String token = ICommonUtil.getUserInfo(context,"token");
        RequestParams params = new RequestParams();
        params.addBodyParameter("mobile",mobile);
        params.addBodyParameter("token",token);
        params.addBodyParameter("timestamp",String.valueOf(System.currentTimeMillis()));
        params.addBodyParameter("device_token",ICommonUtil.getDeviceInfo());
        // With no stored credentials the request is never sent. The user goes straight to the
        // login screen, and the prebuilt params are dropped.
        if (StringUtil.isEmpty(mobile) || StringUtil.isEmpty(token)){
            context.startActivity(new Intent(context,LoginActivity.class));
            ((Activity)context).finish();
            return;
        }
        HttpUtil.sendPost(context,false, "https://d.service.example/login/login/varifyAuto", params, new HttpUtil.onComplete() {
            @Override
            public void onResult(boolean isSuccess, Object result) {
                if (isSuccess){
                    int code = ICommonUtil.getJsonCode(context,result.toString());
                    // Only codes 1, -1, -2 and -3 act. Any other code, or a failed request, leaves
                    // the user on the current screen.
                    switch (code){
                        case 1:
                            // Success stores the returned account and then, through
                            // updateSharedUser, refreshes the contacts.
                            updateSharedUser(result.toString(),mobile);
                            if (isFirst){
                                context.startActivity(new Intent(context,MainActivity.class));
                                ((Activity)context).finish();
                            }
                            break ;
                        case -1 :
                        case -2:
                            // Clearing the whole preference file drops mobile, token and uid, so
                            // the next loginAuto call takes the empty-credential branch.
                            SharedPreferences preferences = context.getSharedPreferences("iknowdoctor_user", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.clear();
                            editor.commit();
                            context.startActivity(new Intent(context,LoginActivity.class));
                            ((Activity)context).finish();
                            break ;
                        case -3:
                            // Code -3 still saves the account first, so CompeleteInfoActivity has
                            // a token and uid to work with.
                            updateSharedUser(result.toString(),mobile);
                            Intent intent = new Intent(context,CompeleteInfoActivity.class);
                            intent.putExtra("isAddInfo",true);
                            context.startActivity(intent);
                            ((Activity)context).finish();
                            break ;
                    }
                }
            }
        });
    }

    /**
     * Parses a login response and overwrites the stored account fields with it. The mobile is
     * taken from the caller, because the response bean is not read for it.
     */
    public static void updateSharedUser(String result,String newPhoneNum){
        // Uses the application context rather than a caller's context, so this can run from any
        // callback.
        Context context = MyApplication.context ;
        Gson gson = new Gson();
        HttpsResultBean resultBean = gson.fromJson(result.toString(), HttpsResultBean.class);
        // A returned uid that differs from the stored one means another account is signing in.
        // loginOut runs before the new values are written.
        if (!resultBean.data.uid.equals(ICommonUtil.getUserInfo(context,"uid"))){
            // 两个账户uid不同
            ICommonUtil.loginOut(context);
        }
        SharedPreferences shared_user = context.getSharedPreferences("iknowdoctor_user", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared_user.edit() ;
        editor.putString("mobile",newPhoneNum) ;
        editor.putString("token",resultBean.data.token) ;
        editor.putString("uid",resultBean.data.uid) ;
        editor.putString("username",resultBean.data.user_name) ;
        editor.putString("nickname",resultBean.data.nick_name) ;
        editor.putString("user_icon",resultBean.data.user_icon) ;
        // commit writes synchronously, so the uid and token are in place before
        // updataFriendContact reads them back.
        editor.commit() ;
        updataFriendContact();
    }

    /**
     * Sends a favourite or unfavourite request and mirrors a successful result in the local
     * CollectBean table. flag 1 saves collectBean and sets the shared flag true, and flag 2
     * deletes it and sets it false.
     */
    public static void onCollect(final Context context, final int flag, RequestParams params, final CollectBean collectBean, final Handler handler) {
        HttpUtil.sendPost(context,false, "http://d.service.example/info/newsdetail/favorite", params, new HttpUtil.onComplete() {
            @Override
            public void onResult(boolean isSuccess, Object result) {
                if (isSuccess){
                    Gson gson = new Gson();
                    HttpsResultBean resultBean = gson.fromJson(result.toString(), HttpsResultBean.class);
                    // Uses HttpsResultBean.code directly, not ICommonUtil.getJsonCode as the login
                    // paths do.
                    switch (resultBean.code){
                        case 1:
                            if (flag ==1) {
                                ToastUtil.showShort(context,"收藏成功");
                                try {
                                    dbUtils.save(collectBean);
                                } catch (DbException e) {
                                    logger.debug(e.getMessage());
                                    e.printStackTrace();
                                }
                                isHasCollect = true ;
                            }else if (flag ==2){
                                ToastUtil.showShort(context,"取消收藏成功");
                                try {
                                    dbUtils.delete(collectBean);
                                } catch (DbException e) {
                                    logger.debug(e.getMessage());
                                    e.printStackTrace();
                                }
                                isHasCollect = false ;
                            }
                            // Sent for every code-1 result. With a flag other than 1 or 2, the
                            // handler receives the unchanged previous value of isHasCollect.
                            sendMsg(handler);
                            break ;
                        case -1 :
                            ICommonUtil.showToast(context,"服务器忙");
                            break ;
                        // Code -2 is accepted without a toast or a message.
                        case -2:
                            break ;
                    }
                }
            }
        });
    }

    /**
     * Reports the shared flag to the handler with what = 20, in a bundle under the key
     * isHasCollect.
     */
    public static void sendMsg(Handler handler){
        Message msg = handler.obtainMessage() ;
        Bundle b = new Bundle() ;
        b.putBoolean("isHasCollect",isHasCollect);
        msg.setData(b);
        msg.what = 20 ;
        handler.sendMessage(msg);
    }

    /**
     * Finds out whether the current user has favourited collectId of the given type and replies
     * with what = 10. A local hit replies at once, on the calling thread. A miss asks the server
     * and caches a positive answer.
     */
    public static void onIsHasCollect(final Context context, final String collectId, final int type, final Handler handler) {
        final String uid = ICommonUtil.getUserInfo(context, "uid");

        CollectBean newsCollec = null ;
        // The message is obtained before the branch so that both the immediate path and the later
        // callback fill and send the same object.
        final Message msg = handler.obtainMessage() ;
        msg.what= 10 ;

        final Bundle b = new Bundle() ;
        try {
            // A database error is only logged, so it falls through to the server query as if
            // nothing were cached.
            newsCollec = dbUtils.findFirst(Selector.from(CollectBean.class).where("uid", "=", uid).and("collect_id", "=", collectId).and("type", "=", type));
        } catch (DbException e) {
            logger.debug(e.getMessage());
            e.printStackTrace();
        }
        if (newsCollec !=null){
            isHasCollect = true ;
            b.putBoolean("isHasCollect",isHasCollect);
            msg.setData(b);
            msg.sendToTarget();
        }else{
            HttpUtil.sendPost(context, false, "http://d.service.example/info/newsdetail/havefavorite", getCollectParams(context, collectId,type), new HttpUtil.onComplete() {
                @Override
                public void onResult(boolean isSuccess, Object result) {
                    if (isSuccess) {
                        Gson gson = new Gson();
                        HttpsResultBean resultBean = gson.fromJson(result.toString(), HttpsResultBean.class);
                        // Code 1 stores a CollectBean row with iscollect 1, so the next check for
                        // the same uid, collect_id and type is answered locally.
                        if (1 == resultBean.code) {
                            isHasCollect = true;
                            CollectBean collectBean = new CollectBean();
                            collectBean.setUid(uid);
                            collectBean.setCollect_id(collectId);
                            collectBean.setType(type);
                            collectBean.setIscollect(1);
                            try {
                                dbUtils.save(collectBean);
                            } catch (DbException e) {
                                logger.debug(e.getMessage());
                                e.printStackTrace();
                            }
                        } else if (-1 == resultBean.code) {
                            isHasCollect = false;
                        }
                        b.putBoolean("isHasCollect", isHasCollect);
                        msg.setData(b);
                        // Sent only when the request succeeds. A failed request never sends the
                        // message.
                        msg.sendToTarget();
                    }
                }
            });
        }
    }


    /**
     * 更新联系人列表
     */
    public static void updataFriendContact(){
        // Does nothing unless getNetworkType returns a positive value.
        int netType = ICommonUtil.getNetworkType();
        if (netType > 0){
            if (netType == 1){
                // Type 1 asks for the whole list by sending an empty modify_time.
                getFriendContactList(MyApplication.context,"");
            }else{
                String uidString = ICommonUtil.getUserInfo(MyApplication.context,"uid");
                // Any other positive type asks only for changes since the newest modify_time
                // stored for this uid.
                SqlInfo sql = new SqlInfo("select max(modify_time) as modify_time from friendlist where uid = ?", String.valueOf(uidString)) ;
                try {
                    DbModel lastRecode = dbUtils.findDbModelFirst(sql);
                    // Without a row from the query, no request is sent at all.
                    if (lastRecode !=null){
                        String lastTime = lastRecode.getString("modify_time");
                        getFriendContactList(MyApplication.context,lastTime);
                    }
                } catch (DbException e) {
                    logger.info(e.getMessage());
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Posts uid, token and modify_time to fetch friend contacts. Each returned contact is stamped
     * with the current uid and a lowercase index letter, then saved or updated in the local
     * database.
     */
    private static void getFriendContactList(final Context context, final String lastTime) {
        RequestParams requestParams = new RequestParams();
        final String uid = ICommonUtil.getUserInfo(context, "uid");
        String token = ICommonUtil.getUserInfo(context, "token");
        requestParams.addBodyParameter("uid",uid);
        requestParams.addBodyParameter("token",token);
        requestParams.addBodyParameter("modify_time",lastTime);
        final CharacterParser characterParser = CharacterParser.getInstance();
        HttpUtil.sendPost(context, false, "https://d.service.example/user/person/getSimpleUserInfoBat", requestParams, new HttpUtil.onComplete() {
            @Override
            public void onResult(boolean isSuccess, Object json) {
                if (isSuccess){
                    int code = ICommonUtil.getJsonCode(context,json.toString());
                    if (code == 1){
                        Gson gson = new Gson();
                        FriendContactJsonBean jsonBean = gson.fromJson(json.toString(), FriendContactJsonBean.class);
                        // An empty list leaves the local table untouched. Nothing is removed on
                        // either a full or an incremental fetch.
                        if (jsonBean.data.size() > 0){
                            List<FriendContactBean> listBean = jsonBean.data;
                            try {
                                for (FriendContactBean bean: listBean){
                                    bean.uid = uid;
                                    // For example, if getSelling returns "zhangsan" the index
                                    // letter becomes "z". An empty spelling files the contact
                                    // under "#".
                                    String selling = characterParser.getSelling(bean.user_name.trim());
                                    if (!StringUtil.isEmpty(selling)) {
                                        bean.spell = selling.substring(0, 1).toLowerCase();
                                    }else{
                                        bean.spell = "#";
                                    }
                                }
                                // Saves the whole batch in one call. A DbException is printed and
                                // the batch is not retried.
                                dbUtils.saveOrUpdateAll(listBean);
                            } catch (DbException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }else{
                    // A failed request shows a toast, whereas a non-1 code fails silently.
                    ToastUtil.showShort(context,"网络异常");
                }
            }
        });
    }

    /**
     * 添加好友到数据库
     * @param friend
     */
    public static void addOneFriendToDb(Context context, FriendContactBean friend){
        try {
            CharacterParser characterParser = CharacterParser.getInstance();
            if (!StringUtil.isEmpty(friend.user_name)) {
                // Unlike the batch path, the spelling's emptiness is not checked, only the name's.
                friend.spell = characterParser.getSelling(friend.user_name).substring(0, 1).toLowerCase();
            }else{
                friend.spell = "#";
            }
            friend.uid = ICommonUtil.getUserInfo(context,"uid");
            // Stamping modify_time with the current date makes this friend count in the
            // max(modify_time) that updataFriendContact uses for incremental fetches.
            friend.modify_time = ICommonUtil.getCurrDateStr();
            MyApplication.dbUtils.saveOrUpdate(friend);
        } catch (DbException e) {
            e.printStackTrace();
        }

    }

    /**
     * 获取数据库中好友头像
     *
     * @param tid
     * @return
     */
    public static String getDBFriendIcon(String tid) {
        String iconUrl = "";
        Context context = MyApplication.context;
        DbUtils dbUtils = MyApplication.dbUtils;
        // An empty tid skips the query and returns "".
        if (!StringUtil.isEmpty(tid)) {
            try {
                // The lookup is scoped to the logged-in uid, so a friend stored under another
                // account is not found.
                FriendContactBean bean = dbUtils.findFirst(Selector.from(FriendContactBean.class).where("uid", "=", ICommonUtil.getUserInfo(context, "uid")).and("tid", "=", tid));
                if (bean !=null){
                    iconUrl = bean.user_icon ;
                }
            } catch (DbException e) {
                e.printStackTrace();
            }
        }
        return iconUrl;
    }


    /**
     * Builds the body shared by favourite status checks: id, type as a decimal string, token, uid,
     * the current millisecond timestamp and the device token.
     */
    private static RequestParams getCollectParams(Context context,String collectId,int type){
        RequestParams params = new RequestParams();
        params.addBodyParameter("id",collectId) ;
        params.addBodyParameter("type",type+"") ;
        params.addBodyParameter("token", ICommonUtil.getUserInfo(context,"token"));
        params.addBodyParameter("timestamp",String.valueOf(System.currentTimeMillis())) ;
        params.addBodyParameter("uid",ICommonUtil.getUserInfo(context,"uid")) ;
        params.addBodyParameter("device_token",ICommonUtil.getDeviceInfo());
        return params ;
    }



    /**
     * Fires a report for id with uid, timestamp and device token. The callback is empty, so
     * neither success nor failure reaches the user.
     */
    public static void onReport(final Context context,final String id) {
        RequestParams params = new RequestParams() ;
        params.addBodyParameter("id",id) ;
        params.addBodyParameter("uid",ICommonUtil.getUserInfo(context,"uid")) ;
        params.addBodyParameter("timestamp",String.valueOf(System.currentTimeMillis())) ;
        params.addBodyParameter("device_token",ICommonUtil.getDeviceInfo());
        HttpUtil.sendPost(context, false, "http://d.service.example/social/secret/secretreport", params, new HttpUtil.onComplete() {
            @Override
            public void onResult(boolean isSuccess, Object result) {

            }
        });
    }

    /**
     * Builds a JSON string with the Wi-Fi MAC and a device_id. Any exception, including a missing
     * permission, returns null.
     */
    public static String getDeviceInfo(Context context) {
        try{
            JSONObject json = new JSONObject();
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);

            String device_id = tm.getDeviceId();

            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

            String mac = wifi.getConnectionInfo().getMacAddress();
            json.put("mac", mac);

            // device_id falls back in order to the MAC and then to Settings.Secure.ANDROID_ID,
            // each used only when the previous value is empty.
            if( TextUtils.isEmpty(device_id) ){
                device_id = mac;
            }

            if( TextUtils.isEmpty(device_id) ){
                device_id = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
            }

            json.put("device_id", device_id);

            Log.d("device_info", json.toString());

            return json.toString();
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }
}
