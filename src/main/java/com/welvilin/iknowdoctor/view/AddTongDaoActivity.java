/*
 * Menu screen for adding contacts. It sets its title through the shared title manager and sends
 * four rows to an invite share, or to the contact, schoolmate-and-colleague and search screens.
 */
package com.welvilin.iknowdoctor.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.welvilin.iknowdoctor.Contants;
import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.base.BaseActivity;
import com.welvilin.iknowdoctor.callback.OnTitleButtonClickCallBack;
import com.welvilin.iknowdoctor.manager.ObserverManager;
import com.welvilin.iknowdoctor.manager.TitleManager;
import com.welvilin.iknowdoctor.util.ShareUtil;
import com.welvilin.iknowdoctor.view.search.FindFriendActivity;

@ContentView(R.layout.gui_add_tongdao)
public class AddTongDaoActivity extends BaseActivity implements OnTitleButtonClickCallBack {
    @Override
    protected void onBuild(Bundle savedInstanceState) {

    }

    @Override
    public void onTitleLayoutChange() {
        TitleLayoutChange();
    }

    private void TitleLayoutChange() {
        // Publishes the ADD_TONGDAO layout index under "key" and the add-friend text under
        // "value". Registering this activity as the callback routes title-button taps to
        // onLeftButtonClick and onRightButtonClick.
        Bundle bundle = new Bundle();
        bundle.putInt("key", Contants.TitleLayoutStyle.ADD_TONGDAO_TITLE_LAYOUT_INDEX);
        bundle.putString("value", getString(R.string.str_add_friend));
        TitleManager.getInstance().init(this);
        TitleManager.getInstance().setOnTitleButtonClickCallBack(this);
        ObserverManager.getInstance().updateUI(bundle);
    }

    @OnClick({ R.id.rl_add_school_and_colleague, R.id.rl_invite_tongdao, R.id.rl_contact, R.id.ll_search })
    public void onClick(View v) {
        // Only the four ids bound by @OnClick reach this method. There is no default branch, so
        // any other id does nothing.
        switch (v.getId()) {
        case R.id.rl_invite_tongdao:
            ShareUtil.Share(this, "0", getString(R.string.str_share_app_content), "",
                    1, "http://app.example/res/img/share_logo.png", "http://app.example/download.htm");
            break;
        case R.id.rl_contact:
            startActivity(new Intent(this, ContactActivity.class));
            break;
        case R.id.rl_add_school_and_colleague:
            startActivity(new Intent(this, SchoolmateAndColleagueActivity.class));
            break;
        case R.id.ll_search:
            startActivity(new Intent(this, FindFriendActivity.class));
            break;
        }
    }

    @Override
    public void onLeftButtonClick(View view) {
        // The left title button closes the screen; the right one has no action.
        this.finish();
    }

    @Override
    public void onRightButtonClick(View view) {

    }
}
