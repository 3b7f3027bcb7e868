/*
 * Holds the app's fixed values: position-indexed lookup arrays, preference file names and keys,
 * JSON field names, user-facing messages, and integer and string codes grouped in nested classes.
 * Only STORAGE_ROOT_DIR is computed, once, from the external storage directory when the class is
 * first initialised. Many values are stored or compared by exact content, so changing a string or
 * number can break lookups of data saved earlier.
 */
package com.welvilin.iknowdoctor;

import android.os.Environment;

import java.io.File;

public final class Contants
{
    /**
     * Same length as RESID (three entries), so index i pairs a fragment tag with its label
     * resource; a new entry has to go into both arrays at the same position.
     */
    public static final String[] FRAGMENT_TAG = new String[]{ "home", "partner", "grow" };

    public static final int[] RESID = new int[] { R.string.str_home_menu_news, R.string.str_home_menu_partner,
            R.string.str_home_menu_grow };
    /**
     * Holds the same text as DAOZHANG_ID, so a value matching one also matches the other.
     */
    public static final String SERVICE_ID="1111";
    /** Held only by this app (signature level): the chat broadcasts are sent and received under it. */
    public static final String MESSAGE_PERMISSION = "com.welvilin.iknowdoctor.permission.MESSAGE";

    /**
     * Slot 0 holds 0 instead of a drawable, so a tag number from 1 to 8 indexes its image
     * directly: tag 3 gives tag_img3. Slot 0 is not a usable resource id.
     */
    public static final int[] TAG_IMG = new int[] { 0, R.drawable.tag_img1, R.drawable.tag_img2, R.drawable.tag_img3,
            R.drawable.tag_img4, R.drawable.tag_img5, R.drawable.tag_img6, R.drawable.tag_img7, R.drawable.tag_img8 };

    public static final String[] NEWS_TYPE = new String[] { "新闻", "心血管资讯", "推荐" };

    /**
     * Eight entries, so valid indexes run from 0 to 7; index 8 or more throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final int[] THEME_COLOR = new int[] { R.color.theme_id_1, R.color.theme_id_2, R.color.theme_id_3,
            R.color.theme_id_4, R.color.theme_id_5, R.color.theme_id_6, R.color.theme_id_7, R.color.theme_id_8 };

    /**
     * The two download codes are told apart only by value, so they must stay distinct.
     */
    public static final int DOWN_SUCCESS = 0;

    public static final int DOWN_LOADING = 1;

    /**
     * Uses Android's asset URL scheme and ends with a slash, so a file name appended to it
     * addresses that file inside the asset folder.
     */
    public static final String ASSET_PATH = "file:///android_asset/scret_theme/";

    /**
     * Built once at class initialisation and ends with a separator, so file names can be appended
     * directly; if the storage directory were /sdcard the value would be /sdcard/iknowdoctor/. A
     * later change of storage does not update it.
     */
    public static final String STORAGE_ROOT_DIR = Environment.getExternalStorageDirectory() + File.separator
            + "iknowdoctor" + File.separator;

    /**
     * Entries are picked by position, so reordering changes which label an index gives.
     */
    public static final String[] DEGREE = new String[] { "专科", "本科", "硕士研究生", "博士研究生", "博士后", "其他" };

    public static final String[] TitleTab = new String[] { "国际新知", "医道播报", "经典资讯","学术会议","培训机会","进修机会","药物"};

    public static final class MobclickAgentEvent
    {
        /**
         * Index 0 is an empty string, so event names start at index 1. This array has five entries
         * while READ_NEWS_TYPE_EVENT has four, so the same index is not valid in both.
         */
        public static final String[] HOME_TAB_CLICK_EVENT = new String[] { "", "click_intltab", "click_dailynewstab",
                "click_clasmattab","click_yidaocollegetab" };

        public static final String[] READ_NEWS_TYPE_EVENT = new String[] { "", "check_intldetl", "check_dailynewsdetl",
                "check_clasmatdetl" };
    }

    /**
     * Preference file names: renaming one leaves the data saved under the old name unreachable.
     */
    public static final class SharedFileName
    {
        public static final String SHARED_USER = "iknowdoctor_user";

        public static final String SHARED_PERSONAL = "iknowdoctor_personal";

        public static final String SHARED_CACHE = "iknowdoctor_cache";

        public static final String SHARED_CONFIG = "iknowdoctor_config";
    }

    /**
     * Each key string equals its constant name; as with the file names, changing one loses the
     * values stored under the old key.
     */
    public static final class SharedUserKey
    {

        public static final String uid = "uid";

        public static final String username = "username";

        public static final String token = "token";

        public static final String user_icon = "user_icon";

        public static final String email = "email";

        public static final String mobile = "mobile";

        public static final String nickname = "nickname";

        public static final String sex = "sex";

        public static final String birthday = "birthday";

        public static final String introduction = "introduction";
    }

    public static final class SharedConfigKey
    {

        public static final String appFirstIn = "appFirstIn";

        public static final String secretFirstIn = "secretFirstIn";

        /** 专家页面是否首次进入 **/
        public static final String expertFirstIn = "expertFirstIn";

        /** 我页面首次进入 **/
        public static final String meFirstIn = "meFirstIn";
    }

    /**
     * Cache keys are matched by exact text, including their spelling, so editing one orphans the
     * entries already cached under it.
     */
    public static final class SharedCacheKey
    {

        /** 新闻缓存key **/
        public static final String CACHE_NEWS_KEY = "cache_news";

        /** 同道缓存key **/
        public static final String CACHE_TONGDAO_KEY = "cache_tongdao";

        /** 个人详细信息缓存key **/
        public static final String CACHE_PERSONAL_INFO = "cahche_personal_Info";

        /** 秘籍缓存key **/
        public static final String CACHE_SECRET_KEY = "cache_secret";

        /** 收藏的新闻 **/
        public static final String CACHE_COLLECTNEWS_KEY = "cache_collectnews";

        /** 收藏的文献 **/
        public static final String CACHE_COLLECTDOCUMENT_KEY = "cache_collectdocument";

        /** 收藏药品 **/
        public static final String CACHE_COLLECTDRUG_KEY = "cache_collectdrug";

    }

    /**
     * Matched exactly against JSON field names, so case and spelling must follow the data
     * received.
     */
    public static final class JsonFieldName
    {

        public static final String CODE = "code";

        public static final String MESSAGE = "message";

        public static final String DATA = "data";

        public static final String LIST = "list";
    }

    public static final class Msg
    {
        public static final String NUM_error1 = "该手机已注册,请直接登录！";

        public static final String NUM_error2 = "该手机号非法，请重新输入！";

        public static final String NUM_error3 = "您多次请求验证码，请稍后再试";

        public static final String NUM_success = "验证码已发送，请查收！";

        public static final String VALIVATE_noblank = "请输入6位验证码!";

        public static final String LOGIN_erroe = "手机号或密码输入错误，请重新输入！";

        public static final String LOGIN_success = "登录成功，欢迎进入医道！";

        public static final String LOGIN_notBlank = "手机号和密码不能为空,请输入！";

        public static final String LOGIN_phonenum_formate = "您输入的手机号格式不正确!";

        /**
         * The text describes the password rule as 6 to 20 characters with at least two kinds among
         * letters, digits and special symbols; the string itself checks nothing.
         */
        public static final String LOGIN_pwd_formate = "密码必须是6～20位，且包含字母，数字，特殊符号2种以上组合!";

    }

    /**
     * Codes 1 to 8 with no repeats, so comparing a value against them picks at most one kind of
     * share.
     */
    public static final class ShareType
    {

        public static final int SHARE_APP = 1;

        public static final int SHARE_NEWS = 2;

        public static final int SHARE_MEDICINE = 3;

        public static final int SHARE_MEDICINE_DETAIL = 4;

        public static final int SHARE_ACADEMIC_CONFERENCE = 5;

        public static final int SHARE_TRAIN = 6;

        public static final int SHARE_STUDY = 7;

        public static final int SHARE_SECRET = 8;

    }

    /**
     * Each discussion code is its base code times ten plus one: 1 gives 11, 2 gives 21, 3 gives
     * 31.
     */
    public static final class UP
    {
        public static final int newsUp = 1;

        public static final int newsDiscueeUp = 11;

        public static final int expertNewsUp = 2;

        public static final int expertNewsDiscussUp = 21;

        public static final int secretUp = 3;

        public static final int secretDiscussUp = 31;
    }

    /**
     * Event names are compared as exact strings, so spelling and case matter on both sides of the
     * socket.
     */
    public static final class SocketEvent {
        public static final String PING = "ping";

        public static final String GET_SID = "getsid";

        public static final String PONG = "pong";

        public static final String LOGIN = "login";

        public static final String ADDRELATION = "addrelation";

        public static final String TIP_ADDRELATION = "tip_addrelation";

        public static final String ACCEPTRELATION = "acceptrelation";

        public static final String TIP_ACCEPTRELATION = "tip_acceptrelation";

        public static final String CHAT = "chat";

        public static final String CHAT_BACK = "chatback";

        public static final String GET_MSG = "getmsg";

        public static final String SET_MSG_READED = "setmsgreaded";

        public static final String NEWS = "news";

        public static final String FEEDS = "feeds";

        public static final String CHAT_ERROR="chaterror";
    }

    /**
     * Consecutive codes from 10001 to 10014; a new style needs an unused number so it does not
     * collide with an existing one.
     */
    public static class TitleLayoutStyle
    {
        public static final int CHAT_TITLE_LAYOUT_INDEX = 10001;

        public static final int SCHOOLMATE_AND_COLLEAGUE_TITLE_LAYOUT_INDEX = 10002;

        public static final int GROWING_EXPERIENCE_TITLE_LAYOUT_INDEX = 10003;

        public static final int MEDICINE_TOOL_TITLE_LAYOUT_INDEX = 10004;

        public static final int MEDICINE_DETAIL_TITLE_LAYOUT_INDEX = 10005;

        public static final int ADD_TONGDAO_TITLE_LAYOUT_INDEX = 10006;

        public static final int SETTING_TITLE_LAYOUT_INDEX = 10007;

        public static final int EDIT_PERSONAO_INFO_LAYOUT_INDEX = 10008;

        /** 医道官方帐号标题 **/
        public static final int IKNOWODOCTOR_SCHOOL_TITLE_LAYOUT_INDEX = 10009;

        /** 编辑基本信息标题 **/
        public static final int EDIT_WORK_EDU_TITLE_LAYOUT_INDEX = 10010;

        /** 添加医院 **/
        public static final int ADD_HOSPITAL_TITLE_LAYOUT_INDEX = 10011;

        /** 首页sellector **/
        public static final int SELECTOR_INFO_TITLE_LAYOUT_INDEX = 10012;

        /** 我的文献库 **/
        public static final int DOC_WAREHOUSE_TITLE_LAYOUT_INDEX = 10013;

        /**广告详情标头**/
        public static final int AD_DETAIL_TITLE_LAYOUT_INDEX = 10014;
    }

    /** 医院标签 **/
    public static final String HOSPITAL_NAME = "hospital_name";

    /** 个人信息添加类型 **/
    /** 个人信息维度 **/
    public static final int PERSONAL_INFO = 0;

    /** 教育经历 **/
    public static final int EDU_EXPERIENCE = 1;

    /** 工作经历 **/
    public static final int WORK_EXPERIENCE = 2;

    /** 个人简介 **/
    public static final int PERSONAL_INTRODUCE = 3;

    /** 插播 **/
    public static final String DAOZHANG_ID = "1111";
}
