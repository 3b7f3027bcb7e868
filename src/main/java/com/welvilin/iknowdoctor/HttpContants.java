/*
 * Holds the server endpoint addresses and reply codes as string constants. Each address is a path
 * fragment joined to one of two base addresses: BASE_HTTP_URL uses plain http on DIP, and
 * BASE_HTTPS_URL uses https on MIP. The base chosen for an entry decides both the scheme and the
 * host for that call. All values are static final and built only from constants, so Java inlines
 * them into every class that reads them. After changing one, every user must be recompiled, not
 * just this class.
 */
package com.welvilin.iknowdoctor;

public final class HttpContants {
	
	
	//app config
	public static final String DIP = "d.medsvc.example";
	public static final String MIP="m.medsvc.example";
	/**
	 * CHAT carries its own scheme and is not joined with DEV, so it does not follow the two base
	 * addresses below.
	 */
	public static final String CHAT = "http://c.medsvc.example";
	/**
	 * DEV is placed right after the scheme and before the host in all three base addresses, with
	 * no separator added, so whatever text it holds becomes a prefix of the host name.
	 */
	public static final String DEV = "";
	public static final String BASE_HTTP_URL = "http://" + DEV + DIP;
	/**
	 * Base for the https endpoints, on MIP rather than DIP; every /login/login and /user/register
	 * entry below is built on it.
	 */
	public static final String BASE_HTTPS_URL = "https://" + DEV + MIP;
	/**
	 * Same host as BASE_HTTP_URL with "/res/" appended, ending in a slash so callers append a
	 * relative resource path directly. SHARE_ICON_URL below equals BASE_IMG_URL +
	 * "img/share_logo.png".
	 */
	public static final String BASE_IMG_URL = "http://"+ DEV+DIP + "/res/";
	public static final String GET_SID = BASE_HTTPS_URL
			+ "/login/login/getTempToken";
	public static final String GET_VERIFY_CODE = BASE_HTTPS_URL
			+ "/login/login/getvcode";
	public static final String LOGIN = BASE_HTTPS_URL + "/login/login/varify";
	public static final String LOGIN_AUTO=BASE_HTTPS_URL+"/login/login/varifyAuto";
	/**
	 * The crash-log upload in MainActivity compares the reply's "code" field with this constant
	 * using equals, so the code is matched as text.
	 */
	public static final String REQUEST_OK = "1";// 服务器返回值，代表一切正确
	public static final String INVALID_LOGIN_STATE = "-99";
	public static final String LOGIN_OUT_URL=BASE_HTTPS_URL+"/login/login/logout";
	public static final String PERSONAL_INFO_URL=BASE_HTTPS_URL+"/User/Setting/showme";
	/**
	 * Unlike the other /User/Setting entries, the icon upload is built on BASE_HTTP_URL, so it
	 * goes over plain http to DIP while profile reads and edits go over https to MIP.
	 */
	public static final String UPLOAD_USER_PIC_URL=BASE_HTTP_URL+"/User/Setting/postUserIcon";
	public static final String ALTER_USER_INFO_URL=BASE_HTTPS_URL+"/User/Setting/postshowme";
	public static final String CHECK_NICK_NAME=BASE_HTTPS_URL+"/User/Setting/postnickname";
	public static final String PUBLISH_SCRET_URL=BASE_HTTPS_URL+"/social/secret/postsecret";
	public static final String SECRET_UP_URL=BASE_HTTP_URL+"/social/secret/secretuptimes";
	public static final String SECRET_REPORT_URL=BASE_HTTP_URL+"/social/secret/secretreport";
	public static final String SCRET_LIST_URL=BASE_HTTP_URL+"/social/secret/secretlist";
	public static final String SECRET_CONTENT_DISCUSS=BASE_HTTP_URL+"/social/secret/secretdetail";
	public static final String GET_SEARCH_LIST=BASE_HTTP_URL+"/Info/Search/mergingSearch";
	public static final String GET_SEARCH_MORE_NEWS=BASE_HTTP_URL+"/Info/Search/getMoreNews";
	public static final String GET_SEARCH_MORE_MED=BASE_HTTP_URL+"/Info/Search/getMoreMed";
	public static final String SEARCH_FRIEND=BASE_HTTP_URL+"/Info/Search/userSearch";
	public static final String FOCUS_LIST_URL=BASE_HTTP_URL+"/info/news/focuslist";
	public static final String NEWS_LIST_URL=BASE_HTTP_URL+"/info/news/newslist";
	public static final String MSG_HAD_READ_URL=BASE_HTTPS_URL+"/user/msg/setmsgreaded";
	/**
	 * ADD_FIREND below resolves to the same address; the two are separate constants, so changing
	 * one leaves the other as it is.
	 */
	public static final String ADD_RELATIVE_REQUEST_URL=BASE_HTTPS_URL+"/user/person/addrelation";
	public static final String SYNC_CONTACT_INFO_URL=BASE_HTTP_URL+"/Social/Relation/contactsList";
	public static final String GET_TONGDAO_DATA=BASE_HTTP_URL+"/Social/List/tongdao";
	public static final String GET_FRIENDREQUEST_DATA=BASE_HTTP_URL+"/Social/List/friendRequest";
	public static final String GET_FRIENDCONTACT_DATA=BASE_HTTP_URL+"/user/person/getSimpleUserInfoBat";
	public static final String REQUEST_ACCEPT_FIREND=BASE_HTTPS_URL+"/Social/List/acceptRequest";
	public static final String REQUEST_IGNOR_FIREND=BASE_HTTPS_URL+"/Social/List/ignoreRequest";
	public static final String VERSION_UPDATE_URL=BASE_HTTP_URL+"/User/Setting/getVersion";
	/**
	 * The /wanfang/search group, including GET_DOWNLOAD_TIMES_URL further down, is built on the
	 * plain-http base.
	 */
	public static final String GET_SEARCH_DOCUMENT=BASE_HTTP_URL+"/wanfang/search/search";
	public static final String GET_DOCUMENT_DETAIL=BASE_HTTP_URL+"/wanfang/search/detailInfo";
	public static final String REQUEST_DOC_DOWNLOAD_URL=BASE_HTTP_URL+"/wanfang/search/downloadFile";
	public static final String GET_HOT_DATA=BASE_HTTP_URL+"/wanfang/search/getIntroKeys";
	public static final String IS_COLLECT_URL=BASE_HTTP_URL+"/info/newsdetail/havefavorite";
	public static final String DO_COLLECT_URL=BASE_HTTP_URL+"/info/newsdetail/favorite";
	public static final String DISCUSS_UP_URL=BASE_HTTP_URL+"/info/newsdetail/discussup";
	public static final String COMMINT_SHARE_INFO=BASE_HTTP_URL+"/info/newsdetail/share";
	public static final String POST_NEWS_DISCUSS=BASE_HTTP_URL+"/info/newsdetail/postdiscuss";
	public static final String GET_DISCUSS_LIST=BASE_HTTP_URL+"/info/newsdetail/discusslist";
	public static final String SCHOOL_MATE_AND_COLLEAGUR_LIST_URL=BASE_HTTP_URL+"/social/relation/mixmatelist";
	/**
	 * MainActivity posts the saved crash log here as the multipart body part "crash" and deletes
	 * the local file only when the reply code equals REQUEST_OK.
	 */
	public static final String COMMINT_CRASH_URL=BASE_HTTPS_URL+"/login/login/uploadLog";
	public static final String ADD_FIREND=BASE_HTTPS_URL+"/user/person/addrelation";
	public static final String DEL_FIREND=BASE_HTTPS_URL+"/user/person/delrelation";
	public static final String ACCEPT_ADD_FIREND=BASE_HTTPS_URL+"/user/person/acceptrelation";
	public static final String GET_USER_INFO=BASE_HTTPS_URL+"/user/person/getperoninfo";
	public static final String RESET_PASSWORD=BASE_HTTPS_URL+"/login/login/resetpwd";
	public static final String COMPLETE_USERINFO = BASE_HTTPS_URL+"/user/register/extinfo";
	public static final String SIGN_BASEINFO = BASE_HTTPS_URL+"/user/register/baseinfo";
	public static final String SIGN_CHECKMOBILE = BASE_HTTPS_URL+"/user/register/checkmobile";
	public static final String REALTIVE_URL=BASE_HTTP_URL+"/Social/Relation/relationShow";
	public static final String GET_WORK_INFO_DETAIL=BASE_HTTP_URL+"/user/experience/getworkinfo";
	public static final String IKNOWDOCTOR_SCHOOL_TRAIN_URL=BASE_HTTP_URL+"/info/cooperate/trainingshow";
	public static final String IKNOWDOCTOR_SCHOOL_STUDY_URL=BASE_HTTP_URL+"/info/cooperate/studyshow";
	public static final String IKNOWDOCTOR_SCHOOL_MEET_URL=BASE_HTTP_URL+"/info/cooperate/meetingshow";
	/**
	 * TRAIN_DETAIL, MEET_DETAIL and STUDY_DETAIL end in "?id=", so the caller appends the id value
	 * directly; id 12 gives ".../trainingdetail?id=12". Nothing here encodes that value.
	 */
	public static final String TRAIN_DETAIL=BASE_HTTP_URL+"/info/cooperate/trainingdetail?id=";
	public static final String MEET_DETAIL=BASE_HTTP_URL+"/info/cooperate/meetingdetail?id=";
	public static final String STUDY_DETAIL=BASE_HTTP_URL+"/info/cooperate/studydetail?id=";
	/**
	 * AGREEMENT and DOWNLOAD_APP_URL point at .htm pages on the http host rather than at API
	 * paths.
	 */
	public static final String AGREEMENT=BASE_HTTP_URL+"/privacy.htm";
	public static final String DOWNLOAD_APP_URL=BASE_HTTP_URL+"/download.htm";
	public static final String GET_DOWNLOAD_TIMES_URL=BASE_HTTP_URL+"/wanfang/search/getDownloadTimes";
	public static final String GET_NEWS_COLLECT_LIST=BASE_HTTP_URL+"/user/person/getnewsfavolist";
	public static final String GET_DRUG_COLLECT_LIST=BASE_HTTP_URL+"/user/person/getdrugsfavolist";
	public static final String GET_DOCMEANT_COLLECT_LIST=BASE_HTTP_URL+"/user/person/getpaperfavolist";
	public static final String DEL_COLLECT_LIST=BASE_HTTP_URL+"/user/person/delfav";
	public static final String SHARE_ICON_URL=BASE_HTTP_URL+"/res/img/share_logo.png";
	public static final String GET_EXPERT_INFO=BASE_HTTP_URL+"/user/expert/getexpertinfo";
	public static final String GEL_EXPERT_PAPER_LIST=BASE_HTTP_URL+"/user/expert/getexpertpaperlist";
	public static final String ADD_FELLOW_EXPERT=BASE_HTTP_URL+"/user/person/addfellow";
	public static final String DEL_FELLOW_EXPERT=BASE_HTTP_URL+"/user/person/delfellow";
	public static final String EXPERT_POST_UP=BASE_HTTP_URL+"/user/expert/postuptimes";
	public static final String ADD_EDU_EXPERIENCE=BASE_HTTPS_URL+"/user/experience/addeduinfo";
	public static final String ADD_WORK_EXPERIENCE=BASE_HTTPS_URL+"/user/experience/addworkinfo";
	public static final String DEL_EDU_EXPERIENCE=BASE_HTTPS_URL+"/user/experience/deleduinfo";
	public static final String DEL_WORK_EXPERIENCE=BASE_HTTPS_URL+"/user/experience/delworkinfo";
	public static final String GET_EDU_AND_WORK_INFO_LIST=BASE_HTTP_URL+"/user/experience/geteduworklist";
	public static final String GET_EDU_INFO_DETAIL=BASE_HTTP_URL+"/user/experience/geteduinfo";
	public static final String DRUGS_LIST_URL=BASE_HTTP_URL+"/meditool/tools/drugslist";
	public static final String DRUGS_DETAIL_URL=BASE_HTTP_URL+"/meditool/tools/drugsdetail";
	public static final String GET_TRACE_CODE=BASE_HTTP_URL+"/info/newsdetail/getTracecode";
}
