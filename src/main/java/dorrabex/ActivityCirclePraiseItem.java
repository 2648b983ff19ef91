/*
 * Shows one circle post together with the users who liked it, loaded from the server one page at a
 * time. onCreate reads the post id from the intent and sets up the views and image options.
 * getData then wraps the credentials and a body of page and nid into one JSON "args" string, which
 * requestNetworkData posts. responseHandler parses the reply and hands it to requestFinish, which
 * redraws the post header through initData and rebuilds the liker grid from datalist. Pull-down
 * resets page to 1 and pull-up advances it, and handler2 ends the refresh animation half a second
 * after each reply.
 */
package dorrabex;

import activityViewPager.ActivityViewPager;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.MainApplication;

import basic.ActivityBasic;

import com.app.askschoolfellow.R;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

import personalCenter.ActivityCenterMine;
import personalCenter.ActivityCenterOthers;

import utils.L;
import utils.MyTools;

import widget.MyGridView;

public class ActivityCirclePraiseItem extends ActivityBasic implements View.OnClickListener {
    private PullToRefreshScrollView scrollView;
    private MyGridView gv_ask_picture;//问题图片gv
    private MyGridView gd_praise;//赞Gv
    private Button btn_back;

    private ImageButton imgbtn_play;
    private TextView txt_leavemsg;//留言图标按钮
    private TextView txt_heart;//心跳图标按钮
    private Button btn_head;//足迹头像按钮
    private ImageView iv_head;//问题头像
    private ImageView iv_head_sex;//问题头像性别图标
    private ImageView iv_voice;//问题语音
    private ImageView iv_voice_play;//问题语音播放
    private TextView tv_voice_length;//问题语音长度即秒数
    private TextView tv_nameofask;//问题发布者姓名
    private TextView tv_time;//问题发布时间
    private TextView tv_contentofask;//问题内容

    private ImageView img_progressBar;//进度条
    private String c_id;//问题ID
    /**
     * The first request in onCreate goes out with page 1, as does every pull-down.
     */
    private int page = 1;
    private TextView tv_num_answer;//回答总数


    private ImageLoader imageLoader;
    private DisplayImageOptions options_head;//头像优化器
    private DisplayImageOptions options;//普通图片优化器
    private RelativeLayout rl_voice;//语音布局

    /**
     * Relative path. requestNetworkData prefixes it with str_server to form the full address.
     */
    private String requestUrl = "miniblog/getBlogLikeList.php";//获取点赞列表接口
    /**
     * Accumulates like objects across pages. Only a page-1 response clears it, so after pages 1
     * and 2 of 9 likers each it holds 18.
     */
    private List<JsonObject> datalist = new ArrayList<JsonObject>();//点赞数据列表暂存
    /**
     * A new adapter is built for every response, holding every liker in datalist.
     */
    private replyAdapter replydpt = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_circle_praise_item);
        // initIntent must run before getData, which sends c_id as nid. initcomp must also run
        // first, because requestNetworkData calls showImgProgressBar and needs img_progressBar to
        // be set.
        initIntent();
        initcomp();
        getData(c_id);//获取动态及点赞数据

    }

    private void initcomp() {


        imageLoader = ImageLoader.getInstance();
        // Avatar options: downloads are stretched to the view, rounded with radius 500, and the
        // defaultman drawable stands in while loading, for an empty URI and on failure.
        options_head = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .showImageOnLoading(R.drawable.defaultman)
                .showImageForEmptyUri(R.drawable.defaultman)
                .showImageOnFail(R.drawable.defaultman)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(500))
                .build();
        // Post-picture options: decoded images are downsampled by a power of two, and the mountain
        // placeholder covers loading, empty and failed images.
        options = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .showImageOnLoading(R.drawable.img_moutain_150)
                .showImageForEmptyUri(R.drawable.img_moutain_150)
                .showImageOnFail(R.drawable.img_moutain_150)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
        scrollView =(PullToRefreshScrollView) findViewById(R.id.pull_scrollview);
        // OnRefreshListener2 gives separate callbacks for pull-down and pull-up, which onRefresh
        // uses to reset or advance page.
        scrollView.setOnRefreshListener(onRefresh);

        iv_head = (ImageView) findViewById(R.id.iv_head);
        iv_head_sex = (ImageView) findViewById(R.id.iv_head_sex);
        btn_head = (Button) findViewById(R.id.btn_head);

        btn_back = (Button) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);

        tv_nameofask = (TextView) findViewById(R.id.tv_nameofask);
        tv_time = (TextView) findViewById(R.id.tv_time);
        tv_contentofask = (TextView) findViewById(R.id.tv_contentofask);
        tv_voice_length = (TextView) findViewById(R.id.tv_voice_length);

        gv_ask_picture = (MyGridView) findViewById(R.id.gv_ask_picture);
        gd_praise = (MyGridView) findViewById(R.id.gd_praise);
        rl_voice = (RelativeLayout) findViewById(R.id.rl_voice);
        iv_voice = (ImageView) findViewById(R.id.iv_voice);
        iv_voice_play = (ImageView) findViewById(R.id.iv_voice_play);



        img_progressBar = (ImageView) findViewById(R.id.img_progressBar);

        // The same animation drawable is started and stopped by showImgProgressBar and
        // hiddenImgProgressBar.
        img_progressBar.setImageDrawable(aDrawable);


    }

    private void initIntent() {
        c_id = getIntent().getStringExtra("c_id");//分享id从最新问题列表取得
    }

    /**
     * Builds {"validator":{uid,uname,pwd,uguid},"body":{page,nid}}. For example, on page 2 with
     * nid "57" the body becomes {"page":2,"nid":"57"}; HashMap does not fix key order. Only the
     * body is logged, not the credentials.
     */
    protected void getData(String nid) {

        Map<String, Object> validator = new HashMap<String, Object>();//创建validator对象
        validator.put("uid", UID);
        validator.put("uname", UNAME);
        validator.put("pwd", PWD);
        validator.put("uguid", UGUID);
        Map<String, Object> body = new HashMap<String, Object>();//创建body对象并添加数据
        body.put("page", page);
        body.put("nid", nid);
        Map<String, Object> args = new HashMap<String, Object>();//创建总的call对象
        args.put("validator", validator);
        args.put("body", body);
        Gson gson = new Gson();
        String s = gson.toJson(args);
        L.d(gson.toJson(body));
        requestNetworkData(s);


    }

    @Override
    //返回网络请求的数据通过responseHandler回调
    protected void requestNetworkData(String args) {

        // client.post returns at once. The progress animation keeps running until onSuccess or
        // requestError hides it.
        showImgProgressBar();//显示滚动条
        String str_url = str_server + requestUrl;//地址连接

        AsyncHttpClient client = MainApplication.getInstance().getAsyncHttpClient();
        RequestParams params = new RequestParams();
        // The whole JSON request travels as the single form field "args".
        params.add("args", args);
        client.post(str_url, params, responseHandler);

    }

    //初始化回调函数
    protected AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
        @Override//访问成功调用此方法
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            // The progress bar is hidden before parsing, so it stays hidden whether or not the
            // body parses.
            hiddenImgProgressBar();
            try {
                // An encoding failure, or a body that is not a JSON object (parse or
                // getAsJsonObject throws), is routed to requestError.
                String str_jsonReturn = new String(responseBody, "UTF-8");
                JsonParser parser = new JsonParser();
                JsonObject jsObj = parser.parse(str_jsonReturn).getAsJsonObject();
                L.i(jsObj.toString());
                // requestFinish posts handler2 itself, so this success path does not post it here.
                requestFinish(jsObj);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                requestError(R.string.desc_server_error);
            } catch (JsonParseException | IllegalStateException e) {
                e.printStackTrace();
                // A reply that is not a JSON object never reaches requestFinish, so the refresh
                // indicator is completed here.
                handler2.sendEmptyMessageDelayed(1, 500);//刷新完毕
                requestError(R.string.desc_server_error);
            }
        }

        @Override//访问失败，调用此函数
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            // This path does not reach requestFinish, so handler2 is posted here to complete the
            // pull-to-refresh indicator, and a failed pull-up gives its page back.
            handler2.sendEmptyMessageDelayed(1, 500);//刷新完毕
            if (page > 1) {
                page--;
            }
            requestError(R.string.desc_server_error);
        }
    };

    /**
     * Stays -1 until a successful response stores body.pagetotal.
     */
    protected int pagetotal = -1;

    //下拉刷新的监听器
    private PullToRefreshBase.OnRefreshListener2<ScrollView> onRefresh = new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
        @Override
        public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {

            // Page 1 makes requestFinish clear datalist, so a pull-down replaces the list instead
            // of appending to it.
            page = 1;
            getData(c_id);
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
            // page is advanced before the request goes out. onFailure steps it back if the
            // request fails.
            page++;
            getData(c_id);

        }
    };
    //更新完毕之后发送，scrollview停止更新
    Handler handler2 = new Handler() {
        public void handleMessage(Message arg0) {
            super.handleMessage(arg0);
            scrollView.onRefreshComplete();
        }

        ;
    };


    @Override
    //返回json时执行
    protected void requestFinish(JsonObject jsonObjectReturn) {
        handler2.sendEmptyMessageDelayed(1, 500);//刷新完毕

        // state is compared as a string. Any value other than "200" leaves the header and grid as
        // they were, though the refresh indicator has already been queued to stop.
        if (jsonObjectReturn.get("state").getAsString().equals("200")) {
            //取得动态数据
            JsonObject title= jsonObjectReturn.get("Fallow").getAsJsonObject();
            initData(title);

            pagetotal = jsonObjectReturn.getAsJsonObject("body").get("pagetotal").getAsInt();
            L.e(pagetotal+"总页数");


    //点赞列表
            JsonArray jsonary = jsonObjectReturn.getAsJsonObject("body").getAsJsonArray("LikeList");
            L.d("page:"+page);
            // Pages above 1 append. Only page 1 replaces.
            if(page==1){
                datalist.clear();
            }
            for (JsonElement jsonElement : jsonary) {
                datalist.add(jsonElement.getAsJsonObject());
            }
            // The grid shows every page loaded so far, as kept in datalist.
            JsonArray likers = new JsonArray();
            for (JsonObject liker : datalist) {
                likers.add(liker);
            }
            // Each response builds a fresh adapter from all of datalist rather than updating the
            // old one. With 0 likers the grid still shows one placeholder cell.
            replydpt = new replyAdapter(this, likers);
            gd_praise.setAdapter(replydpt);
            replydpt.notifyDataSetChanged();
        }
    }

    /**
     * Fills the post header from the "Fallow" object: personArry supplies the author fields,
     * miniBlogImg the pictures and miniBlogVoice the voice clips. A null argument leaves the
     * header untouched.
     */
    private void initData(JsonObject jsonObjectReturn) {


        img_progressBar.setImageDrawable(aDrawable);

        if (jsonObjectReturn != null) {
            JsonObject qstArray = jsonObjectReturn.getAsJsonObject("personArry");//取得到blog表里面的内容
            final String str_uid = qstArray.get("uid").getAsString();//动态发布者的用户id
            // A JSON null username is shown as an empty string.
            tv_nameofask.setText(qstArray.get("username").isJsonNull()?"":qstArray.get("username").getAsString());
            tv_nameofask.setTag(str_uid);

            String txt_content = qstArray.get("ncontent").getAsString();//问答内容
            // MyTools turns the raw text into a spannable. The view is shown only when the result
            // is non-blank after trimming, so "  " hides it.
            CharSequence content = MyTools.convertNormalStringToSpannableString(this, txt_content, true);
            if (!TextUtils.isEmpty(content.toString().trim())) {
                tv_contentofask.setVisibility(View.VISIBLE);
                tv_contentofask.setText(content);
            } else {
                tv_contentofask.setVisibility(View.GONE);
            }


            String str_time = qstArray.get("npubtime").getAsString();
            String str_timeDown = MyTools.beautifulDateTime(str_time);//时间模糊化
            tv_time.setText(str_timeDown);
            String url_photo_item =  qstArray.get("phosmall").getAsString();//小头像
            // phosmall is a relative path, appended to str_server to form the avatar URL.
            imageLoader.displayImage(str_server + url_photo_item, iv_head, options_head);//显示头像


            JsonArray jaryPic = jsonObjectReturn.get("miniBlogImg").getAsJsonArray();//动态里面的所有图片
            int imgCnt = jaryPic.size();//图片总数
            // The picture grid is filled and shown only when there is at least one image. With
            // none, its visibility stays as it was.
            if (imgCnt > 0) {
                gv_ask_picture.setAdapter(new Gv_ask_pictureAdapter(jaryPic));
                gv_ask_picture.setVisibility(View.VISIBLE);
            }

            int sex= qstArray.get("usex").getAsInt();
            // Value 1 gets the boy icon. Value 2 and every other value get the girl icon.
            switch (sex) {//头像旁边的性别图标
                case 1:
                    iv_head_sex.setBackgroundResource(R.drawable.icon_boy_index);
                    break;
                case 2:
                    iv_head_sex.setBackgroundResource(R.drawable.icon_girl_index);
                    break;
                default:
                    iv_head_sex.setBackgroundResource(R.drawable.icon_girl_index);
                    break;
            }
            final AnimationDrawable background;
            JsonArray miniBlogVoice = jsonObjectReturn.getAsJsonArray("miniBlogVoice");//动态里面的语音
            int voiceCnt = miniBlogVoice.size();//只取第一条语音
            if (voiceCnt > 0) {
                rl_voice.setVisibility(View.VISIBLE);
                JsonObject js_voice = miniBlogVoice.get(0).getAsJsonObject();
                // A JSON null videolong is shown as "0".
                String s = js_voice.get("videolong").isJsonNull()?"0":js_voice.get("videolong").getAsString();
                final String strAttuid=js_voice.get("attuid").getAsString();
                tv_voice_length.setText(s);
                iv_voice_play.setBackgroundResource(R.drawable.animation_ask_voice);
                background=(AnimationDrawable)iv_voice_play.getBackground();
                // onclick_voice reads these three tags: the animated view to play on, the attuid
                // that names the clip file, and 1, which is passed on as playMusic2's position
                // argument.
                iv_voice.setTag(R.id.tag_first, iv_voice_play);
                iv_voice.setTag(R.id.tag_second, strAttuid);//动态的语音内容voice
                iv_voice.setTag(R.id.tag_third,1);

                iv_voice.setOnClickListener(onclick_voice);

            } else {
                rl_voice.setVisibility(View.GONE);
            }


            // The listener is replaced on each response and opens ActivityCenterOthers with the
            // author's uid in the "uid" extra.
            btn_head.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(ActivityCirclePraiseItem.this, ActivityCenterOthers.class);
                    Bundle theUID = new Bundle();
                    theUID.putString("uid", str_uid);
                    intent.putExtras(theUID);
                    startActivity(intent);
                }
            });
            System.out.println("获取回答列表");

        }
    }

    @Override
    protected void requestError(int message) {
        hiddenImgProgressBar();

    }

    public void showImgProgressBar() {
        img_progressBar.setVisibility(View.VISIBLE);
        aDrawable.start();
    }

    public void hiddenImgProgressBar() {
        img_progressBar.setVisibility(View.GONE);
        aDrawable.stop();
    }


    @Override
    public void onClick(View v) {
        // Only btn_back is registered with this listener, so any other id does nothing.
        switch (v.getId()){
            case R.id.btn_back:
                finish();
                break;
        }

    }


    //问题图片gv_ask_picture适配器
    public class Gv_ask_pictureAdapter extends BaseAdapter{
        private LayoutInflater mInflater;
        private JsonArray jsonArray;
        public Gv_ask_pictureAdapter(JsonArray ary) {
            mInflater = LayoutInflater.from(ActivityCirclePraiseItem.this);
            jsonArray = ary;
        }

        @Override
        public int getCount() {
            return jsonArray.size();

        }

        @Override
        public Object getItem(int position) {
            return jsonArray.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = mInflater.inflate(R.layout.item_ask_picture, null);
            ImageView item_ask_picture=(ImageView) view.findViewById(R.id.item_ask_picture);
            // filesrc is a relative path appended to str_server.
            imageLoader.displayImage(str_server + jsonArray.get(position).getAsJsonObject().get("filesrc").getAsString(), item_ask_picture, options);
            item_ask_picture.setTag(R.id.tag_first,jsonArray.toString());
            item_ask_picture.setTag(R.id.tag_second,position);
            item_ask_picture.setOnClickListener(onclick_pic);
            return view;
        }

    }

    //gridview播放大图。。。。。
    private View.OnClickListener onclick_pic=new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            L.d("tag",v.getTag(R.id.tag_first).toString());
            Intent intent =new Intent();
            intent.setClass(ActivityCirclePraiseItem.this,ActivityViewPager.class);
            intent.putExtra("images",v.getTag(R.id.tag_first).toString());
            intent.putExtra("position",Integer.parseInt(v.getTag(R.id.tag_second).toString()));
            startActivity(intent);
        }
    } ;

    //点赞布局适配器
    protected class replyAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private JsonArray jsary;
        private Context ctx;

        public replyAdapter(Context context, JsonArray jay) {
            mInflater = LayoutInflater.from(context);
            jsary = jay;
            ctx = context;
        }

        @Override
        public int getCount() {
            return (jsary.size() == 0) ? 1 : jsary.size();
        }

        @Override
        public Object getItem(int position) {
            return jsary.get(position);
        }


        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // The placeholder is a full-size centred TextView carrying only a hint, not an
            // inflated cell.
            if (jsary.size() == 0) {
                TextView tv = new TextView(ActivityCirclePraiseItem.this);
                tv.setHint("期待您的赞哦");
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);
                tv.setLayoutParams(params);
                tv.setGravity(Gravity.CENTER);
                convertView = tv;
            } else {
                final JsonObject obj = jsary.get(position).getAsJsonObject();

                final ViewHolderReply holder;
                // A fresh cell is inflated only when no view is offered for reuse; otherwise its
                // views come from the holder stored in the tag.
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.item_reply_praise, null);
                    holder = new ViewHolderReply();
                    holder.img_head_item = (ImageView) convertView.findViewById(R.id.item_n_photo);
                    holder.img_head_sex = (ImageView) convertView.findViewById(R.id.item_n_sex);
                    holder.btn_photo_item = (Button) convertView.findViewById(R.id.btn_photo_item);
                    holder.textView_name_item = (TextView) convertView.findViewById(R.id.txt_reply_username);
                    holder.iv_line_praise=(ImageView) convertView.findViewById(R.id.iv_line_praise);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolderReply) convertView.getTag();

                }
                // The divider is hidden on the 3rd, 6th and 9th cells, that is positions 2, 5 and
                // 8, since (2+1)%3 is 0. Both branches set visibility because reused cells carry
                // the previous setting.
                if((position+1)%3==0){
                    holder.iv_line_praise.setVisibility(View.GONE);
                }else{

                    holder.iv_line_praise.setVisibility(View.VISIBLE);
                }
            // A JSON null phosmall leaves the URL as str_server alone.
            imageLoader.displayImage(str_server + (obj.get("phosmall").isJsonNull() ? "" : obj.get("phosmall").getAsString()), holder.img_head_item, options_head);//显示头像
            holder.textView_name_item.setText(obj.get("username").isJsonNull() ? "" : obj.get("username").getAsString());

            String str_time = MyTools.beautifulDateTime(obj.get("likeTime").getAsString());

            // The liker's uid travels in the tag so the shared click code can read it.
            holder.btn_photo_item.setTag(obj.get("uid").getAsString());
            holder.btn_photo_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String s_uid =v.getTag().toString();
                    Intent intent = new Intent();
                    // The current user's own uid opens ActivityCenterMine with no extras. Any
                    // other uid opens ActivityCenterOthers with that uid.
                    if(TextUtils.equals(s_uid,UID)){
                        intent.setClass(ActivityCirclePraiseItem.this, ActivityCenterMine.class);
                    }else{
                        intent.setClass(ActivityCirclePraiseItem.this, ActivityCenterOthers.class);
                        Bundle theUID = new Bundle();
                        theUID.putString("uid",v.getTag().toString());
                        intent.putExtras(theUID);
                    }

                    startActivity(intent);
                }
            });



            // Same mapping as the post header: 1 is the boy icon, anything else the girl icon.
            int sex = obj.get("usex").getAsInt();
            switch (sex) {//头像旁边的性别图标
                case 1:
                    holder.img_head_sex.setBackgroundResource(R.drawable.icon_boy_index);
                    break;
                case 2:
                    holder.img_head_sex.setBackgroundResource(R.drawable.icon_girl_index);
                    break;
                default:
                    holder.img_head_sex.setBackgroundResource(R.drawable.icon_girl_index);
                    break;
            }

            String str_n_sex = obj.get("usex").getAsString();
            int int_n_sex = 0;
            try {
                int_n_sex = Integer.valueOf(str_n_sex);
            } catch (Exception e) {

            }

        }
                    return convertView;

    }

    }

    //点赞适配器holder
    private static class ViewHolderReply {
        ImageView img_head_item;
        ImageView img_head_sex;
        Button btn_photo_item;
        TextView textView_name_item;
        TextView textView_datetime_item;
        TextView textView_reply_item;
        ImageView iv_line_praise;
    }
    //语音播放
    private  View.OnClickListener onclick_voice=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String voice = v.getTag(R.id.tag_second).toString();

            ImageView img = (ImageView)v.getTag(R.id.tag_first);
            String position=v.getTag(R.id.tag_third).toString();
            String str_localFile = MainApplication.getInstance().getAppVoiceDirectory() + "/" + voice;

            Handler hhh = new Handler() {
                @Override
                public void handleMessage(Message arg0) {
                }
            };
            File voiceFile = new File(str_localFile);
            if (voiceFile.exists()) {
                MyTools.getInstance().playMusic2(str_localFile, position, img, hhh);
            } else {

                Handler handler = new Handler() {
                    @Override
                    public void handleMessage(Message arg0) {
                        MyTools.getInstance().playMusic2(str_localFile, position, img, hhh);//语音动画播放
                    }
                };

                String filesrc = "download.php?attuid=" + voice;
                MyTools.getInstance().downLoadFileByFilePath2(filesrc, 1, str_localFile, handler);
            }


        }
    };



    @Override
    public void onDestroy() {
        responseHandler=null;
        // ImageLoader.getInstance returns a shared instance, so this empties the memory cache for
        // every screen that uses it.
        imageLoader.clearMemoryCache();
        super.onDestroy();
    }

}
