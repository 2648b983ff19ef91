/*
 * Wraps the Baidu location client to get one position fix and hand it to an IBaiduLocation
 * callback. The constructor creates and configures the client and registers the inner listener;
 * startGetMapLocation then stores the callback and starts locating. When the first fix arrives,
 * the listener unregisters itself, stops the client, and passes latitude, longitude, province,
 * city and district to the callback. It also saves the coordinates with the local time into the
 * "config" preferences. It then nulls both client and listener, so each instance serves a single
 * request and another fix needs a new LocationUtil.
 */
package utils;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import delegate.IBaiduLocation;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class LocationUtil {

	/**
	 * Context
	 */
	private Context context;

	/**
	 * 定位SDK的核心类
	 */
	public LocationClient mLocationClient;

	/**
	 * 定位结果监听
	 */
	public MyLocationListener mMyLocationListener;

	private IBaiduLocation getlocation;

	/**
	 * The callback is stored before start so it is already set when the listener fires.
	 */
	public void startGetMapLocation(IBaiduLocation bl) {
		getlocation = bl;
		mLocationClient.start();
	}

	/**
	 * 返回已有的mLocationClient，没有则新建
	 */
	private LocationClient instantsLocationClient() {
		// Called only from the constructor, where the field is still null, so a new client is
		// always made there.
		return mLocationClient != null ? mLocationClient : new LocationClient(context);
	}

	/**
	 * 返回已有的mMyLocationListener，没有则新建
	 */
	private MyLocationListener instantsMyLocationListener() {
		return mMyLocationListener != null ? mMyLocationListener
				: new MyLocationListener();
	}

	/**
	 * 构造函数
	 *
	 * @param context
	 *            Activity的上下文
	 */
	public LocationUtil(Context context) {
		this.context = context;
		mLocationClient = instantsLocationClient();
		mMyLocationListener = instantsMyLocationListener();
		mLocationClient.registerLocationListener(mMyLocationListener);
		InitLocation();
	}

	/**
	 * 配置定位SDK
	 */
	private void InitLocation() {
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);// 设置定位模式
		// gcj02 为国测局加密经纬度坐标
		String tempcoor = "gcj02";//
		option.setCoorType(tempcoor);// 设置返回结果的坐标类型
		// Address lookup is requested so the fix can carry the province, city and district passed
		// to the callback.
		option.setIsNeedAddress(true);
		
		mLocationClient.setLocOption(option);
		
		
	}

	/**
	 * 实现实位回调监听
	 */
	private class MyLocationListener implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			// Receive Location
			L.d("LAT:" + location.getLatitude());
			L.d("P_LONGITUDE:" + location.getLongitude());

			// Stopping before the callback keeps later fixes from reaching this listener.
			if (mLocationClient != null) {
				if (mMyLocationListener != null) {
					mLocationClient.unRegisterLocationListener(mMyLocationListener);
				}
				mLocationClient.stop();
			}

			getlocation.getBaiduLocaiton(location.getLatitude(),
					location.getLongitude(), location.getProvince(),
					location.getCity(), location.getDistrict());
			
			System.out.println("onReceiveLocation onReceiveLocation onReceiveLocation");
			
			//获取系统时间
			SimpleDateFormat currentTime = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			// Formatted as 24-hour local time with seconds, in the default locale.
			String str_CurrentTime = currentTime.format(new Date());
			
			HashMap<String, String> map = new HashMap<String, String>();
			// Coordinates are stored as the text of the double, for example 39.9 becomes "39.9".
			map.put("lat", location.getLatitude()+"");
			map.put("longitude", location.getLongitude()+"");
			map.put("localtime", str_CurrentTime);
			SharedPreferencesUtil.setPrefString(context, map, "config");
			
			mMyLocationListener = null;
			mLocationClient = null;
		}
	}

}
