/*
 * Dialog styled with dialog_style whose content is chosen by a layout resource id; onCreate sets
 * that layout and initViews wires the views belonging to the matching known layout. Each
 * constructor stores only the data its layouts read: a guide image id, an arbitrary object, or a
 * title and text. Every wired button or image sends its clicks through onClick to the one
 * CommonDialogListener, which tells them apart by the clicked view. showDialog places the window
 * and sets its animation before showing it.
 */
package com.welvilin.iknowdoctor.base;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.dbbean.entity.FriendContactBean;
import com.welvilin.iknowdoctor.util.CircleImageTransform;
import com.welvilin.iknowdoctor.util.StringUtil;

public class CommonDialog extends Dialog implements View.OnClickListener {
	/**
	 * Receives every click from the dialog's wired views; the caller tells them apart by view id.
	 */
	public interface CommonDialogListener {
		public void onClick(View v);
	};
	private Context context;
	/**
	 * Set only by windowDeploy.
	 */
	private Window window = null;
	private String tittle;
	private String text;
	private int layout;
	private int guide_image;
	/**
	 * Only the user info layout reads this, casting it to FriendContactBean.
	 */
	private Object obj;
	private CommonDialogListener listener;
	
	/**
	 * Used with guide_dialog: guide_image is a drawable resource set as the image's background.
	 */
	public CommonDialog(Context context, int layout,int guide_image, CommonDialogListener listener) {
		super(context, R.style.dialog_style);
		this.context = context;
		this.layout = layout;
		this.guide_image = guide_image;
		this.listener = listener;
	}
	
	/**
	 * Used with gui_user_info_dialog, where obj must be a FriendContactBean.
	 */
	public CommonDialog(Context context, int layout,Object obj, CommonDialogListener listener) {
		super(context, R.style.dialog_style);
		this.context = context;
		this.layout = layout;
		this.obj = obj;
		this.listener = listener;
	}

	/**
	 * Used with gui_dialog: an optional title and the body text.
	 */
	public CommonDialog(Context context,int layout, String tittle, String text,CommonDialogListener listener){
		super(context, R.style.dialog_style);
		this.context = context;
		this.layout = layout;
		this.tittle = tittle;
		this.text = text;
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layout);
		initViews();
	}

	/**
	 * x and y become the window's offsets in its layout params before show(); onCreate first runs
	 * inside show(), so the window is set up before the content view.
	 */
	public void showDialog(int x,int y){
		windowDeploy(x, y);
		this.show();
	}
	
	public void windowDeploy(int x, int y) {
		//加载对话框 
		window = getWindow();
		window.setWindowAnimations(R.style.anim_popupmenu);
		WindowManager.LayoutParams wl = window.getAttributes();
		wl.x = x;
		wl.y = y;
		window.setAttributes(wl);
	}

	private void initViews(){
		// Layouts are matched by resource id; a layout not listed here gets no views wired, so
		// none of its clicks reach the listener.
		if(layout == R.layout.gui_dialog){
			Button dialog_button1 = (Button) findViewById(R.id.dialog_button1);
			Button dialog_button2 = (Button) findViewById(R.id.dialog_button2);
			TextView dialog_tittle = (TextView) findViewById(R.id.dialog_tittle);
			TextView dialog_text = (TextView) findViewById(R.id.dialog_text);
			// A null or empty title hides the title view instead of leaving it blank.
			if(tittle != null && !"".equals(tittle)){
				dialog_tittle.setText(tittle);
			}else{
				dialog_tittle.setVisibility(View.GONE);
			}
			dialog_text.setText(text);
			
			dialog_button1.setOnClickListener(this);
			dialog_button2.setOnClickListener(this);
		}else if(layout == R.layout.gui_dialog_agreement){
			ImageButton ib_title_back = (ImageButton) findViewById(R.id.ib_title_back);
			WebView web_agreement = (WebView) findViewById(R.id.web_agreement);
			ib_title_back.setOnClickListener(this);
			
			web_agreement.loadUrl("http://service.example/privacy.htm");
			// Returning true after loading the url keeps tapped links inside this WebView.
			web_agreement.setWebViewClient(new WebViewClient(){
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					view.loadUrl(url);
					return true;
				}
			});
		}else if(layout == R.layout.gui_delete_user_popup){
			Button deleteButton = (Button) findViewById(R.id.deleteuser_delete);
			Button deleteRecodeButton = (Button) findViewById(R.id.deleteuser_deleterecode);
			Button cancelButton = (Button) findViewById(R.id.deleteuser_cancle);
			deleteButton.setOnClickListener(this);
			deleteRecodeButton.setOnClickListener(this);
			cancelButton.setOnClickListener(this);
		}else if(layout == R.layout.gui_secret_popup){
			Button secret_report = (Button) findViewById(R.id.secret_report);
			Button secret_share = (Button) findViewById(R.id.secret_share);
			Button secret_cancle = (Button) findViewById(R.id.secret_cancle);
			secret_report.setOnClickListener(this);
			secret_share.setOnClickListener(this);
			secret_cancle.setOnClickListener(this);
		}else if(layout == R.layout.guide_dialog){
			ImageView guideImage = (ImageView) findViewById(R.id.guide_image);
			guideImage.setBackgroundResource(guide_image);
			guideImage.setOnClickListener(this);
		}else if (layout == R.layout.gui_user_info_dialog) {
			ImageView icon = (ImageView) findViewById(R.id.dialog_icon);
			TextView userName = (TextView) findViewById(R.id.dialog_user_name);
			TextView nickName = (TextView) findViewById(R.id.dialog_nick_name);
			TextView hospital = (TextView) findViewById(R.id.dialog_hospital);
			TextView departments = (TextView) findViewById(R.id.dialog_departments);
			TextView job = (TextView) findViewById(R.id.dialog_job);
			TextView about = (TextView) findViewById(R.id.dialog_about);
			Button dialog_ignor = (Button) findViewById(R.id.dialog_ignor);
			Button dialog_accept = (Button) findViewById(R.id.dialog_accept);
			
			// The cast throws if obj is of another type.
			FriendContactBean friend = (FriendContactBean) obj;
			userName.setText(friend.user_name);
			nickName.setText("道号："+friend.nick_name);
			hospital.setText(friend.hospital);
			departments.setText(friend.departments);
			job.setText(friend.job);
			// The about text is indented with two full-width spaces.
			about.setText("　　"+friend.about);
			
			// Without a user_icon the image view keeps its layout default; otherwise the relative
			// path is appended to the server base, cropped to a circle, with the default icon
			// shown on error.
			if (!StringUtil.isEmpty(friend.user_icon)) {
				String iconUrlString = "http://service.example" + friend.user_icon;//头像地址
				Picasso.with(context).load(iconUrlString).transform(new CircleImageTransform()).
				error(R.drawable.icon_user_default).into(icon);
			}
			dialog_ignor.setOnClickListener(this);
			dialog_accept.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View view) {
		// Every click goes to the listener with no null check, so each constructor needs a
		// non-null listener.
		listener.onClick(view);
	}
	
}
