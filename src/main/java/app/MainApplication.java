/*
 * Acts as the process-wide application object: on creation it configures the image loader, builds
 * the app's folders on external storage, loads face and animated-face lookup tables from raw JSON
 * resources and stores the installed version name in preferences. onCreate puts the instance in a
 * static field, so getInstance returns null until Android has run it. It also holds state shared
 * across screens: per-message download maps, an activity list, a service reference, two face
 * delegates and a lazily built HTTP client and location helper. The directory getters return null
 * when no SD card was found, because intPath assigns the paths only inside that check.
 */
package app;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Environment;

import com.app.askschoolfellow.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.loopj.android.http.AsyncHttpClient;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import delegate.FragmentFaceDelegate;
import delegate.FragmentGifDelegate;

import entity.EntityMsgImage;
import entity.EntityMsgImageQuestion;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import services.AsfService;

import utils.L;
import utils.LocationUtil;
import utils.MyTools;
import utils.SharedPreferencesUtil;

 public class MainApplication extends Application {
	

	/**
	 * Static and created on the first getAsyncHttpClient call, so every caller shares one client.
	 */
	private static AsyncHttpClient asyncHttpClient; 
	private static LocationUtil mLocationUtil; 
	
	private static MainApplication mApplication;
	
	public static final int NUM_PAGE = 5;
	public static int NUM = 20;


	/**
	 * Created in onCreate only after initAll finishes, so it is null before that; the setter
	 * replaces the whole list.
	 */
	private List<Activity> activity_list;
	
	public List<Activity> getActivity_list() {
		return activity_list;
	}


	public void setActivity_list(List<Activity> activity_list) {
		this.activity_list = activity_list;
	}

	
	/**
	 * Static and assigned only through setService, so getService returns null until some caller
	 * sets it.
	 */
	private static AsfService service;
	
	
	public static AsfService getService() {
		return service;
	}


	public static void setService(AsfService service) {
		MainApplication.service = service;
	}
	

	/**
	 * Keyed by message ID; adding the same ID again replaces the earlier entry. The question map
	 * below is kept separately, so each exist and remove method looks only at its own map.
	 */
	private Map<String, EntityMsgImage> downList = new HashMap<String, EntityMsgImage>();//获取图片列表的下载列表    
	private Map<String, EntityMsgImageQuestion> downList_question = new HashMap<String, EntityMsgImageQuestion>();//提问模块里获取图片列表的下载列表    
	
	public Map<String, EntityMsgImage> getDownList() {
		return downList;
	}
	
	public Map<String, EntityMsgImageQuestion> getDownListQuestion() {
		return downList_question;
	}

	
	
	/**
	 * The overload is picked by the declared type of eImg, which decides which of the two maps
	 * receives the entry.
	 */
	public void addDownList(String msgID, EntityMsgImage eImg) {
		downList.put(msgID, eImg);
	}
	
	public void addDownList(String msgID, EntityMsgImageQuestion eImg) {
		downList_question.put(msgID, eImg);
	}
	
	public void removeDownList(String msgID) {
		downList.remove(msgID);
	}
	
	public void removeDownListQuestion(String msgID) {
		downList_question.remove(msgID);
	}
	
	public boolean existDownList(String msgID) {
		return downList.containsKey(msgID);
	}
	
	public boolean existDownListQuestion(String msgID) {
		return downList_question.containsKey(msgID);
	}

	private String AppDirectory;
	private String AppImageDirectory;
	private String AppImageThumbDirectory; 
	private String AppVoiceDirectory;
	private String AppFaceDirectory;
	private String appApkDirectory;
	private String appCacheDirectory;
	private String appConfigDirectory;
	/**
	 * Maps a face's text code from expression.json to a raw resource id; LinkedHashMap keeps the
	 * file's order, and a repeated code overwrites the value but keeps its first position.
	 */
	private Map<String, Integer> mFaceMap = new LinkedHashMap<String, Integer>();
	/**
	 * Maps each per_face_json key to a list of entries holding "string" and "name", in file order.
	 */
	private Map<String, List<Map<String, String>>> mGifMap = new LinkedHashMap<String, List<Map<String, String>>>();
	/**
	 * Filled for every per_face_json entry, including the "expression" entry, which mGifMap skips.
	 */
	private Map<String, String> mFaceBarMap = new LinkedHashMap<String, String>();
	
	public Map<String, List<Map<String, String>>> getmGifMap() {
		return mGifMap;
	}


	public Map<String, String> getmFaceBarMap() {
		return mFaceBarMap;
	}


	@Override
	public void onCreate() {
		// Assigned before anything else, so getInstance already returns this object while the rest
		// of onCreate runs.
		mApplication = this;
		super.onCreate();

		L.isDebug = false;   
		
		mApplication = this;
		
		
		// Two loader threads at priority 3 (NORM_PRIORITY 5 minus 2) with a weak-reference memory
		// cache; LIFO loads the most recently requested image first; disk-cached images are capped
		// at 480 by 320 with no extra processor.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
		.threadPriority(Thread.NORM_PRIORITY - 2)   //设置线程的优先级，减2  
		.threadPoolSize(2) 
		.memoryCache(new WeakMemoryCache())
		.tasksProcessingOrder(QueueProcessingType.LIFO)
		.diskCacheExtraOptions(480, 320, null)
		.build();
		// Must run before any ImageLoader display call, since the singleton is unusable until it
		// has a configuration.
		ImageLoader.getInstance().init(config);
		
		
		// Order matters: paths, then face map, then gif map, then version. initGifMap reads
		// per_face_json outside any try, so a parse error there escapes onCreate and activity_list
		// is never created.
		initAll();
		activity_list = new ArrayList<Activity>();
	}
	
	
	
	

	private void initAll(){
		intPath();
		initFaceMap();
		initGifMap();
		initVersion();

	}
	
	/**
	 * Stores the version name under "app_version" in the "version" preference file; any failure is
	 * only printed and onCreate continues.
	 */
	private void initVersion(){
		try{
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("app_version", getVersionName());
			SharedPreferencesUtil.setPrefString(this, map, "version");
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Flag 0 asks for plain package info, which is enough for versionName.
	 */
	private String getVersionName() throws Exception{
		// 获取packagemanager的实例
		PackageManager packageManager = getPackageManager();
		// getPackageName()是你当前类的包名，0代表是获取版本信息
		PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(),0);
		String version = packInfo.versionName;
		return version;
	}
	
	
	
	
	public String getAppCacheDirectory() {
		return appCacheDirectory;
	}


	public String getAppImageDirectory() {
		return AppImageDirectory;
	}
	
	public String getAppImageThumbDirectory() {
		return AppImageThumbDirectory;
	}
	
	public String getAppVoiceDirectory() {
		return AppVoiceDirectory;
	}
	
	public String getAppConfigDirectory() {
		return appConfigDirectory;
	}

	
	public String getAppFaceDirectory(){
		return AppFaceDirectory;
	}
	
	
	public String getAppApkDirectory() {
		return appApkDirectory;
	}


	public void setAppApkDirectory(String appApkDirectory) {
		this.appApkDirectory = appApkDirectory;
	}
	
	
	/**
	 * 获取全局上下文<静态变量保存>
	 * @return
	 */
	public synchronized static MainApplication getInstance() {
		// Null if called before onCreate has assigned the static field.
		return mApplication;
	}

	/**
	 * 获取同步请求整个app用到的 AsyncHttpClient <静态变量保存>
	 * @return
	 */
	public synchronized AsyncHttpClient getAsyncHttpClient() {
		// The method is synchronized on this instance, so two threads cannot both see null and
		// build two clients.
		if (null == asyncHttpClient) {
			asyncHttpClient = new AsyncHttpClient();
		}
		return asyncHttpClient;
	}

	/**
	 * 
	 * 获取整个app用到的 LocationUtil  <静态变量保存>
	 * @return
	 */
	public synchronized LocationUtil getLocation() {
		// Built with the application object as context, so the helper is tied to the process
		// rather than to any activity.
		if (null == mLocationUtil) {
			mLocationUtil = new LocationUtil(this);
		}
		return mLocationUtil;
	}

	

	public FragmentFaceDelegate getHiChat() {
		return hiChat;
	}


	public void setHiChat(FragmentFaceDelegate hiChat) {
		this.hiChat = hiChat;
	}
	
	
	public FragmentGifDelegate getgifActivity() {
		return gifActivity;
	}


	public void setgifActivity(FragmentGifDelegate gifActivity) {
		this.gifActivity = gifActivity;
	}

	/**
	 * Null until a screen calls setHiChat; the same holds for gifActivity below.
	 */
	private FragmentFaceDelegate hiChat;
	
	private FragmentGifDelegate gifActivity;
	
	//创建相应目录
	private void intPath(){
		
		// Without an SD card every directory field stays null and no folder is made.
		if(MyTools.hasSdcard()){  //判断是否有 SDCARD

		// Each path is the external storage root, "/", the AppDirectory string, then for
		// sub-folders "/" and that folder's string resource.
		AppDirectory = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.AppDirectory);
		AppFaceDirectory = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.AppDirectory) +
				"/" + getResources().getString(R.string.AppFaceDirectory);
		AppVoiceDirectory = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.AppDirectory) +
				"/" + getResources().getString(R.string.AppVoiceDirectory);
		AppImageDirectory = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.AppDirectory) +
				"/" + getResources().getString(R.string.AppImageDirectory);
		AppImageThumbDirectory = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.AppDirectory) +
				"/" + getResources().getString(R.string.AppImageThumbDirectory);
		appApkDirectory = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.AppDirectory) +
				"/" + getResources().getString(R.string.AppApkDirectory);
		appCacheDirectory = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.AppDirectory) +
				"/" + getResources().getString(R.string.AppCacheDirectory);
		appConfigDirectory = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.AppDirectory) +
				"/" + getResources().getString(R.string.AppConfigDirectory);
		
		
		// 创建Ask School Fellow目录
		File rootFile = new File(AppDirectory);
		// mkdir makes only one level, so the root must be created before any of the sub-folders
		// below; its result is not checked, so a failed create leaves the field set while the
		// folder is absent.
		if (!rootFile.exists()) {

			rootFile.mkdir();
		}
		
		File facefile = new File(AppFaceDirectory);
		if (!facefile.exists()) {

			facefile.mkdir();
		}
		
		File voiceFile = new File(AppVoiceDirectory);
		if (!voiceFile.exists()) {

			voiceFile.mkdir();
		}
		
		
		File imageFile = new File(AppImageDirectory);
		if (!imageFile.exists()) {
			imageFile.mkdir();
		}
		
		
		File thumbFile = new File(AppImageThumbDirectory);
		if (!thumbFile.exists()) {
			thumbFile.mkdir();
		}
		
		File apkFile = new File(appApkDirectory);
		if (!apkFile.exists()) {
			apkFile.mkdir();
		}
		
		File cacheFile = new File(appCacheDirectory);
		if (!cacheFile.exists()) {
			cacheFile.mkdir();
		}
		
		File configFile = new File(appConfigDirectory);
		if (!configFile.exists()) {
			configFile.mkdir();
		}
		
	}
	}
	/*
	 * use Json File [to Map]
	 * 
	 * */
	private void initFaceMap(){
		// One failure stops the loop; entries already put into mFaceMap remain.
		try {
			String str_file = MyTools.getStringFromInputStream(getResources().openRawResource(R.raw.expression));
			JsonParser parser =new JsonParser();
			JsonArray ary = parser.parse(str_file).getAsJsonArray();

			for (int i = 0; i < ary.size(); i++) {
				// getIdentifier returns 0 when no raw resource is named by "sface", and that 0 is
				// stored as the face's id.
				int id = this.getResources().getIdentifier(ary.get(i).getAsJsonObject().get("sface").getAsString(), "raw", this.getPackageName());
				mFaceMap.put(ary.get(i).getAsJsonObject().get("str").getAsString(), id);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	//初始化动态图列表
	private void initGifMap(){
		// Unlike the inner files, this top-level read and parse has no try, so a missing or
		// malformed per_face_json throws out to onCreate.
		String json_file = MyTools.getStringFromInputStream(getResources().openRawResource(R.raw.per_face_json));
		JsonParser parser =new JsonParser();
		JsonArray ary = parser.parse(json_file).getAsJsonArray();
		Resources res = getResources();
		
	
		 
		for (int i = 0; i < ary.size(); i++) {
			// Runs before the "expression" check, so the bar map gets every key even when no
			// animated list is loaded for it.
			mFaceBarMap.put(ary.get(i).getAsJsonObject().get("key").getAsString(), ary.get(i).getAsJsonObject().get("string").getAsString());
			String fileName = ary.get(i).getAsJsonObject().get("file").getAsString();
			
			// "expression" 是静态表情，不加载到动态图列表
			if (!fileName.equals("expression")) {
				// Each listed file has its own try, so one bad file drops only that key's list and
				// the loop moves on.
				try {
					int file_id = res.getIdentifier(fileName, "raw", this.getPackageName());
					String json_str = MyTools.getStringFromInputStream(this.getResources().openRawResource(file_id));
					List<Map<String, String>> gifList = new ArrayList<Map<String,String>>();
					JsonParser parser_gif =new JsonParser();
					JsonArray ary_gif = parser_gif.parse(json_str).getAsJsonArray();
					for (int j = 0; j < ary_gif.size(); j++) {
						Map<String, String> mg = new Hashtable<String, String>();
						mg.put("string", ary_gif.get(j).getAsJsonObject().get("string").getAsString());
						mg.put("name", ary_gif.get(j).getAsJsonObject().get("name").getAsString());
						gifList.add(mg);
					}
					// Put only after the whole file parsed, so a file that fails midway leaves no
					// partial list under its key.
					mGifMap.put(ary.get(i).getAsJsonObject().get("key").getAsString(), gifList);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public Map<String, Integer> getFaceMap(){
		// Returns null, not an empty map, when expression.json yielded no faces, so callers must
		// check for null.
		return (!mFaceMap.isEmpty()) ? mFaceMap : null;
	}
}
