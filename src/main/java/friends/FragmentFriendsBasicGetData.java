/*
 * Abstract base that loads one people list from the server for a pull-to-refresh page. getData
 * reuses the stored coordinates when the last location fix is recent and otherwise asks for a new
 * fix, whose callback sends the request. The request posts the user's credentials and position as
 * JSON to the server base URL plus str_requestName. A successful response is cached under the
 * request name plus UID and passed to requestFinish; anything else goes to requestError. isWork
 * stops overlapping loads, and two handlers show or hide the refresh indicator.
 */
package friends;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.MainApplication;

import basic.FragmentBasic;

import com.app.askschoolfellow.R;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import delegate.IBaiduLocation;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;

import utils.CacheUtil;
import utils.L;
import utils.LocationUtil;
import utils.MyTools;
import utils.SharedPreferencesUtil;

public abstract class FragmentFriendsBasicGetData extends FragmentBasic implements IBaiduLocation {

	protected PullToRefreshListView mPullRefreshListView;
	protected String str_requestURL = null;
	/**
	 * Set by the subclass; it is the URL suffix and the cache-key prefix.
	 */
	protected String str_requestName = "";
	private CacheUtil cache;
	/**
	 * Assigned only in getCacheData and used by responseHandler to save results, so getCacheData
	 * must run before any response arrives.
	 */
	private String str_cacheID;
	private MyTools mt;
	/**
	 * localTime:获取本地最后一次定位的时间；d_lat,d_longitude： 重新定位后得到最新间的经纬度
	 */
	private String localTime;
	private double d_lat, d_longitude;
	/** 标志位，防止多次点击 */
	private Boolean isWork = false;

	protected String getStr_requestName() {
		return str_requestName;
	}

	public Boolean getIsWork() {
		return isWork;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// mt and cache are created before the view is returned, because getCacheData and getData
		// depend on them.
		mt = MyTools.getInstance();
		cache = new CacheUtil(getActivity());
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	/**
	 * 异步加载消息.
	 */
	protected Handler handlerLoad = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// With this pull-to-refresh library, showing the indicator in code also calls the
			// refresh listener, which in the subclass starts getData.
			mPullRefreshListView.setRefreshing();
		}
	};
	/**
	 * 异步完成消息.
	 */
	protected Handler handlerComplete = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			mPullRefreshListView.onRefreshComplete();
		}
	};

	/** 获取数据 */
	protected void getData() {
		L.v(str_requestName, isWork + "<<<<<<<<<<<<<<isWork");
		// A call made while a request is running closes the indicator after 10 ms and shows a
		// loading message instead of sending a second request.
		if (!isWork) {
			isWork = true;
			// A false result means the last fix is recent, so the stored lat and longitude strings
			// are parsed and the request is sent now. A true result asks for a new fix, and the
			// request is sent from getBaiduLocaiton.
			if (!initLocal()) {//判断是否超时 五分钟
				d_lat = Double.valueOf(SharedPreferencesUtil.getPrefString(getActivity(), "lat", "", "config"));
				d_longitude = Double.valueOf(SharedPreferencesUtil.getPrefString(getActivity(), "longitude", "", "config"));
				requestNetworkData(null);
			} else {
				new LocationUtil(getActivity()).startGetMapLocation(this);
			}
		} else {
			handlerComplete.sendEmptyMessageDelayed(1, 10);
			utils.T.showShort(getActivity(), R.string.loading);
		}
	}

	/** 判断上次定位是否已超过5分钟，超过则需要重新定位 */
	private boolean initLocal() {
		localTime = SharedPreferencesUtil.getPrefString(getActivity(), "localtime", "", "config");
		SimpleDateFormat currentTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		String str_CurrentTime = currentTime.format(new Date());
		// Compares the current time with the stored time of the last fix, both formatted as
		// yyyy-MM-dd HH:mm:ss; a difference of 5 or more asks for a new fix.
		Long time = mt.getDateDiff(str_CurrentTime, localTime);
		if (time >= 5) {//大于5分钟
			return true;
		}
		return false;
	}

	/**
	 * 获取缓存
	 */
	protected void getCacheData() {
		L.v(str_requestName, "缓存");
		// Example: the friends page gives "friend.php#" followed by the UID, so each page and each
		// user keeps a separate cache file.
		str_cacheID = getStr_requestName() + "#" + UID;
		if (cache.CacheExists(str_cacheID)) {
			String str_c = cache.getDataFromFile(str_cacheID);
			L.d("缓存：" + str_cacheID + ">>>>>>>" + str_c);
			JsonParser parser = new JsonParser();
			try {
				// A cache file that does not parse is skipped silently, and the network load below
				// still runs.
				JsonObject jsObj = parser.parse(str_c).getAsJsonObject();
				requestFinish(jsObj);
			} catch (Exception e) {
			}
			getData();
		} else {
			L.v(str_requestName, "缓存2");
			// With no cache, the indicator is shown after 500 ms, and that starts the first load.
			handlerLoad.sendEmptyMessageDelayed(1, 500);
		}
	}

	@Override
	public void requestNetworkData(String jsonStrArgs) {
		str_requestURL = str_server + str_requestName;
		L.d("str_requestURL:" + str_requestURL);

		AsyncHttpClient client = MainApplication.getInstance().getAsyncHttpClient();
		RequestParams params = new RequestParams();
		// The whole request is sent as one form field, args, holding JSON.
		params.add("args", getJsonArgs());
		client.post(str_requestURL, params, responseHandler);

	}

	/**
	 * 产生 args 的json字符并返回
	 * 
	 * @return
	 */
	private String getJsonArgs() {
		Map<String, Object> validator = new HashMap<String, Object>();
		validator.put("uid", UID);
		validator.put("uname", UNAME);
		validator.put("pwd", PWD);
		validator.put("uguid", UGUID);
		Map<String, Object> body = new HashMap<String, Object>();
		body.put("lat", d_lat);
		body.put("longitude", d_longitude);
		// Asks for page 1 with up to 99999 entries, so the full list arrives in one response.
		body.put("page", 1);
		body.put("percount", 99999);

		Map<String, Object> args = new HashMap<String, Object>();
		args.put("validator", validator);
		args.put("body", body);

		Gson gson = new Gson();
		String s = gson.toJson(args);
		return s;
	}

	/**
	 * 百度获取定位数据，
	 */
	@Override
	public void getBaiduLocaiton(double lat, double longitude, String province, String city, String district) {
		d_lat = lat;
		d_longitude = longitude;
		// responseHandler is null after onDestroy, so a location fix that arrives late sends no
		// request.
		if (responseHandler == null) {
			return;
		}

		requestNetworkData(null);

	}

	protected AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			// Cleared before parsing, so a bad response still lets the next pull start a new load.
			isWork = false;
			String result;
			try {
				result = new String(responseBody, "UTF-8");
				L.i("result=" + result);
				Gson gson = new Gson();

				JsonParser parser = new JsonParser();
				JsonObject jsonResult = parser.parse(result).getAsJsonObject();

				/**
				 * state 为 200 表示返回正常
				 */
				if (jsonResult.get("state").getAsString().equals("200")) {
					cache.saveDataToFile(str_cacheID, result);
					requestFinish(jsonResult);
				} else {
					Log.i("getFriends", "没有好友");
					requestError(R.string.desc_no_friends);
				}
			} catch (Exception e) {
				e.printStackTrace();
				requestError(R.string.desc_server_error);
			}

		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			isWork = false;
			requestError(R.string.desc_server_error);
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Nulling the handler is what makes a late location callback return early.
		responseHandler = null;
	}
}
