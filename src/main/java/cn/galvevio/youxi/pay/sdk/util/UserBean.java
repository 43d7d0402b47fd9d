/*
 * Account holder that Parcelable lets travel as an Intent extra. writeToParcel and the private
 * Parcel constructor handle the four strings in the same order: name, password, uid, token.
 * Changing one order without the other mixes up the fields.
 */
package cn.galvevio.youxi.pay.sdk.util;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 账号信息：用户名、密码、uid 与登录 token(gsid)
 */
public class UserBean implements Parcelable {
	public String userName;
	public String userPW;
	public String userId;
	public String token;

	public UserBean() {
	}

	private UserBean(Parcel in) {
		userName = in.readString();
		userPW = in.readString();
		userId = in.readString();
		token = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(userName);
		dest.writeString(userPW);
		dest.writeString(userId);
		dest.writeString(token);
	}

	public static final Parcelable.Creator<UserBean> CREATOR = new Parcelable.Creator<UserBean>() {
		@Override
		public UserBean createFromParcel(Parcel in) {
			return new UserBean(in);
		}

		@Override
		public UserBean[] newArray(int size) {
			return new UserBean[size];
		}
	};
}
