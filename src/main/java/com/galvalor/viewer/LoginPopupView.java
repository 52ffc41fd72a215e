package com.galvalor.viewer;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.galvalor.Login;
import com.galvalor.album.ais00000002604.R;

/**
 * 로그인 팝업의 입력 화면 (popup_login). 저장된 계정(Login 의 id, pw)으로 미리 채운다;
 * 읽는 것은 호출하는 쪽이다 (AppViewActivity, AppManageActivity).
 */
public class LoginPopupView extends LinearLayout {
	public LoginPopupView(Context context, Login login) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.popup_login, this, true);
		((EditText) findViewById(R.id.id)).setText(login.id);
		((EditText) findViewById(R.id.pwd)).setText(login.pw);
	}
}
