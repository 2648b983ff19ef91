/*
 * Shows a user profile page from a JSON response: avatar, sex icon, name, answer count and latest
 * answer, school details, tag grid, photo grid and cover image. onCreate wires the views and calls
 * the inherited getCacheData; the overridden requestFinish fills the views, caches profile fields
 * and hands the uhead array to DisplayPhoto, which rebuilds the photo list behind MyAdapter. New
 * grid photos and covers go through the takeImage dialog, an optional crop and onActivityResult,
 * which uploads the file behind the shared imageUri with type 1 for photos or 4 for the cover.
 * Upload, set-head and delete success hooks refetch with requestNetworkData, and back returns
 * name, sex and avatar with result code 2.
 */
package personalCenter;

import activityViewPager.ActivityViewPager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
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

import com.app.askschoolfellow.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import entity.EntityUserPhoto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import myanswer.ActivityMyAnswer;

import utils.L;
import utils.SharedPreferencesUtil;
import utils.T;

import widget.MyGridView;

/**
 * Relies on the parent for network calls and shared state such as str_server, jsonReturn,
 * responseHandler and the progress image; every image URL shown here is str_server followed by a
 * relative path from the response.
 */
public class ActivityCenterMine extends ActivityCenterMineGetData implements View.OnClickListener{
    private final String TAG = "ActivityCenterMine";
    private Button btn_back;
    private Button btn_edit;
    private ImageView iv_head;
    private ImageView iv_bg;
    private ImageView iv_sex;
    private TextView tv_name;
    private TextView iv_answer_num;
    private RelativeLayout rl_1;
    private RelativeLayout rl_3;
    private TextView tv_my_answer_content;
    private TextView tv_school_name;
    private TextView tv_school_department;
    private TextView tv_time_entrance_content;
    private TextView tv_delete_pic;


    private MyGridView gv_photo_list;
    private MyGridView gv_specialty;
    private List<String> list_specially;

    /**
     * One entry per grid photo, each a map with the single key "itemPhoto"; the photo whose attuid
     * matches the stored head id sits at index 0, so this order can differ from jary.
     */
    private List<Map<String,EntityUserPhoto>> list;
    private MyAdapter mydpt;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;//相片
    private DisplayImageOptions options_head;//头像
    private DisplayImageOptions options_bg;//背景

    private Button btn_head;

    /**
     * Full avatar URL with the server prefix, returned to the caller on back.
     */
    private String headSmall;

    /**
     * Profile values copied from the last response with state 200; they stay null until then and
     * are forwarded to the edit screen, and partly to the back result.
     */
    private String username;
    private String usex;
    private String signature;
    private String schoolName;
    private String collegeName;
    private String year;
    private String edu;
    private String collegeId;
    private String schoolId;

    /**
     * Photo array in response order; the image pager receives it whole and indexes into it.
     */
    private JsonArray jary;
    private String goodAt;
    private String goodAtNameList;

    public static final int FORRESULT_NULL = 999;
    /**
     * These two are compared with resultCode, not requestCode, in onActivityResult, and either one
     * triggers getCacheData.
     */
    public static final int SHOW_SUB_ACTIVITY_MODIFYUSERINFO = 9;
    public static final int UPDATE_USER_SIGN_SUCCESS = 11;

    /**
     * Request codes for startActivityForResult; each pick, capture and crop step has its own so
     * onActivityResult can route grid photo and cover results apart.
     */
    private static final int CHOOSE_HEAD = 13;
    private static final int TAKE_HEAD = 12;
    private static final int TAKE_BIG_PICTURE  = 1;//拍照
    private static final int CHOOSE_BIG_PICTURE = 5;//选择照片
    private static final int CROP_BIG_PICTURE  = 3;//剪切照片
    private static final int CHOOSE_BG = 15;


    private static final int TAKE_BG  = 14;

    private static final int CROP_BIG_PICTURE_FM  = 10;//剪切照片
    /**
     * One file URI shared by every picker flow: set fresh in takeImage, written by the camera,
     * gallery or cropper, then uploaded from its path.
     */
    private Uri imageUri;//调用摄像头和相册

    private static final int  CROP_BG_PICTURE  = 16;

    private ScrollView sv_1;
    /**
     * The pressed view's tag holds the photo's attuid, set in MyAdapter.getView; the first menu
     * item passes it to setHeadByAttID and the second to deleteAttchByID, both inherited.
     */
    private View.OnLongClickListener imgLongClickListener = new View.OnLongClickListener() {

        private String [] str_menu =  {
                "设置为头像",
                "删除头像"
        };

        @Override
        public boolean onLongClick(final View v) {

            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityCenterMine.this);// 创建一个Builder对象
            builder.setIcon(null);
            builder.setTitle(null);//设置标题
            builder.setItems(str_menu, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            setHeadByAttID(v.getTag().toString());
                            break;
                        case 1:
                            deleteAttchByID(v.getTag().toString());
                            break;
                        default:
                            break;
                    }
                }
            });
            builder.show();//显示对话框
            return true;
        }
    };

    /**
     * Attached only to the trailing add cell; grid photos are requested at 300x300 with the photo
     * request codes.
     */
    private View.OnClickListener imgUploadClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            takeImage(300, 300, CHOOSE_BIG_PICTURE, TAKE_BIG_PICTURE);
        }
    };

    @Override
    protected void onCreate(Bundle arg0) {
        setContentView(R.layout.activity_center_mine);
        super.onCreate(arg0);
        if (arg0 != null) {
            imageUri = arg0.getParcelable("imageUri");
        }
        initcomp();
        getCacheData();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (imageUri != null) {
            outState.putParcelable("imageUri", imageUri);
        }
    }

    private void initcomp() {
        btn_back = (Button)findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);

        // Three option sets, each with one placeholder for loading, empty URI and failure: grid
        // photos are rounded with radius 10 and cached in memory and on disk, the avatar uses a
        // large radius of 500, and the cover has no rounding; avatar and cover keep only the disk
        // cache.
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .bitmapConfig( Bitmap.Config. RGB_565 )
                .imageScaleType(ImageScaleType. IN_SAMPLE_INT )
                .showImageOnLoading(R.drawable.img_moutain_150)
                .showImageForEmptyUri(R.drawable.img_moutain_150)
                .showImageOnFail( R.drawable.img_moutain_150 )
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(10))
                .build();
        options_head = new DisplayImageOptions.Builder()
                .bitmapConfig( Bitmap.Config. RGB_565 )
                .imageScaleType(ImageScaleType. IN_SAMPLE_INT )
                .showImageOnLoading(R.drawable.defaultman)
                .showImageForEmptyUri(R.drawable.defaultman)
                .showImageOnFail( R.drawable.defaultman )
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer( 500))
                .build();
        options_bg = new DisplayImageOptions.Builder()
                .bitmapConfig( Bitmap.Config. RGB_565 )
                .imageScaleType(ImageScaleType. IN_SAMPLE_INT )
                .showImageOnLoading(R.drawable.default_background)
                .showImageForEmptyUri(R.drawable.default_background)
                .showImageOnFail( R.drawable.default_background )
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();

        // The adapter is built here but attached only in DisplayPhoto, after the list is filled.
        list = new ArrayList<Map<String,EntityUserPhoto>>();
        mydpt = new MyAdapter(ActivityCenterMine.this);

        iv_head = (ImageView) findViewById(R.id.iv_head);
        iv_sex = (ImageView)findViewById(R.id.iv_sex);
        tv_name =(TextView)findViewById(R.id.tv_name);
        iv_answer_num = (TextView) findViewById(R.id.iv_answer_num);
        tv_my_answer_content = (TextView)findViewById(R.id.tv_my_answer_content);
        tv_school_name = (TextView)findViewById(R.id.tv_school_name);
        tv_school_department= (TextView)findViewById(R.id.tv_school_department);
        tv_time_entrance_content = (TextView)findViewById(R.id.tv_time_entrance_content);
        tv_delete_pic = (TextView)findViewById(R.id.tv_delete_pic);
        gv_photo_list = (MyGridView)findViewById(R.id.gv_photo_list);
        gv_specialty = (MyGridView)findViewById(R.id.gv_specialty);

        btn_back = (Button)findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);

        btn_edit = (Button)findViewById(R.id.btn_edit);
        btn_edit.setOnClickListener(this);

        btn_head = (Button) findViewById(R.id.btn_head);
        btn_head.setOnClickListener(this);

        rl_1 = (RelativeLayout)findViewById(R.id.rl_1);
        rl_1.setOnClickListener(this);

        rl_3 = (RelativeLayout)findViewById(R.id.rl_3);
        rl_3.setOnClickListener(this);

        iv_bg = (ImageView) findViewById(R.id.iv_bg);

        // Both requestFinish and requestError hide this progress image through
        // hiddenImgProgressBar.
        img_progressBar = (ImageView) findViewById(R.id.img_progressBar);
        img_progressBar.setImageDrawable(aDrawable);

        sv_1 = (ScrollView) findViewById(R.id.sv_1);
        // Posted so the scroll runs after the first layout pass, leaving the page at its top.
        sv_1.post(new Runnable() {
            @Override
            public void run() {
                sv_1.scrollTo(0,0);
            }
        });

    }
    @Override
    protected void requestFinish(JsonObject jsonObjectReturn) {
        imageLoader = ImageLoader.getInstance();
        hiddenImgProgressBar();
        int iState = jsonObjectReturn.get("state").getAsInt();
        JsonObject obj  = jsonObjectReturn.get("body").getAsJsonObject();
        JsonArray ja_specialty = jsonObjectReturn.get("userTag").getAsJsonArray();
        JsonArray head_array  = jsonObjectReturn.get("uhead").getAsJsonArray();

        if (iState == 200) {
            headSmall = str_server + obj.get("headSmall").getAsString();
            imageLoader.displayImage(str_server + (obj.get("headSmall").getAsString()), iv_head, options_head);

            int int_sex;

            // An empty usex counts as 0; 1 shows the boy icon, while 2 and every other value show
            // the girl icon.
            if (obj.get("usex").getAsString().equals("")) {
                int_sex = 0;
            } else {
                int_sex = obj.get("usex").getAsInt();
            }
            switch (int_sex) {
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
            tv_name.setText(obj.get("username").getAsString());
            iv_answer_num.setText(jsonObjectReturn.get("answerCnt").getAsString());
            String last_answer;
            // When lastAnswer is JSON null the view shows an empty string; otherwise it shows the
            // asContent field.
            if (jsonObjectReturn.get("lastAnswer").isJsonNull()) {
                last_answer = "";
            } else {
                last_answer = jsonObjectReturn.get("lastAnswer").getAsJsonObject().get("asContent").getAsString();
            }
            tv_my_answer_content.setText(last_answer);

            tv_school_name.setText(jsonObjectReturn.get("schoolName").getAsString());
            tv_school_department.setText(jsonObjectReturn.get("academyName").getAsString());
            tv_time_entrance_content.setText(obj.get("year").getAsString());

            // JSON null becomes an empty string, so once data has loaded the edit screen receives
            // "" rather than null for goodAt and goodAtNameList.
            goodAt = obj.get("goodAt").isJsonNull()?"":obj.get("goodAt").getAsString();

            String gatGoodNameList = obj.get("goodAtNameList").isJsonNull()?"":obj.get("goodAtNameList").getAsString();

            goodAtNameList = gatGoodNameList;

            String[] str_list_specially = gatGoodNameList.split(",");

            System.out.println(str_list_specially.length);

            // The tag grid is filled from the tagName values of userTag, not from goodAtNameList;
            // a new list replaces the old one on each response.
            list_specially = new ArrayList<String>();
            JsonObject job_specially;
            for (JsonElement item : ja_specialty) {
                job_specially = (JsonObject) item;
                list_specially.add(job_specially.get("tagName").getAsString());
            }

            gv_specialty.setAdapter(new Gv_ask_tagAdapter(list_specially));

            // INVISIBLE rather than GONE keeps the grid's space in the layout when there are no
            // tags.
            if (ja_specialty.size() == 0){
                gv_specialty.setVisibility(View.INVISIBLE);
            } else {
                gv_specialty.setVisibility(View.VISIBLE);
            }

            //下面这些数据用于 点击进入修改资料界面的时候传入数据使用。
            username = obj.get("username").getAsString();
            usex = obj.get("usex").getAsString();
            signature = obj.get("sign").getAsString();
            schoolName = jsonObjectReturn.get("schoolName").getAsString();
            collegeName = jsonObjectReturn.get("academyName").getAsString();
            year = obj.get("year").getAsString();
            edu = obj.get("uedu").getAsString();
            schoolId = obj.get("schoolID").getAsString();
            collegeId = obj.get("academyID").getAsString();

            // The array goes back to text and is reparsed in DisplayPhoto, which also tests it for
            // blankness.
            String str_uhead = head_array.toString();
            DisplayPhoto(str_uhead);

            JsonArray bg_array = jsonObjectReturn.get("uCover").getAsJsonArray();

            // Only the first cover entry is used; its relative filesrc is displayed and saved
            // under "ucover" in the "personal" preferences. With no entries the default background
            // drawable is set instead.
            if (jsonObjectReturn.get("uCover").getAsJsonArray().size() != 0) {
                JsonObject bg_obj = bg_array.get(0).getAsJsonObject();

                String str_bg = bg_obj.get("filesrc").getAsString();
                imageLoader.displayImage(str_server + str_bg, iv_bg, options_bg);
                HashMap<String, String> map = new HashMap<>();
                map.put("ucover", str_bg);
                SharedPreferencesUtil.setPrefString(this, map, "personal");
            } else {
                iv_bg.setBackgroundResource(R.drawable.default_background);
            }
        }
    }

    /**
     * 显示相片部分
     */
    private void DisplayPhoto(String str_uhead) {

        // Rebuilds list from the uhead text and re-attaches the grid adapter.
        System.out.println("str_uhead str_uheadstr_uheadstr_uhead str_uhead:"+ str_uhead);
        // A blank string skips everything, leaving the grid as it was.
        if (str_uhead.trim().length() > 0) {

            JsonParser jParser = new JsonParser();
            try {
                jary = jParser.parse(str_uhead).getAsJsonArray();

                // The list is rebuilt from scratch each call; the head id read from "personal"
                // preferences decides which photo goes first.
                list.clear();
                String str_headid = SharedPreferencesUtil.getPrefString(this, "headAttuid", "", "personal");
                for (JsonElement item : jary) {
                    Map<String, EntityUserPhoto> map = new HashMap<String, EntityUserPhoto>();
                    EntityUserPhoto user = new EntityUserPhoto();
                    user.setAttuid(item.getAsJsonObject().get("attuid").getAsString());
                    user.setPhobig(str_server + item.getAsJsonObject().get("phobig").getAsString());
                    user.setPhosmall(str_server + item.getAsJsonObject().get("phosmall").getAsString());

                    map.put("itemPhoto", user);


                    // Example: response order A, B, C with stored head id C gives list C, A, B;
                    // with no stored id the response order is kept.
                    if (!TextUtils.isEmpty(str_headid) && item.getAsJsonObject().get("attuid").getAsString().equals(str_headid)) { // 如果相等代表是头像 并且 保存在首位
                        list.add(0, map);
                    } else {
                        list.add(map);
                    }
                }
                // The delete hint shows only when at least one photo exists.
                if (list.size() == 0) {
                    tv_delete_pic.setVisibility(View.GONE);
                } else {
                    tv_delete_pic.setVisibility(View.VISIBLE);
                }
                // Setting the adapter again makes the grid redraw from the new list; the scroll
                // reset is posted so it runs after that layout.
                gv_photo_list.setAdapter(mydpt);
                sv_1.post(new Runnable() {
                    @Override
                    public void run() {
                        sv_1.scrollTo(0, 0);
                    }
                });

            }catch ( Exception e){
                L.e("");
            }
        }

    }



    /**
     * 启动图片浏览器
     *
     * @param position
     */
    private void startImagePagerActivity(int position) {
        // The pager gets jary in response order, so the grid position is translated by looking up
        // the tapped photo's attuid. Example: list C, A, B from jary A, B, C; tapping position 0
        // (C) sends index 2. With no match the grid position is sent unchanged.
        Intent intent = new Intent(this, ActivityViewPager.class);
        intent.putExtra("images", jary.toString());
        String attuid = list.get(position).get("itemPhoto").getAttuid();
        int index = position;
        for (int i = 0; i < jary.size(); i++) {
            if (jary.get(i).getAsJsonObject().get("attuid").getAsString().equals(attuid)) {
                index = i;
                break;
            }
        }
        intent.putExtra("position", index);
        startActivity(intent);
    }

    /**
     * 从相册或相机获取图片
     */
    private void takeImage(final int width, final int height, final int PICTURE ,final int CAPTURE ) {
        // width and height set the crop size on the gallery path; PICTURE and CAPTURE are the
        // request codes for the gallery and camera results, so one dialog serves both grid photos
        // and the cover.
        String[] items = {"从相册选择图片", "从相机拍摄图片"};
        AlertDialog.Builder  builder = new AlertDialog.Builder(ActivityCenterMine.this);// 创建一个Builder对象
        builder.setIcon(null);
        builder.setTitle(null);//设置标题
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Each choice makes a new file name from the current time and stores it in
                // imageUri for onActivityResult to read; a second pick before the first result
                // replaces it.
                imageUri = Uri.parse("file://" + MainApplication.getInstance().getAppFaceDirectory() + "/" + System.currentTimeMillis() + ".jpg");

                switch (which) {
                    case 0:
                        L.i("src",  imageUri.getPath());
                        // Gallery path: asks the picker for a square 1:1 crop of width by height
                        // written to imageUri instead of returned data, so the result handler can
                        // upload that file.
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
                        intent.setType("image/*");
                        intent.putExtra("crop", "true");
                        intent.putExtra("aspectX", 1);
                        intent.putExtra("aspectY", 1);
                        intent.putExtra("outputX", width);
                        intent.putExtra("outputY", height);
                        intent.putExtra("scale", true);
                        intent.putExtra("return-data", false);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
                        intent.putExtra("noFaceDetection", false);
                        startActivityForResult(intent,  PICTURE);
                        break;

                    case 1:
                        // Camera path: the shot is written to imageUri and cropped afterwards in
                        // onActivityResult.
                        Intent getImageByCamera = new Intent("android.media.action.IMAGE_CAPTURE");
                        getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                        startActivityForResult(getImageByCamera,  CAPTURE);
                        break;
                    default:
                        break;
                }
            }
        });
        builder.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String result;
        result = (data != null ? data.toString() : "没有图片");
        L.i(TAG, requestCode + ":" + resultCode + result);

        switch (requestCode) {
            // Cover flow: a camera shot is cropped to 500x500 as CROP_BG_PICTURE and then uploaded
            // with type 4, as is a gallery pick under CHOOSE_BG.
            case TAKE_BG:
                if (resultCode != RESULT_OK) break;
                cropImageUri(imageUri, 500, 500, CROP_BG_PICTURE);
                break;
            // Grid photo flow: a camera shot is first cropped to 300x300 under TAKE_BIG_PICTURE,
            // and the crop returns here to be uploaded with type 1.
            case CROP_BIG_PICTURE:
                if (resultCode != RESULT_OK) break;
                UpImg(imageUri, 1);

                break;
            case CROP_BIG_PICTURE_FM:
                UpImg(imageUri , 4);
                break;
            // The gallery branches test only that imageUri is set before uploading the file the
            // picker wrote there.
            case CHOOSE_BG:
                if (imageUri != null) {
                    UpImg(imageUri, 4);
                }
                break;
            case CROP_BG_PICTURE:
                if (resultCode != RESULT_OK) break;
                UpImg(imageUri, 4);
                break;
            case TAKE_BIG_PICTURE:
                if (resultCode != RESULT_OK) break;
                cropImageUri(imageUri, 300, 300, CROP_BIG_PICTURE);
                break;
            case CHOOSE_BIG_PICTURE:
                if (imageUri != null)
                    UpImg(imageUri, 1);
                break;
            // These two request codes reload the page through requestNetworkData.
            case 10010:
                requestNetworkData(null);
                break;
            case 10011:
                requestNetworkData(null);
                break;
            default:
                break;
        }

        System.out.println("resultCode....." + resultCode);
        switch (resultCode){
            case SHOW_SUB_ACTIVITY_MODIFYUSERINFO:
                L.d("修改信息完成。。。。。。。。。。。。。。。。。");
                getCacheData();
                break;
            case UPDATE_USER_SIGN_SUCCESS:
                getCacheData();
                break;
            default:
                break;
        }

    }

    /**
     * 进行图片剪切
     *
     * @param uri
     * @param outputX
     * @param outputY
     * @param requestCode
     */
    private void cropImageUri(Uri uri, int outputX, int outputY, int requestCode) {
        // Sends the image at uri to a crop activity through the "com.android.camera.action.CROP"
        // action, asking for a square crop of outputX by outputY that overwrites the same uri; the
        // result returns under requestCode.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);
        intent.putExtra("scale", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);    // no face detection
        startActivityForResult(intent, requestCode);
    }


    /**
     * Uploads from the file path of uri through the inherited UploadImage; this class passes type
     * 1 for grid photos and 4 for the cover.
     */
    private void UpImg(Uri uri, int type) {
        UploadImage(uri.getPath(), type);
    }

    @Override
    public void onClick(View v) {
        // rl_1 opens the cover picker, btn_edit opens the edit screen with the cached profile
        // fields, which are null if no data has loaded yet, and rl_3 opens the answers screen.
        switch (v.getId()){
            case R.id.btn_back:
                // Returns username, usex and headSmall with result code 2, the same as the back
                // key path in onKeyDown.
                Intent intent = new Intent();
                intent.putExtra("username",username);
                intent.putExtra("usex",usex);
                intent.putExtra("headSmall",headSmall);
                setResult(2, intent);
                finish();
                break;
            case R.id.rl_1:
                takeImage(300, 300, CHOOSE_BG, TAKE_BG);
                break;
            case R.id.btn_edit:
                Intent intentEdit = new Intent(this,ActivityCenterMineEdit.class);
                intentEdit.putExtra("from","0");
                intentEdit.putExtra("username",username);
                intentEdit.putExtra("usex",usex);
                intentEdit.putExtra("signature",signature);
                intentEdit.putExtra("schoolName",schoolName);
                intentEdit.putExtra("collegeName",collegeName);
                intentEdit.putExtra("year",year);
                intentEdit.putExtra("edu",edu);
                intentEdit.putExtra("collegeId",collegeId);
                intentEdit.putExtra("schoolId",schoolId);
                intentEdit.putExtra("goodAt",goodAt);
                intentEdit.putExtra("goodAtNameList",goodAtNameList);

                startActivity(intentEdit);
                break;
            case R.id.rl_3:
                Intent intent_myanswer = new Intent(this,ActivityMyAnswer.class);
                startActivity(intent_myanswer);
                break;
            default:
                break;
        }
    }

    @Override
    protected void requestError(int message) {
        hiddenImgProgressBar();
    }

    @Override
    protected void UploadImageSuccess() {
        // Shows the desc text from the parent's jsonReturn, then refetches so the grid or cover
        // reflects the upload.
        Toast.makeText(this, jsonReturn.get("desc").getAsString(), Toast.LENGTH_LONG).show();
        requestNetworkData(null);
    }

    @Override
    protected void setHeadSuccess(String strReturn) {
        // Parses the raw reply, shows its desc and refetches; a parse error is swallowed, and then
        // no refresh happens.
        try {
            JsonParser parser = new JsonParser();
            JsonObject jsonObject = parser.parse(strReturn).getAsJsonObject();
            T.showShort(this, jsonObject.get("desc").getAsString());
            requestNetworkData(null);
        }catch ( Exception  e){

        }

    }

    @Override
    protected void deleteAttchByIdSuccess(String strReturn) {
        // Same handling as setHeadSuccess: show desc, then refetch so the deleted photo leaves the
        // grid.
        try {
            JsonParser parser = new JsonParser();
            JsonObject jsonObject = parser.parse(strReturn).getAsJsonObject();
            T.showShort(this, jsonObject.get("desc").getAsString());
            requestNetworkData(null);
        }catch ( Exception  e){

        }
    }

    @Override
    public void onDestroy() {
        // Drops references to the handler, lists and adapters once the activity is destroyed; the
        // loader's memory cache is cleared only when a response created it.
        super.onDestroy();
        responseHandler = null;
        list.clear();
        list = null;
        mydpt = null;
        gv_photo_list.setAdapter(null);

        // 数据未加载成功时列表与imageLoader尚未创建
        if (list_specially != null) {
            list_specially.clear();
        }
        list_specially = null;
        gv_specialty.setAdapter(null);
        if (imageLoader != null) {
            imageLoader.clearMemoryCache();
        }
    }

    /**
     * 重新加载资料。
     */
    @Override
    protected void onRestart() {
        // Covers returning from the edit and answers screens, which are started without a request
        // code.
        super.onRestart();
        getCacheData();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press event is handled (repeat count 0), so holding the key does not
        // finish twice; other keys get the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            Intent intent = new Intent();
            intent.putExtra("username",username);
            intent.putExtra("usex",usex);
            intent.putExtra("headSmall",headSmall);
            setResult(2, intent);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Grid of the user's photos followed by one add cell while there is room.
     */
    private class MyAdapter extends BaseAdapter {

        private Context context;
        private LayoutInflater inflater;

        public MyAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Adds the upload cell until 8 photos exist. Example: 3 photos give 4 cells, positions
            // 0 to 2 photos and 3 the add cell; 8 or more give exactly that many cells and no add
            // cell.
            return list.size() < 8 ? list.size() + 1 : list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Reused cells are cleared first so an old photo does not show while the new one
            // loads.
            ViewHolder holder;

            System.out.println("position:" + position + "list.size:" + list.size());
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_ask_picture, null);
                holder = new ViewHolder();
                holder.imgHolder = (ImageView) convertView.findViewById(R.id.item_ask_picture);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                holder.imgHolder.setImageDrawable(null);
            }

            // Photo cells carry their attuid as the view tag, which the long-click menu reads.
            if (position < list.size()) {
                imageLoader.displayImage(list.get(position).get("itemPhoto").getPhosmall(), holder.imgHolder, options);
                holder.imgHolder.setScaleType(ImageView.ScaleType.CENTER_CROP);
                holder.imgHolder.setTag(list.get(position).get("itemPhoto").getAttuid());
                holder.imgHolder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startImagePagerActivity(position);
                    }
                });
                holder.imgHolder.setOnLongClickListener(imgLongClickListener);

            }
            // 仅仅作为上传图片的按钮，而不实际显示图片
            if (position == list.size()) {
                // Reachable only while fewer than 8 photos exist, per getCount.
                holder.imgHolder.setImageDrawable(getResources().getDrawable(R.drawable.bg_ask_add_image));
                holder.imgHolder.setOnClickListener(imgUploadClick);
            }

            return convertView;
        }

    }


    /**
     * Tag grid adapter: inflates a new view on every call instead of reusing convertView, and
     * shows each element's toString.
     */
    public class Gv_ask_tagAdapter extends BaseAdapter {
        private List jArray;
        private LayoutInflater mInflater = LayoutInflater.from(ActivityCenterMine.this);

        public Gv_ask_tagAdapter(List ary) {
            jArray = ary;
        }

        public int getCount() {
            return jArray.size();
        }

        public Object getItem(int position) {
            return jArray.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view = mInflater.inflate(R.layout.item_tag_mine, null);
            TextView item_tv_ask_tag = (TextView) view.findViewById(R.id.item_tv_ask_tag);
            item_tv_ask_tag.setText(jArray.get(position).toString());

            return view;
        }
    }

    /**
     * Holds the single ImageView of a grid cell, stored as the cell's tag for reuse.
     */
    private static class ViewHolder {
        ImageView imgHolder;
    }
}
