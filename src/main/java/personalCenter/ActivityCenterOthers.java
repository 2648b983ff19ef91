/*
 * Shows another user's profile: onCreate reads the "uid" extra into person_id, builds the views
 * and option sets, then calls getCacheData. requestFinish turns a profile JSON object into the
 * header, tag grid, photo grid and follow label, and keeps the uid, name and small head photo that
 * the chat button passes on. The follow button posts a validator/body JSON built with Gson to one
 * of two endpoints, and the follow label's text decides which one. The isWork flag lets only one
 * follow or unfollow request be pending at a time. Each response handler clears it before updating
 * the label.
 */
package personalCenter;

import activityViewPager.ActivityViewPager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.MainApplication;

import chat.ActivityChat;

import com.app.askschoolfellow.R;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import entity.EntityUserPhoto;
import entity.UserFriend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

import dallazo.ActivityDallaZo;

import utils.L;
import utils.MyTools;
import utils.SharedPreferencesUtil;
import utils.T;

import widget.MyGridView;

public class ActivityCenterOthers extends ActivityCenterOthersGetData implements View.OnClickListener
{
	private final String TAG = ActivityCenterOthers.class.getSimpleName();
	private ImageView iv_head, iv_bg;
	private TextView tv_name, tv_school_name, tv_time, tv_follow,
			tv_time_entrance_content, tv_location,iv_accept;
	private TextView tv_school_department;
	private TextView iv_answer_num, tv_my_answer_content;
	private ImageView iv_sex, iv_follow;
	private MyGridView gv_photo_list, gv_specialty;
	/**
	 * Each entry is a one-key map under "itemPhoto". DisplayPhoto rebuilds it and MyAdapter reads
	 * it directly, so the grid count follows its size.
	 */
	private List<Map<String, EntityUserPhoto>> list;
	private MyAdapter mydpt;
	private List<String> list_specially;
	private RelativeLayout ll_1;
	private DisplayImageOptions options, options_head, options_bg;
	private Button btn_back;
	private Button btn_goto_chat, btn_follow;
	private ImageLoader imageLoader;
	/**
	 * The photo array as parsed, before any reordering. It is handed whole, as a string, to the
	 * image pager.
	 */
	private JsonArray jary;
	private RelativeLayout rl_3;
	private ScrollView sv_1;
	private Intent initIntent;
	/**
	 * These stay null until a 200 response fills them in requestFinish. The chat button copies
	 * whatever they hold at click time.
	 */
	private String str_headsmall, str_person_uname;
	private String str_uid;
	/**
	 * Copies of the target user for getJsonFollowArgs. setFollow sets them before it builds the
	 * arguments.
	 */
	private String user_uid;
	private String user_uname;
	/**
	 * True while a follow or unfollow request is pending. setFollow and cancelFollow ignore calls
	 * while it is set, and each handler callback clears it first.
	 */
	private boolean isWork = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		initIntent();
		setContentView(R.layout.activity_center_others);

		super.onCreate(savedInstanceState);

		// initcomp creates the views and the photo list that the response handling writes to, so
		// it runs before getCacheData.
		initcomp();
		getCacheData();
	}

	private void initIntent()
	{
		initIntent = getIntent();
		// getStringExtra gives null when the extra is absent, and person_id is then null.
		person_id = initIntent.getStringExtra("uid");
	}

	/**
	 * A blank string leaves the current list and grid untouched. Otherwise the list is rebuilt,
	 * and the photo whose attuid matches the stored "headAttuid" preference moves to the front.
	 * For example, attuids A, B, C with B stored give B, A, C. A parse error or a missing field is
	 * caught and logged, which can leave the list partly filled.
	 */
	private void DisplayPhoto(String str_uhead)
	{
		if (str_uhead.trim().length() > 0)
		{
			JsonParser jParser = new JsonParser();
			try
			{
				jary = jParser.parse(str_uhead).getAsJsonArray();
				list.clear();
				String str_headid = SharedPreferencesUtil.getPrefString(this, "headAttuid", "", "personal");
				for (JsonElement item : jary)
				{
					Map<String, EntityUserPhoto> map = new HashMap<String, EntityUserPhoto>();
					EntityUserPhoto userPhoto = new EntityUserPhoto();
					userPhoto.setAttuid(item.getAsJsonObject().get("attuid").getAsString());
					userPhoto.setPhobig(str_server + item.getAsJsonObject().get("phobig").getAsString());
					userPhoto.setPhosmall(str_server + item.getAsJsonObject().get("phosmall").getAsString());
					map.put("itemPhoto", userPhoto);

					// 显示头像在前面
					if (!TextUtils.isEmpty(str_headid)
							&& item.getAsJsonObject().get("attuid").getAsString().equals(str_headid))
					{
						list.add(0, map);
					}
					else
					{
						list.add(map);
					}
				}

				// Setting the adapter again re-binds the grid to the rebuilt list. The scroll is
				// posted so it runs after the new rows are laid out.
				gv_photo_list.setAdapter(mydpt);
				sv_1.post(new Runnable()
				{
					@Override
					public void run()
					{
						sv_1.scrollTo(0, 0);
					}
				});
			}
			catch (Exception e1)
			{
				L.e("");
			}
		}
	}

	/**
	 * 放大图片
	 * 
	 * @param position
	 */
	private void startImagePagerActivity(int position)
	{
		// The pager receives the whole array string plus the tapped position.
		Intent intent = new Intent(this, ActivityViewPager.class);
		intent.putExtra("images", jary.toString());
		intent.putExtra("position", position);
		startActivity(intent);
	}

	private void initcomp()
	{

		imageLoader = ImageLoader.getInstance();

		// The three option sets differ mainly in placeholder and corner radius: 10 for grid
		// thumbnails, 500 for the head image and 0 for the cover. All three use memory and disk
		// caching.
		options = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.EXACTLY).showImageOnLoading(R.drawable.img_moutain_150)
				.showImageForEmptyUri(R.drawable.img_moutain_150).showImageOnFail(R.drawable.img_moutain_150)
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(10)).build();

		options_head = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED).showImageOnLoading(R.drawable.defaultman)
				.showImageForEmptyUri(R.drawable.defaultman).showImageOnFail(R.drawable.defaultman).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true).displayer(new RoundedBitmapDisplayer(500)).build();

		options_bg = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED).showImageOnLoading(R.drawable.default_background)
				.showImageForEmptyUri(R.drawable.default_background).showImageOnFail(R.drawable.default_background)
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).displayer(new RoundedBitmapDisplayer(0))
				.build();

		list = new ArrayList<Map<String, EntityUserPhoto>>();
		mydpt = new MyAdapter(this);
		iv_head = (ImageView) findViewById(R.id.iv_head);
		iv_sex = (ImageView) findViewById(R.id.iv_sex);
		iv_follow = (ImageView) findViewById(R.id.iv_follow);
		iv_bg = (ImageView) findViewById(R.id.iv_bg);
		tv_name = (TextView) findViewById(R.id.tv_name);
		iv_answer_num = (TextView) findViewById(R.id.iv_answer_num);
		tv_my_answer_content = (TextView) findViewById(R.id.tv_my_answer_content);
		tv_school_name = (TextView) findViewById(R.id.tv_school_name);
		tv_school_department = (TextView) findViewById(R.id.tv_school_department);
		tv_time_entrance_content = (TextView) findViewById(R.id.tv_time_entrance_content);
		tv_follow = (TextView) findViewById(R.id.tv_follow);
		tv_time = (TextView) findViewById(R.id.tv_time);
		tv_location = (TextView) findViewById(R.id.tv_location);

		ll_1 = (RelativeLayout) findViewById(R.id.ll_1);
		gv_photo_list = (MyGridView) findViewById(R.id.gv_photo_list);

		gv_specialty = (MyGridView) findViewById(R.id.gv_specialty);

		btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		btn_goto_chat = (Button) findViewById(R.id.btn_goto_chat);
		btn_goto_chat.setOnClickListener(this);
		btn_follow = (Button) findViewById(R.id.btn_follow);
		btn_follow.setOnClickListener(this);

		// img_progressBar and aDrawable are inherited. hiddenImgProgressBar hides the bar when a
		// response or an error arrives.
		img_progressBar = (ImageView) findViewById(R.id.img_progressBar);
		img_progressBar.setImageDrawable(aDrawable);

		rl_3 = (RelativeLayout) findViewById(R.id.rl_3);
		rl_3.setOnClickListener(this);

		sv_1 = (ScrollView) findViewById(R.id.sv_1);
		// The scroll is posted so it applies after the first layout pass rather than before the
		// view has a size.
		sv_1.post(new Runnable()
		{

			@Override
			public void run()
			{
				sv_1.scrollTo(0, 0);
			}
		});

	}

	@Override
	protected void requestFinish(JsonObject jsonObjectReturn)
	{
		// The bar is hidden before the state check, so it goes away for every state code. Only 200
		// and 203 change anything else.
		hiddenImgProgressBar();
		int int_state = jsonObjectReturn.get("state").getAsInt();

		if (int_state == 200)
		{
			JsonObject obj = jsonObjectReturn.get("body").getAsJsonObject();
			// JsonObject.get returns null for a missing key. The chained getAsJsonArray then
			// throws, so a 200 response must carry uhead and userTag.
			JsonArray head_array = jsonObjectReturn.get("uhead").getAsJsonArray();
			JsonArray ja_specialty = jsonObjectReturn.get("userTag").getAsJsonArray();
			imageLoader.displayImage(str_server + obj.get("headSmall").getAsString(), iv_head, options_head);

			int sex;
			// An empty usex counts as 0. Any other value is read with getAsInt, which throws if
			// the string is not numeric.
			if (obj.get("usex").getAsString().equals(""))
			{
				sex = 0;
			}
			else
			{
				sex = obj.get("usex").getAsInt();
			}

			// Only 1 shows the boy icon. A value of 2, 0 and any other value all show the girl
			// icon.
			switch (sex)
			{
				case 1:

					iv_sex.setBackgroundResource(R.drawable.icon_boy_index);
					break;
				case 2:

					iv_sex.setBackgroundResource(R.drawable.icon_girl_index);
					break;
				default:
					iv_sex.setBackgroundResource(R.drawable.icon_girl_index);
					break;
			}
			// 名字
			String str_username;
			if (obj.get("username").isJsonNull())
			{
				str_username = "";
			}
			else
			{
				str_username = obj.get("username").getAsString();
			}
			// The name view is only ever made visible here. With an empty name it keeps whatever
			// visibility the layout gave it.
			if (!str_username.equals(""))
			{
				tv_name.setVisibility(View.VISIBLE);
			}
			tv_name.setText(str_username);
			iv_answer_num.setText(jsonObjectReturn.get("answerCnt").getAsString());

			String last_answer;
			if (jsonObjectReturn.get("lastAnswer").isJsonNull())
			{
				last_answer = "";
			}
			else
			{
				// A null lastAnswer shows an empty line.
				last_answer = jsonObjectReturn.get("lastAnswer").getAsJsonObject().get("asContent").getAsString();
			}
			tv_my_answer_content.setText(last_answer);
			tv_school_name.setText(jsonObjectReturn.get("schoolName").getAsString());

			tv_school_department.setText(jsonObjectReturn.get("academyName").getAsString());
			tv_time_entrance_content
					.setText(obj.get("year").isJsonNull() ? "" : obj.get("year").getAsString());

			String str_specially;
			if (obj.get("goodAtNameList").isJsonNull())
			{
				str_specially = "";
			}
			else
			{
				str_specially = obj.get("goodAtNameList").getAsString();
			}

			String[] ary_specially = str_specially.split(",");

			// The tag grid is built from the tagName fields of the userTag array.
			list_specially = new ArrayList<String>();
			for (JsonElement item : ja_specialty)
			{
				JsonObject job_specially = (JsonObject) item;
				list_specially.add(job_specially.get("tagName").getAsString());
			}
			gv_specialty.setAdapter(new Gv_ask_tagAdapter(list_specially));
			// INVISIBLE rather than GONE keeps the grid's space in the layout when there are no
			// tags.
			if (ja_specialty.size() == 0)
			{
				gv_specialty.setVisibility(View.INVISIBLE);
			}
			else
			{
				gv_specialty.setVisibility(View.VISIBLE);
			}

			str_uid = obj.get("uid").getAsString();
			str_person_uname = obj.get("username").isJsonNull()?"":obj.get("username").getAsString();

			// Unlike the grid photos, this path gets no str_server prefix. It is stored as the
			// server returned it and goes to the chat screen as is.
			if (head_array.size() == 0)
			{
				str_headsmall = "";
			}
			else
			{
				JsonObject head_obj = head_array.get(0).getAsJsonObject();
				str_headsmall = head_obj.get("phosmall").getAsString();
			}
			

			String str_rstate;
			if (obj.get("rstate").isJsonNull())
			{
				str_rstate = "";
			}
			else
			{
				str_rstate = obj.get("rstate").getAsString();
			}
			// The follow label is set only when the profile belongs to someone else. An rstate of
			// "1" or "3" shows the unfollow text, and anything else, including null, shows the
			// follow text. onClick later reads this text to pick the request.
			if (!str_uid.equals(UID))
			{
				if (str_rstate.equals("1") || str_rstate.equals("3"))
				{
					tv_follow.setText(R.string.public_account_unfollow);
					iv_follow.setBackgroundResource(R.drawable.icon_unflow);
				}
				else
				{
					tv_follow.setText(R.string.Follow);
					iv_follow.setBackgroundResource(R.drawable.icon_follow);
				}
			}

			ll_1.setVisibility(View.VISIBLE);

			// Even an empty uhead array serializes to "[]". Its trimmed length is 2, so
			// DisplayPhoto still clears the list and resets the grid to zero items.
			DisplayPhoto(head_array.toString());

			JsonArray bg_array = jsonObjectReturn.get("uCover").getAsJsonArray();
			// With an empty uCover array no load starts, and iv_bg keeps its current image.
			if (jsonObjectReturn.get("uCover").getAsJsonArray().size() != 0)
			{
				JsonObject bg_obj = bg_array.get(0).getAsJsonObject();
				String str_bg = bg_obj.get("filesrc").getAsString();
				imageLoader.displayImage(str_server + str_bg, iv_bg, options_bg);
			}

			// 距离
			String s = obj.get("juli").isJsonNull() ? "" : obj.get("juli").getAsString();
			// A null juli reaches beautifulDistance as an empty string.
			String str_n_km = MyTools.getInstance().beautifulDistance(s);
			tv_location.setText(str_n_km);

			tv_time.setText(MyTools.beautifulDateTime(obj.get("lastdatetime").getAsString()));
		}
		else if (int_state == 203)
		{
			Toast.makeText(this, "获取数据失败，请重新登录", Toast.LENGTH_LONG).show();
			// State 203 hides the content with GONE, which removes its space.
			ll_1.setVisibility(View.GONE);
		}
	}

	@Override
	protected void requestError(int error)
	{
		// A request error uses INVISIBLE instead, so the content area keeps its size.
		ll_1.setVisibility(View.INVISIBLE);
		hiddenImgProgressBar();

	}

	/**
	 * Cached in each recycled grid cell's tag so getView skips findViewById on reuse.
	 */
	private static class ViewHolder
	{
		ImageView imgHolder;
	}

	/**
	 * Reads the activity's list field directly, so it reflects every rebuild DisplayPhoto makes.
	 */
	private class MyAdapter extends BaseAdapter
	{
		private LayoutInflater inflater;
		private Context context;

		public MyAdapter(Context context)
		{
			this.context = context;
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount()
		{
			return list.size();
		}

		@Override
		public Object getItem(int position)
		{
			return list.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			ViewHolder viewHolder;

			if (convertView == null)
			{
				convertView = inflater.inflate(R.layout.item_ask_picture, null);
				viewHolder = new ViewHolder();
				viewHolder.imgHolder = (ImageView) convertView.findViewById(R.id.item_ask_picture);
				convertView.setTag(viewHolder);
			}
			else
			{
				viewHolder = (ViewHolder) convertView.getTag();
				// A reused cell is cleared first, so the previous photo does not show while the
				// new one loads.
				viewHolder.imgHolder.setImageDrawable(null);
			}

			imageLoader.displayImage(list.get(position).get("itemPhoto").getPhosmall(), viewHolder.imgHolder, options);
			viewHolder.imgHolder.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// The attuid is stored as the image view's tag, so each cell carries the id of the
			// photo it shows.
			viewHolder.imgHolder.setTag(list.get(position).get("itemPhoto").getAttuid());

			viewHolder.imgHolder.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// position is final and captured per bind, so each click opens the pager at
					// the position that cell was last bound to.
					startImagePagerActivity(position);
				}
			});

			return convertView;
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.btn_back:
				finish();
				break;

			case R.id.rl_3:
				Intent intent = new Intent(this, ActivityDallaZo.class);
				intent.putExtra("person_id", person_id);
				intent.putExtra("tag", "1");
				startActivity(intent);
				break;

			case R.id.btn_goto_chat:

				Intent chatIntent = new Intent(this, ActivityChat.class);
				UserFriend friend = new UserFriend();
				friend.setUfID(str_uid);
				friend.setUfName(str_person_uname);
				friend.setUfPhoto(str_headsmall);
				Bundle bundleUF = new Bundle();
				bundleUF.putSerializable("com.askSchoolFellow.UserFriend", friend);
				chatIntent.putExtras(bundleUF);
				startActivity(chatIntent);
				break;

			case R.id.btn_follow:
				// The request is chosen by comparing the label text with the two string resources.
				// If the label matches neither, as when requestFinish never set it, the click does
				// nothing.
				String str_btn2 = tv_follow.getText().toString();
				String str_unfollow2 = getString(R.string.public_account_unfollow);
				String str_follow2 = getString(R.string.Follow);

				if (TextUtils.equals(str_btn2, str_follow2))
				{
					// The target uid here is person_id from the intent, not the uid from the
					// response.
					setFollow(person_id, str_person_uname);
				}
				else if (TextUtils.equals(str_btn2, str_unfollow2))
				{
					L.d("取消关注");
					cancelFollow(person_id, str_person_uname);
				}
				break;
			default:
				break;
		}

	}

	/**
	 * The target is stored in fields before the arguments are built, because getJsonFollowArgs
	 * reads user_uid and user_uname rather than taking parameters. The result looks like
	 * {"validator":{...},"body":{"uid":...,"uname":...}}.
	 */
	protected void setFollow(String uid, String uname)
	{

		if (!isWork)
		{
			isWork = true;

			watingDialog.show();
			user_uid = uid;
			user_uname = uname;

			AsyncHttpClient client = MainApplication.getInstance().getAsyncHttpClient();
			RequestParams params = new RequestParams();

			params.put("args", getJsonFollowArgs());

			client.post(str_server + str_requestUrlFollow, params, rpHandler2);
		}

	}

	private static final String str_requestUrlFollow = "commGz.php";

	private String getJsonFollowArgs()
	{

		Map<String, Object> validator = new HashMap<String, Object>();

		// Unlike cancelFollow, this validator also carries the stored username and head path from
		// the "personal" preferences.
		String str_username = SharedPreferencesUtil.getPrefString(this, "username", "", "personal");
		String str_headsmall = SharedPreferencesUtil.getPrefString(this, "headSmall", "", "personal");

		validator.put("uid", UID);
		validator.put("uname", UNAME);
		validator.put("pwd", PWD);
		validator.put("uguid", UGUID);
		validator.put("username", str_username);
		validator.put("headPath", str_headsmall);

		Map<String, Object> body = new HashMap<String, Object>();
		body.put("uid", user_uid);
		body.put("uname", user_uname);

		Map<String, Object> args = new HashMap<String, Object>();

		args.put("validator", validator);
		args.put("body", body);

		Gson gson = new Gson();

		String s = gson.toJson(args);

		return s;
	}

	private ResponseHandlerInterface rpHandler2 = new AsyncHttpResponseHandler()
	{
		// Reset on each success, so a parse failure passes null to followReturn.
		JsonElement jsonReturn = null;

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
		{
			isWork = false;

			jsonReturn = null;
			try
			{
				String rbody = new String(responseBody, "UTF-8");
				Log.i("rbody", rbody);

				JsonParser parse = new JsonParser();
				jsonReturn = parse.parse(rbody);

			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			Log.i("success", statusCode + "");

			// This runs even when parsing throws, so the waiting dialog is hidden. jsonReturn is
			// then null.
			followReturn(jsonReturn);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
		{
			isWork = false;

			followReturn(null);
		}
	};

	@SuppressLint("NewApi")
	protected void followReturn(JsonElement jsonReturn)
	{
		// The dialog is hidden for every outcome, including a null result from a failure.
		watingDialog.hide();
		if (jsonReturn != null)
		{
			if (jsonReturn.getAsJsonObject().get("state") != null)
			{

				// desc is shown whenever state exists. A response with state but no desc throws
				// here.
				T.showShort(this, jsonReturn.getAsJsonObject().get("desc").getAsString());
				String state = jsonReturn.getAsJsonObject().get("state").getAsString();
				// Both 200 and 208 switch the label to unfollow. Other states only show the desc
				// text.
				if (state.equals("200") || state.equals("208"))
				{
					tv_follow.setText(R.string.public_account_unfollow);
					iv_follow.setBackgroundResource(R.drawable.icon_unflow);
				}

			}
		}
	}

	protected void cancelFollow(String uid, String uname)
	{

		if (!isWork)
		{
			isWork = true;
			watingDialog.show();

			// The validator here has only the four credential fields, without the username and
			// head path that the follow request adds.
			Map<String, Object> validator = new HashMap<String, Object>();
			validator.put("uid", UID);
			validator.put("uname", UNAME);
			validator.put("pwd", PWD);
			validator.put("uguid", UGUID);

			Map<String, Object> body = new HashMap<String, Object>();
			body.put("uid", uid);
			body.put("uname", uname);

			Map<String, Object> args = new HashMap<String, Object>();
			args.put("validator", validator);
			args.put("body", body);

			Gson gson = new Gson();

			String s = gson.toJson(args);

			cancelFollowRequestNetworkData(s);
		}

	}

	private static final String str_requestUrlUnFollow = "cancel_gz.php";

	/**
	 * Only the first vararg is sent, as the "args" form field.
	 */
	private synchronized void cancelFollowRequestNetworkData(Object... args)
	{
		AsyncHttpClient client = MainApplication.getInstance().getAsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("args", args[0]);

		client.post(str_server + str_requestUrlUnFollow, params, rpHandler);
	}

	private ResponseHandlerInterface rpHandler = new AsyncHttpResponseHandler()
	{

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
		{
			isWork = false;

			try
			{

				String rbody = new String(responseBody, "UTF-8");
				Log.i("rbody", rbody);

				JsonParser parse = new JsonParser();
				// getAsJsonObject throws for a body that is valid JSON but not an object. The
				// catch below handles that case.
				JsonObject jsonReturn = parse.parse(rbody).getAsJsonObject();
				cancelFollowReturn(jsonReturn);
			}
			catch (Exception ee)
			{
				ee.printStackTrace();
				// A body that is not a JSON object ends up here; only the waiting dialog is hidden.
				cancelFollowReturn(null);
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
		{
			isWork = false;

			cancelFollowReturn(null);
		}
	};

	@SuppressLint("NewApi")
	protected void cancelFollowReturn(JsonObject jsonReturn)
	{
		// As with following, the dialog hides for every outcome.
		watingDialog.hide();

		if (jsonReturn != null)
		{

			T.showShort(this, jsonReturn.get("desc").getAsString());

			// Only state 200 switches the label back to follow. Other states leave it showing
			// unfollow.
			if (jsonReturn.get("state").getAsString().equals("200"))
			{
				tv_follow.setText(R.string.Follow);
				iv_follow.setBackgroundResource(R.drawable.icon_follow);

			}
		}
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		System.out.println("onRestart");
	}

	@Override
	public void onDestroy()
	{
		System.out.println("onDestroy");
		super.onDestroy();

		// 取消所有任务、loadding
		watingDialog.dismiss();
		// responseHandler is inherited. It is cleared here along with the lists and adapters.
		responseHandler = null;

		list.clear();
		list = null;
		mydpt = null;
		gv_photo_list.setAdapter(null);

		// 数据未加载成功时列表尚未创建
		if (list_specially != null)
		{
			list_specially.clear();
		}
		list_specially = null;
		gv_specialty.setAdapter(null);

		// ImageLoader.getInstance returns a shared singleton, so this clears the in-memory image
		// cache for every screen, not just this one.
		imageLoader.clearMemoryCache();
	}

	// 擅长的标签
	public class Gv_ask_tagAdapter extends BaseAdapter
	{

		/**
		 * Inflates a fresh view for every position without reusing convertView. Each element is
		 * shown through its toString.
		 */
		private LayoutInflater mInflater = LayoutInflater.from(ActivityCenterOthers.this);
		private List jArray;

		public Gv_ask_tagAdapter(List ary)
		{
			this.jArray = ary;
		}

		@Override
		public int getCount()
		{
			return jArray.size();
		}

		@Override
		public Object getItem(int position)
		{
			return jArray.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{

			View view = mInflater.inflate(R.layout.item_tag_mine, null);
			TextView item_tv_ask_tag = (TextView) view.findViewById(R.id.item_tv_ask_tag);
			item_tv_ask_tag.setText(jArray.get(position).toString());
			return view;
		}
	}

}
