/*
 * Handles the last registration step, where the user enters a name, picks a sex and supplies a
 * head photo from the gallery or the camera. Each photo choice first fixes imageUri to a new file
 * in the app's face directory named by the current time in milliseconds. Camera shots are then
 * sent to a 300x300 square crop, while gallery picks are shown directly. OK runs checkData and
 * uploads the image. UploadImageSuccess keeps the returned small-head path and calls
 * saveSexAndUsername, and a state-200 reply in requestFinish stores the profile and the autologin
 * flag in preferences before opening ActivitySplash.
 */
package inputUsername;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import app.MainApplication;

import com.app.askschoolfellow.R;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;

import services.AsfService;

import splash.ActivitySplash;

import utils.L;
import utils.SharedPreferencesUtil;
import utils.T;

/**
 * 注册时输入用户名、性别和头像
 */
public class ActivityInputUsername extends ActivityInputUsernameSaveData
        implements View.OnClickListener {
    private final String TAG = "ActivityInputUsername";
    private Button btn_ok, btn_photo;
    private EditText txt_username;
    private ImageButton btn_delete_all_name;
    private RadioGroup rg_sex;
    private ImageView iv_photo;
    private ImageLoader imageLoader;
    private DisplayImageOptions options_head;

    /**
     * Request codes that onActivityResult uses to tell a camera shot, a gallery pick and a crop
     * result apart.
     */
    private static final int TAKE_BIG_PICTURE = 1; // 相机
    private static final int CHOOSE_BIG_PICTURE = 2; // 相册
    private static final int CROP_BIG_PICTURE = 3; // 裁剪
    /**
     * Small-head path taken from the upload reply's body.phosmall; requestFinish stores it in
     * preferences under headSmall.
     */
    private String headsmall;
    /**
     * Target file for the photo, chosen before the camera or picker is launched and checked for
     * existence afterwards. It is kept in the saved-instance state because the activity can be
     * recreated while the other app is in front.
     */
    private Uri imageUri;
    // flag
    private String str_sex = "-1";
    private Boolean b_saveSuccess = false;
    private Boolean b_uploadSuccess = false;
    private AsfService mXxService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input_username);
        initComp();
        // Restores the photo target so onActivityResult can still find the file after the activity
        // was recreated.
        if (savedInstanceState != null) {
            imageUri = savedInstanceState.getParcelable("imageUri");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("imageUri", imageUri);
    }

    private void initComp() {
        imageLoader = ImageLoader.getInstance();
        // Head images are shown unscaled and drawn with a 1000-pixel corner radius. The defaultman
        // drawable stands in while loading, for an empty URI and on failure.
        options_head = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.NONE)
                .showImageOnLoading(R.drawable.defaultman)
                .showImageForEmptyUri(R.drawable.defaultman)
                .showImageOnFail(R.drawable.defaultman).cacheInMemory(true)
                .cacheOnDisk(true).considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(1000)).build();
        btn_ok = (Button) findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(this);
        btn_photo = (Button) findViewById(R.id.btn_photo);
        btn_photo.setOnClickListener(this);
        btn_delete_all_name = (ImageButton) findViewById(R.id.btn_delete_all_name);
        btn_delete_all_name.setOnClickListener(this);
        iv_photo = (ImageView) findViewById(R.id.iv_photo);
        txt_username = (EditText) findViewById(R.id.txt_username);
        txt_username.addTextChangedListener(watcher_name);

        rg_sex = (RadioGroup) findViewById(R.id.rg_sex);
        rg_sex.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int radioButtonId = group.getCheckedRadioButtonId();
                // 根据ID获取RadioButton的实例
                RadioButton rb = (RadioButton) findViewById(radioButtonId);
                // The sex is chosen by comparing the button's visible text, so renaming those
                // labels in the layout would leave str_sex at "-1".
                if (rb.getText().equals("男"))
                    str_sex = "1";
                else if (rb.getText().equals("女"))
                    str_sex = "2";
            }
        });
    }

    // 弹出的对话框获取照片
    private void getPhoto() {
        String[] str_menu = {getString(R.string.choosePicture),
                getString(R.string.takePicture)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(null);
        builder.setTitle(null);
        // Item positions follow str_menu, so 0 opens the gallery and 1 opens the camera.
        builder.setItems(str_menu, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        selectpic();
                        break;
                    case 1:
                        shootnow();
                        break;
                }
            }
        });
        builder.show();
    }

    // 从相册选取
    private void selectpic() {
        // The timestamp gives each pick its own file name, for example <face
        // dir>/1700000000000.jpg.
        imageUri = Uri.parse("file://"
                + MainApplication.getInstance().getAppFaceDirectory() + "/"
                + System.currentTimeMillis() + ".jpg");
        // Asks the picker to write its result into imageUri ("output") instead of returning data.
        // When no file appears there, onActivityResult copies the picked content itself.
        Intent intent = new Intent("android.intent.action.GET_CONTENT", null);
        intent.setType("image/*");
        intent.putExtra("crop", "false");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 300);
        intent.putExtra("outputY", 300);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        intent.putExtra("output", imageUri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", false);
        startActivityForResult(intent, CHOOSE_BIG_PICTURE);
    }

    /**
     * Crops the image at uri in place, because "output" points back to the same URI, to a 1:1
     * aspect ratio at outputX by outputY. The result comes back under requestCode.
     */
    private void cropImageUri(Uri uri, int outputX, int outputY, int requestCode) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);
        intent.putExtra("scale", true);
        intent.putExtra("output", uri);
        intent.putExtra("return-data", true);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", false);
        startActivityForResult(intent, requestCode);
    }

    // 从相机拍摄
    private void shootnow() {
        imageUri = Uri.parse("file://"
                + MainApplication.getInstance().getAppFaceDirectory() + "/"
                + System.currentTimeMillis() + ".jpg");
        // The camera writes the full-size shot straight into imageUri through EXTRA_OUTPUT, and
        // onActivityResult then crops that same file.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(intent, TAKE_BIG_PICTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String result = "没有图片";
        if (data != null) {
            result = data.toString();
        }
        L.i(requestCode + ":" + resultCode + result);
        // Success is judged by whether the target file exists, not by resultCode. A cancelled
        // camera or picker leaves no file, and nothing further happens.
        File uploadFileImage = new File(imageUri.getPath());
        // Used when the gallery ignored "output". The picked content URI and the target path go to
        // ActivityChatPicture.copyPickedImage, and the exists check below decides whether the pick
        // counts.
        if (requestCode == CHOOSE_BIG_PICTURE && !uploadFileImage.exists()
                && data != null && data.getData() != null) {
            chat.ActivityChatPicture.copyPickedImage(this, data.getData(), imageUri.getPath());
        }
        if (uploadFileImage.exists()) {
            switch (requestCode) {
                case TAKE_BIG_PICTURE:
                    cropImageUri(imageUri, 300, 300, CROP_BIG_PICTURE);
                    break;
                case CHOOSE_BIG_PICTURE:
                    if (imageUri != null) {
                        imageLoader.displayImage("file:///" + imageUri.getPath(), iv_photo,
                                options_head);
                    }
                    break;
                // The crop wrote to imageUri, so the displayed head is always loaded from that
                // file. The bitmap decoded from the result URI or the "data" extra is not used for
                // display.
                case CROP_BIG_PICTURE:

                    Bitmap photo = null;
                    Uri photoUri = data != null ? data.getData() : null;
                    if (photoUri != null) {
                        photo = BitmapFactory.decodeFile(photoUri.getPath());
                    }
                    if (photo == null) {
                        Bundle extra = data != null ? data.getExtras() : null;
                        if (extra != null) {
                            photo = (Bitmap) extra.get("data");
                            if (photo != null) {
                                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                photo.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                            }
                        }
                    }
                    imageLoader.displayImage("file:///" + imageUri.getPath(), iv_photo, options_head);
                    break;
            }
        }
    }

    /**
     * Checks run in order and stop at the first failure, each with its own message. For example, "
     * " trims to length 0 and asks for a username, and 21 trimmed characters reports the name as
     * too long. It returns true only when the name is 1 to 20 characters, a sex is chosen and the
     * photo file exists.
     */
    private boolean checkData() {
        boolean b_check = false;
        if (txt_username.getText().toString().trim().length() == 0) {
            T.showShort(this, R.string.desc_please_input_username);
        } else if (txt_username.getText().toString().trim().length() > 20) {
            T.showShort(this, R.string.desc_username_too_long);
        } else if (TextUtils.equals(str_sex, "-1")) {
            T.showShort(this, R.string.desc_please_choose_sex);
        } else {
            if (imageUri != null) {
                File uploadFileImage = new File(imageUri.getPath());
                if (uploadFileImage.exists()) {
                    b_check = true;
                } else {
                    T.showShort(this, R.string.desc_please_choose_photo);
                }
            } else {
                T.showShort(this, R.string.desc_please_choose_photo);
            }
        }

        return b_check;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_ok:
                if (checkData()) {
                    // The name and sex are sent once the image upload has succeeded.
                    UpImg(imageUri, "1");
                }
                break;
            case R.id.btn_photo:
                getPhoto();
                break;
            case R.id.btn_delete_all_name:
                txt_username.setText(R.string.nullstring);
                btn_delete_all_name.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * The path is passed to the inherited UploadImage with the type string the caller gives, and
     * the reply comes back through UploadImageSuccess.
     */
    private void UpImg(Uri uri, String type) {
        if (uri != null) {
            UploadImage(uri.getPath(), type);
        } else {
            T.showLong(this, R.string.desc_please_choose_photo);
        }
    }

    @Override
    protected void requestFinish(JsonObject jsonObjectReturn) {
        // Handles the reply to saveSexAndUsername. Only state 200 is acted on: it writes username,
        // usex and headSmall to the "personal" preferences and autologin=true to "config", then
        // starts ActivitySplash. Other states are ignored without telling the user.
        switch (jsonObjectReturn.get("state").getAsInt()) {
            case 200:
                b_saveSuccess = true;
                String str_username = txt_username.getText().toString().trim();
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("username", str_username);
                map.put("usex", str_sex);
                // headsmall was set by UploadImageSuccess, which sends this request.
                map.put("headSmall", headsmall);
                SharedPreferencesUtil.setPrefString(this, map, "personal");
                HashMap<String, String> auto = new HashMap<String, String>();
                auto.put("autologin", "true");
                SharedPreferencesUtil.setPrefString(this, auto, "config");

                Intent intent = new Intent();
                intent.setClass(this, ActivitySplash.class);
                startActivity(intent);
                break;

        }
    }

    @Override
    protected void requestError(int message) {

    }

    @Override
    protected void UploadImageSuccess(JsonObject jsonReturn) {
        // Expects the upload reply to contain body.phosmall. The path is stored before
        // saveSexAndUsername runs, so it is set by the time requestFinish saves it.
        headsmall = jsonReturn.getAsJsonObject("body").get("phosmall")
                .getAsString();
        b_uploadSuccess = true;
        saveSexAndUsername(txt_username.getText().toString().trim(), str_sex);
    }

    @Override
    protected void onDestroy() {
        // Releases the decoded head bitmaps that ImageLoader holds in memory once this screen is
        // destroyed.
        imageLoader.clearMemoryCache();
        super.onDestroy();
    }

    /**
     * Shows the clear-name button only while the name field has text. cs is filled by
     * onTextChanged, which runs before afterTextChanged reads it.
     */
    private TextWatcher watcher_name = new TextWatcher() {
        private CharSequence cs;

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            this.cs = s;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (cs.length() > 0) {
                btn_delete_all_name.setVisibility(View.VISIBLE);
            } else {
                btn_delete_all_name.setVisibility(View.GONE);
            }
        }
    };
}
