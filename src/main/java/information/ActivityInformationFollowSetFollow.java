/*
 * Sends four server requests: following a user, a group owner approving a join, a member accepting
 * a group and a member refusing one. Each request builds an args JSON string from a validator map
 * of the inherited account values and a body map. It posts that string with the shared
 * AsyncHttpClient to str_server plus a path. Each response handler decodes the reply as UTF-8,
 * parses it into a JsonElement (null when parsing fails) and passes it to a return hook. The
 * follow request allows one call at a time through isWork and hands its saved _id and body to the
 * abstract followReturn. The group requests show watingDialog, and their return hooks hide it.
 */
package information;

import android.os.Bundle;
import android.util.Log;

import app.MainApplication;

import basic.ActivityBasic;

import com.app.askschoolfellow.R;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;

import utils.SharedPreferencesUtil;
import utils.T;

public abstract class ActivityInformationFollowSetFollow extends ActivityBasic {
	// 服务器网络请求参数
	private String user_uid = null;
	/**
	 * user_uid and user_uname are set by setFollow and groupManagerAgree, and read by the
	 * no-argument getJsonFollowArgs.
	 */
	private String user_uname = null;
	/**
	 * Saved by setFollow and handed unchanged to followReturn when the reply arrives.
	 */
	private String _id = null;
	private String body;
	/**
	 * Set when a follow request is sent and cleared in both callbacks of rpHandler. While it is
	 * true, further setFollow calls are dropped without a request.
	 */
	private Boolean isWork = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	protected void setFollow(String uid, String uname, String _id, String body) {
		if (!isWork) {
			isWork = true;
			this.user_uid = uid;
			this.user_uname = uname;
			this._id = _id;
			this.body = body;
			AsyncHttpClient client = MainApplication.getInstance().getAsyncHttpClient();
			RequestParams params = new RequestParams();
			params.put("args", getJsonFollowArgs());
			// The full URL is the server prefix followed by the relative path commGz.php.
			client.post(str_server + str_requestUrlFollow, params, rpHandler);
		}
	}

	/**
	 * 获取请求数据
	 */
	private String getJsonFollowArgs() {
		// Both values come from the "personal" preferences and are "" when not stored.
		String str_username = SharedPreferencesUtil.getPrefString(this, "username", "", "personal");
		String str_headsmall = SharedPreferencesUtil.getPrefString(this, "headSmall", "", "personal");

		Map<String, Object> validator = new HashMap<String, Object>();
		validator.put("uid", UID);
		validator.put("uname", UNAME);
		validator.put("pwd", PWD);
		validator.put("uguid", UGUID);
		validator.put("username", str_username);
		validator.put("headPath", str_headsmall);

		// The follow body names only the target user, taken from the fields setFollow just filled.
		Map<String, Object> body = new HashMap<String, Object>();
		body.put("uid", user_uid);
		body.put("uname", user_uname);

		Map<String, Object> args = new HashMap<String, Object>();
		args.put("validator", validator);
		args.put("body", body);

		Gson gson = new Gson();
		// Gson serialises the nested maps as JSON objects; HashMap gives no fixed key order.
		String s = gson.toJson(args);

		return s;
	}

	/**
	 * 关注请求 handler
	 */
	private ResponseHandlerInterface rpHandler = new AsyncHttpResponseHandler() {
		// Kept on the handler and reset on every success, so a reply that fails to parse reaches
		// followReturn as null rather than an older result.
		JsonElement jsonReturn = null;

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			// Cleared before parsing so a new follow can start as soon as this reply arrives.
			isWork = false;
			jsonReturn = null;
			try {
				String str_jsonReturn = new String(responseBody, "UTF-8");
				Log.i("rbody", str_jsonReturn);
				JsonParser parse = new JsonParser();
				jsonReturn = parse.parse(str_jsonReturn);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			// 解析数据
			Log.i("success", "" + statusCode);
			// Passes the _id and body saved by setFollow. isWork blocks overlapping follows, so
			// these belong to the request being answered.
			followReturn(jsonReturn, _id, body);
		}

		/**
		 * 请求失败处理
		 */
		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			// On failure, followReturn is not called; only requestError receives the string
			// resource.
			isWork = false;
			requestError(R.string.desc_server_error);
		}

	};

	protected abstract void followReturn(JsonElement jsonReturn, String _id, String body);

	private static final String str_requestUrlFollow = "commGz.php";

	// 请求数据
	protected void groupManagerAgree(String uid, String uname, String groupId, String groupName) {
		// Unlike setFollow, this has no isWork guard, so repeated taps send repeated requests.
		String url_groupGz = "group/groupCommGz.php";
		watingDialog.show();
		this.user_uid = uid;
		this.user_uname = uname;
		AsyncHttpClient client = MainApplication.getInstance().getAsyncHttpClient();
		RequestParams params = new RequestParams();
		// Uses the four-argument overload, which builds its body from the parameters and not from
		// the fields set above.
		params.put("args", getJsonFollowArgs(uid, uname, groupId, groupName));
		client.post(str_server + url_groupGz, params, groupManagerAgreerpHandler);
	}

	/**
	 * 获取请求数据
	 */
	private String getJsonFollowArgs(String uid, String uname, String groupId, String groupName) {
		// The same uid and uname fill both the uid and memberUid keys, and groupId goes under
		// groupUserName. From the list screen they are the message's routing name, user name,
		// group id and group name.
		Map<String, Object> validator = new HashMap<String, Object>();
		validator.put("uid", UID);
		validator.put("uname", UNAME);
		validator.put("pwd", PWD);
		validator.put("uguid", UGUID);
		Map<String, Object> body = new HashMap<String, Object>();
		body.put("uid", uid);
		body.put("uname", uname);
		body.put("memberUid", uid);
		body.put("memberUname", uname);
		body.put("groupName", groupName);
		body.put("groupUserName", groupId);

		Map<String, Object> args = new HashMap<String, Object>();
		args.put("body", body);
		args.put("validator", validator);
		Gson gson = new Gson();
		String s = gson.toJson(args);
		return s;
	}

	/**
	 * 群主同意入群请求 handler
	 */
	private ResponseHandlerInterface groupManagerAgreerpHandler = new AsyncHttpResponseHandler() {
		// Same parsing path as rpHandler, ending in AddReturn.
		JsonElement jsonReturn = null;

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			jsonReturn = null;
			try {
				String str_jsonReturn = new String(responseBody, "UTF-8");
				Log.i("rbody", str_jsonReturn);
				JsonParser parse = new JsonParser();
				jsonReturn = parse.parse(str_jsonReturn);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			// 解析数据
			Log.i("success", "" + statusCode);
			AddReturn(jsonReturn);
		}

		/**
		 * 请求失败处理
		 */
		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			// On failure, AddReturn is not called, so watingDialog is not hidden by this handler.
			requestError(R.string.desc_server_error);
		}

	};

	protected void AddReturn(JsonElement jsonReturn) {
		// The dialog is hidden first, so it closes even when the reply is missing or has no state.
		watingDialog.hide();
		if (jsonReturn == null || jsonReturn.getAsJsonObject().get("state") == null) {
			return;
		}
		T.showShort(this, jsonReturn.getAsJsonObject().get("desc").getAsString());
		System.out.println(".........." + jsonReturn.getAsJsonObject().get("state"));
		// 分析网络请求结果 以判断本地结果
		String state = jsonReturn.getAsJsonObject().get("state").getAsString();
		if (state.equals("200")) {
		}
		else if (state.equals("208")) {
		}
	}

	// 请求数据
	protected void memberAgree(String guid, String gname) {
		// Shares the group endpoint with the owner's approval but sends a body built for the
		// current user as the member.
		String url_groupGz = "group/groupCommGz.php";
		watingDialog.show();
		AsyncHttpClient client = MainApplication.getInstance().getAsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("args", getmemberAgreeJsonFollowArgs(guid, gname));
		client.post(str_server + url_groupGz, params, memberAgreerpHandler);
	}

	/**
	 * 获取请求数据
	 */
	private String getmemberAgreeJsonFollowArgs(String guid, String gname) {
		Map<String, Object> validator = new HashMap<String, Object>();
		validator.put("uid", UID);
		validator.put("uname", UNAME);
		validator.put("pwd", PWD);
		validator.put("uguid", UGUID);
		Map<String, Object> body = new HashMap<String, Object>();
		// The group id and name fill uid and uname as well as groupUserName and groupName, while
		// memberUid and memberUname are this account's own UID and UNAME.
		body.put("uid", guid);
		body.put("uname", gname);
		body.put("memberUid", UID);
		body.put("memberUname", UNAME);
		body.put("groupName", gname);
		body.put("groupUserName", guid);

		Map<String, Object> args = new HashMap<String, Object>();
		args.put("body", body);
		args.put("validator", validator);
		Gson gson = new Gson();
		String s = gson.toJson(args);
		return s;
	}

	/**
	 * 群员同意入群请求 handler
	 */
	private ResponseHandlerInterface memberAgreerpHandler = new AsyncHttpResponseHandler() {
		// Same parsing path as rpHandler, ending in memberAgreeReturn.
		JsonElement jsonReturn = null;

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			jsonReturn = null;
			try {
				String str_jsonReturn = new String(responseBody, "UTF-8");
				Log.i("rbody", str_jsonReturn);
				JsonParser parse = new JsonParser();
				jsonReturn = parse.parse(str_jsonReturn);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			// 解析数据
			Log.i("success", "" + statusCode);
			memberAgreeReturn(jsonReturn);
		}

		/**
		 * 请求失败处理
		 */
		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			requestError(R.string.desc_server_error);
		}

	};

	protected void memberAgreeReturn(JsonElement jsonReturn) {
		// Hides the dialog, then shows the server's desc text when the reply has a state.
		watingDialog.hide();
		if (jsonReturn == null || jsonReturn.getAsJsonObject().get("state") == null) {
			return;
		}
		T.showShort(this, jsonReturn.getAsJsonObject().get("desc").getAsString());
		// 分析网络请求结果 以判断本地结果
		String state = jsonReturn.getAsJsonObject().get("state").getAsString();
		if (state.equals("200")) {
		}
		else if (state.equals("208")) {
		}
	}

	// 请求数据
	protected void memberRefuse(String guid, String gname) {
		// Refusal posts to group/userCancel.php instead of the shared group endpoint.
		String url_groupGz = "group/userCancel.php";
		watingDialog.show();
		AsyncHttpClient client = MainApplication.getInstance().getAsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("args", getmemberRefuseJsonFollowArgs(guid, gname));
		client.post(str_server + url_groupGz, params, memberRefuserpHandler);
	}

	/**
	 * 获取请求数据
	 */
	private String getmemberRefuseJsonFollowArgs(String guid, String gname) {
		Map<String, Object> validator = new HashMap<String, Object>();
		validator.put("uid", UID);
		validator.put("uname", UNAME);
		validator.put("pwd", PWD);
		validator.put("uguid", UGUID);
		Map<String, Object> body = new HashMap<String, Object>();
		// The refuse body carries only the group id, under groupUid.
		body.put("groupUid", guid);

		Map<String, Object> args = new HashMap<String, Object>();
		args.put("body", body);
		args.put("validator", validator);
		Gson gson = new Gson();
		String s = gson.toJson(args);
		return s;
	}

	/**
	 * 群员拒绝入群请求 handler
	 */
	private ResponseHandlerInterface memberRefuserpHandler = new AsyncHttpResponseHandler() {
		// Same parsing path as rpHandler, ending in memberRefuseReturn.
		JsonElement jsonReturn = null;

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			jsonReturn = null;
			try {
				String str_jsonReturn = new String(responseBody, "UTF-8");
				Log.i("rbody", str_jsonReturn);
				JsonParser parse = new JsonParser();
				jsonReturn = parse.parse(str_jsonReturn);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			// 解析数据
			Log.i("success", "" + statusCode);
			memberRefuseReturn(jsonReturn);
		}

		/**
		 * 请求失败处理
		 */
		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			requestError(R.string.desc_server_error);
		}

	};

	protected void memberRefuseReturn(JsonElement jsonReturn) {
		// Hides the dialog, then shows the server's desc text when the reply has a state.
		watingDialog.hide();
		if (jsonReturn == null || jsonReturn.getAsJsonObject().get("state") == null) {
			return;
		}
		T.showShort(this, jsonReturn.getAsJsonObject().get("desc").getAsString());
		// 分析网络请求结果 以判断本地结果
		String state = jsonReturn.getAsJsonObject().get("state").getAsString();
		if (state.equals("200")) {
		}
		else if (state.equals("208")) {
		}
	}

}
