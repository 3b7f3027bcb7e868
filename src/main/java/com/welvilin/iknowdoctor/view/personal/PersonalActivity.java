/*
 * Edits the signed-in user's profile in place and submits it in one save. onBuild fills the rows
 * from the PersonalInfoBean passed as "personalData". Each row opens a dialog or popup that only
 * writes the chosen value back into its TextView. A new avatar is uploaded at once and its server
 * path kept in mUserIcon, and a nickname must pass a server check before it is accepted. The right
 * title button posts every row plus mUserIcon; on success the returned profile is cached and the
 * activity finishes with RESULT_CODE and the new bean.
 */
package com.welvilin.iknowdoctor.view.personal;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.squareup.picasso.Picasso;
import com.welvilin.iknowdoctor.Contants;
import com.welvilin.iknowdoctor.HttpContants;
import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.base.BaseActivity;
import com.welvilin.iknowdoctor.callback.OnPopupClose;
import com.welvilin.iknowdoctor.callback.OnTitleButtonClickCallBack;
import com.welvilin.iknowdoctor.dbbean.entity.PersonalInfoBean;
import com.welvilin.iknowdoctor.manager.ObserverManager;
import com.welvilin.iknowdoctor.manager.TitleManager;
import com.welvilin.iknowdoctor.util.FileUtil;
import com.welvilin.iknowdoctor.util.HttpUtil;
import com.welvilin.iknowdoctor.util.ICommonUtil;
import com.welvilin.iknowdoctor.widget.DateSelectorPopup;
import com.welvilin.iknowdoctor_lib.utils.ToastUtil;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人资料：修改头像、简介、姓名、医道号、邮箱、性别、生日，保存后把新资料带回成长页
 */
@ContentView(R.layout.gui_personal_info)
public class PersonalActivity extends BaseActivity implements
		OnTitleButtonClickCallBack, OnClickListener {

	/** 成长页只接受这个结果码 */
	public static final int RESULT_CODE = 101;
	/**
	 * Request codes for the camera and the album, told apart in onActivityResult.
	 */
	private static final int TAKE_PHOTO = 1;
	private static final int PICK_ALBUM = 2;

	@ViewInject(R.id.iv_user_pic)
	private ImageView ivUserPic;
	@ViewInject(R.id.tv_introduce)
	private TextView tvIntroduce;
	@ViewInject(R.id.tv_user_name)
	private TextView tvUserName;
	@ViewInject(R.id.tv_nick_name)
	private TextView tvNickName;
	@ViewInject(R.id.tv_email)
	private TextView tvEmail;
	@ViewInject(R.id.tv_sex)
	private TextView tvSex;
	@ViewInject(R.id.tv_birthday)
	private TextView tvBirthday;

	private String mUid;
	// 上传成功的新头像地址，没换头像时为null
	private String mUserIcon = null;
	/**
	 * Held so the popup's buttons and openPicture can dismiss it. It is replaced each time the
	 * avatar row is tapped.
	 */
	private PopupWindow mPhotoPopup;

	@Override
	public void onTitleLayoutChange() {
		// Registers this activity as the title bar's button callback, then sends the edit-profile
		// layout index and title text through ObserverManager.
		Bundle bundle = new Bundle();
		bundle.putInt("key", Contants.TitleLayoutStyle.EDIT_PERSONAO_INFO_LAYOUT_INDEX);
		bundle.putString("value", "个人资料");
		TitleManager.getInstance().init(this);
		TitleManager.getInstance().setOnTitleButtonClickCallBack(this);
		ObserverManager.getInstance().updateUI(bundle);
	}

	@Override
	protected void onBuild(Bundle savedInstanceState) {
		mUid = ICommonUtil.getUserInfo(this, "uid");
		PersonalInfoBean personal = (PersonalInfoBean) getIntent()
				.getSerializableExtra("personalData");
		// Without the extra, the rows keep the layout's text, and a save sends those texts.
		if (personal != null) {
			setViewData(personal);
		}
	}

	private void setViewData(PersonalInfoBean personal) {
		// Falls back to the default avatar when the image fails to load.
		Picasso.with(this).load(HttpContants.BASE_IMG_URL + personal.getUserPic())
				.error(R.drawable.icon_user_default).into(ivUserPic);
		tvIntroduce.setText(personal.getIntroduction());
		tvUserName.setText(personal.getUserName());
		tvNickName.setText(personal.getNickName());
		tvEmail.setText(personal.getEmail());
		tvSex.setText(personal.getSex());
		tvBirthday.setText(personal.getBirthday());
	}

	@OnClick({ R.id.layout_personal_pic, R.id.layout_introduce,
			R.id.layout_user_name, R.id.layout_nick_name, R.id.layout_email,
			R.id.layout_sex, R.id.layout_birthday })
	@Override
	public void onClick(View v) {
		// One handler serves both the profile rows, through @OnClick, and the avatar popup's
		// buttons, which showPhotoPopup registers by hand.
		switch (v.getId()) {
		case R.id.layout_personal_pic:
			showPhotoPopup();
			break;
		case R.id.layout_introduce:
			showEditDialog(R.layout.gui_edit_introduce_dialog, R.id.et_introduce, tvIntroduce);
			break;
		case R.id.layout_user_name:
			showEditDialog(R.layout.gui_alter_sex_and_name_dialog, R.id.et_alter_content, tvUserName);
			break;
		case R.id.layout_nick_name:
			showNickNameDialog();
			break;
		case R.id.layout_email:
			showEditDialog(R.layout.gui_alter_sex_and_name_dialog, R.id.et_alter_content, tvEmail);
			break;
		case R.id.layout_sex:
			showSexDialog();
			break;
		case R.id.layout_birthday:
			showBirthdayPopup();
			break;
		// 头像弹窗
		case R.id.btn_take_photo:
			openPicture(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), TAKE_PHOTO);
			break;
		case R.id.btn_album:
			openPicture(new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI), PICK_ALBUM);
			break;
		case R.id.btn_cancle:
			mPhotoPopup.dismiss();
			break;
		default:
			break;
		}
	}

	/**
	 * The dialog is already showing when it is returned, so callers wire its buttons after it
	 * appears.
	 */
	private Dialog createDialog(int layout) {
		Dialog dialog = new Dialog(this, R.style.dialog_style);
		dialog.setContentView(layout);
		dialog.show();
		return dialog;
	}

	private void setDismissButton(final Dialog dialog, int id) {
		dialog.findViewById(id).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	// 简介、姓名、邮箱：确定后写回对应的行，保存时一起提交
	private void showEditDialog(int layout, int editId, final TextView target) {
		final Dialog dialog = createDialog(layout);
		final EditText edit = (EditText) dialog.findViewById(editId);
		// The input starts from the row's current text. OK writes back the trimmed input, even
		// when it is empty, and Cancel leaves the row unchanged.
		edit.setText(target.getText());
		dialog.findViewById(R.id.btn_ok).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				target.setText(edit.getText().toString().trim());
				dialog.dismiss();
			}
		});
		setDismissButton(dialog, R.id.btn_cancle);
	}

	private void showSexDialog() {
		final Dialog dialog = createDialog(R.layout.gui_sex_selector_dialog);
		OnClickListener select = new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The tapped button's own text becomes the sex value, so the value saved is
				// whatever the dialog layout shows.
				tvSex.setText(((Button) v).getText());
				dialog.dismiss();
			}
		};
		dialog.findViewById(R.id.temp_one).setOnClickListener(select);
		dialog.findViewById(R.id.temp_two).setOnClickListener(select);
		setDismissButton(dialog, R.id.btn_cancle);
	}

	private void showBirthdayPopup() {
		// Opens on the current birthday text. The chosen date only changes the row until the
		// profile is saved.
		DateSelectorPopup pop = new DateSelectorPopup(this, tvBirthday.getText().toString());
		pop.showView(findViewById(R.id.personal_parent), new OnPopupClose() {

			@Override
			public void onClose(String content, int id) {
				tvBirthday.setText(content);
			}
		});
	}

	private void showNickNameDialog() {
		final Dialog dialog = createDialog(R.layout.gui_alter_nickname_dialog);
		final EditText etNickName = (EditText) dialog.findViewById(R.id.et_nick_name);
		etNickName.setText(tvNickName.getText());
		dialog.findViewById(R.id.ib_clear_nick_name).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				etNickName.setText("");
			}
		});
		// 医道号已被使用时服务器推荐的医道号，点一下填入输入框
		final int[] suggestIds = { R.id.nick_name_one, R.id.nick_name_two, R.id.nick_name_three };
		OnClickListener pick = new OnClickListener() {

			@Override
			public void onClick(View v) {
				etNickName.setText(((Button) v).getText());
			}
		};
		// Tapping a suggestion only fills the input; OK still sends it through checkNickName.
		for (int id : suggestIds) {
			dialog.findViewById(id).setOnClickListener(pick);
		}
		dialog.findViewById(R.id.btn_nickname_ok).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog stays open until the server accepts the name.
				checkNickName(dialog, suggestIds, etNickName.getText().toString().trim());
			}
		});
		setDismissButton(dialog, R.id.btn_nickname_close);
	}

	// 医道号不能重复：服务器确认可用(1)才写回，已被使用(-1)时列出推荐的医道号
	private void checkNickName(final Dialog dialog, final int[] suggestIds, final String nickName) {
		RequestParams params = new RequestParams();
		params.addBodyParameter("uid", mUid);
		params.addBodyParameter("nick_name", nickName);
		params.addBodyParameter("timestamp", System.currentTimeMillis() + "");
		HttpUtil.sendPost(this, HttpContants.CHECK_NICK_NAME, params, new HttpUtil.onComplete() {

			@Override
			public void onResult(boolean isSuccess, Object result) {
				// A failed request leaves the dialog as it was, with no message here.
				if (!isSuccess) {
					return;
				}
				try {
					JSONObject JSON = new JSONObject(result.toString());
					// The code is read as a string. Any value other than 1 or -1 shows the
					// server's message.
					String code = JSON.getString("code");
					if (code.equals("1")) {
						tvNickName.setText(nickName);
						dialog.dismiss();
					} else if (code.equals("-1")) {
						JSONArray names = JSON.getJSONArray("data");
						// Fills the three suggestion buttons in order. optString gives "" for any
						// button beyond the number of names the server sent.
						for (int i = 0; i < suggestIds.length; i++) {
							((Button) dialog.findViewById(suggestIds[i])).setText(names.optString(i));
						}
						// The suggestion row appears only after a name is rejected.
						dialog.findViewById(R.id.ll_nickname).setVisibility(View.VISIBLE);
					} else {
						ToastUtil.showShort(PersonalActivity.this, JSON.getString("message"));
					}
				} catch (JSONException e) {
					ToastUtil.showShort(PersonalActivity.this, getString(R.string.str_data_parser_failed));
				}
			}
		});
	}

	private void showPhotoPopup() {
		View view = View.inflate(this, R.layout.bottom_popup, null);
		view.findViewById(R.id.btn_take_photo).setOnClickListener(this);
		view.findViewById(R.id.btn_album).setOnClickListener(this);
		view.findViewById(R.id.btn_cancle).setOnClickListener(this);
		// The popup is focusable, so it takes touches and the back key. Its background drawable
		// together with setOutsideTouchable lets a touch outside close it.
		mPhotoPopup = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
		mPhotoPopup.setBackgroundDrawable(new BitmapDrawable());
		mPhotoPopup.setOutsideTouchable(true);
		View parent = findViewById(R.id.personal_parent);
		mPhotoPopup.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
	}

	private void openPicture(Intent intent, int requestCode) {
		// The popup closes before the camera or album opens. If no app can handle the intent, a
		// toast is shown instead.
		mPhotoPopup.dismiss();
		try {
			startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			ToastUtil.showShort(this, getString(R.string.str_can_not_open_camera_or_album));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or a result without data leaves the avatar unchanged.
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		try {
			// 拍照返回缩略图，相册返回图片地址
			Bitmap bitmap = requestCode == TAKE_PHOTO ? (Bitmap) data.getExtras().get("data")
					: MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData());
			// Any request code other than TAKE_PHOTO is read as an album result.
			uploadUserPic(bitmap);
		} catch (IOException e) {
			ToastUtil.showShort(this, getString(R.string.str_can_not_open_camera_or_album));
		}
	}

	// 头像先上传，保存资料时再提交服务器返回的头像地址
	private void uploadUserPic(final Bitmap bitmap) {
		// Writes the bitmap to user_icon.png under the storage root, and each upload reuses that
		// name.
		File file = FileUtil.InputStreamToFile(bitmap, Contants.STORAGE_ROOT_DIR, "user_icon.png");
		RequestParams params = new RequestParams();
		params.addBodyParameter("uid", mUid);
		params.addBodyParameter("token", ICommonUtil.getUserInfo(this, "token"));
		params.addBodyParameter("timestamp", System.currentTimeMillis() + "");
		params.addBodyParameter("user_icon", file);
		HttpUtil.sendPost(this, HttpContants.UPLOAD_USER_PIC_URL, params, new HttpUtil.onComplete() {

			@Override
			public void onResult(boolean isSuccess, Object result) {
				// The shown image changes only when the server accepts the upload. On failure,
				// mUserIcon keeps its old value.
				JSONObject JSON = isSuccess ? getSuccessJson(result.toString()) : null;
				if (JSON != null) {
					// mUserIcon now holds the server's path for the new image, which the next save
					// sends.
					mUserIcon = JSON.optJSONObject("data").optString("user_icon");
					ivUserPic.setImageBitmap(bitmap);
				}
			}
		});
	}

	/**
	 * 返回码为1时返回整个JSON，否则提示服务器的消息并返回null
	 */
	private JSONObject getSuccessJson(String result) {
		try {
			JSONObject JSON = new JSONObject(result);
			// A code sent as the number 1 also passes, since org.json getString turns it into "1".
			if (JSON.getString("code").equals("1")) {
				return JSON;
			}
			ToastUtil.showShort(this, JSON.getString("message"));
		} catch (JSONException e) {
			ToastUtil.showShort(this, getString(R.string.str_data_parser_failed));
		}
		return null;
	}

	@Override
	public void onLeftButtonClick(View v) {
		onBackPressed();
	}

	// 保存
	@Override
	public void onRightButtonClick(View v) {
		// Every row is sent as displayed, including unchanged ones. user_icon is mUserIcon, which
		// is null unless an upload succeeded.
		RequestParams params = new RequestParams();
		params.addBodyParameter("uid", mUid);
		params.addBodyParameter("token", ICommonUtil.getUserInfo(this, "token"));
		params.addBodyParameter("user_name", tvUserName.getText().toString());
		params.addBodyParameter("nick_name", tvNickName.getText().toString());
		params.addBodyParameter("email", tvEmail.getText().toString());
		params.addBodyParameter("sex", tvSex.getText().toString());
		params.addBodyParameter("birthday", tvBirthday.getText().toString());
		params.addBodyParameter("introduction", tvIntroduce.getText().toString());
		params.addBodyParameter("user_icon", mUserIcon);
		params.addBodyParameter("timestamp", System.currentTimeMillis() + "");
		HttpUtil.sendPost(this, HttpContants.ALTER_USER_INFO_URL, params, new HttpUtil.onComplete() {

			@Override
			public void onResult(boolean isSuccess, Object result) {
				JSONObject JSON = isSuccess ? getSuccessJson(result.toString()) : null;
				if (JSON != null) {
					// The data field is passed on as text, the form savePersonalInfo stores.
					onSaved(JSON.optString("data"));
				}
			}
		});
	}

	// 服务器返回保存后的资料：缓存它，更新登录信息里的医道号和头像，带回成长页
	private void onSaved(String data) {
		ICommonUtil.savePersonalInfo(this, data);
		PersonalInfoBean personal = new Gson().fromJson(data, PersonalInfoBean.class);
		SharedPreferences.Editor editor = getSharedPreferences(
				Contants.SharedFileName.SHARED_USER, MODE_PRIVATE).edit();
		// The nickname is taken from the server's copy of the profile, not from the row.
		editor.putString(Contants.SharedUserKey.nickname, personal.getNickName());
		// Without a new upload, the stored avatar path stays as it was.
		if (mUserIcon != null) {
			editor.putString(Contants.SharedUserKey.user_icon, mUserIcon);
		}
		// Committed before finish, so later readers of the user file see the new nickname and
		// avatar.
		editor.commit();
		Intent intent = new Intent();
		intent.putExtra("personalData", personal);
		setResult(RESULT_CODE, intent);
		finish();
	}
}
