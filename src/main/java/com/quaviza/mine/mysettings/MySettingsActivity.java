/*
 * Personal-center screen that shows the current user's avatar, nickname and masked phone number,
 * and sends taps to the nickname, phone and password screens or to a logout confirmation. Changing
 * the avatar runs as a chain: the source dialog calls doHandlerPhoto, which prepares a fixed file
 * and stores its Uri in photoUri; it then starts either a camera capture (request 1) or a gallery
 * pick with crop (request 2). After a capture, onActivityResult starts a crop under request 2, so
 * both paths end in the same branch, which decodes photoUri and uploads it as Base64. photoUri is
 * the state these calls share, so it must be set before any of the intents start.
 */
package com.quaviza.mine.mysettings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quaviza.model.User;
import com.quaviza.sportsmanagementclient.BaseActivity;
import com.quaviza.sportsmanagementclient.PageActionsActivity;
import com.quaviza.sportsmanagementclient.R;
import com.quaviza.utils.Constants;
import com.quaviza.utils.DialogUtils;
import com.quaviza.utils.Logger;
import com.quaviza.utils.LoginUtils;
import com.quaviza.utils.NetworkUtils;
import com.quaviza.utils.RequestHelper;
import com.quaviza.utils.SharedUtils;
import com.quaviza.view.RoundImageView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MySettingsActivity extends BaseActivity implements View.OnClickListener{
	
	private static final String TAG = "MySettingsActivity";
	
	/**
	 * Request codes sent to startActivityForResult and matched in onActivityResult; code 2 also
	 * tags the crop started after a capture, so it means "a cropped image is ready in photoUri".
	 */
	public static final int SELECT_PIC_BY_TAKE_PHOTO = 1;//拍照
	public static final int SELECT_PIC_BY_PICK_PHOTO = 2;//从相册选择图片
	
	private RoundImageView userPhoto;
	private TextView nickNameView;
	private TextView phoneNumberView;
	
	/**
	 * File Uri of the image to upload; doHandlerPhoto sets it, the crop extras and
	 * onActivityResult read it, and it is null until a photo source is first chosen.
	 */
	private Uri photoUri;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_settings);
		setActionBarTitle(getString(R.string.personal_center));
		initView();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, not only on create, so a nickname or avatar changed elsewhere
		// shows when the user returns here.
		setUserInfo();
	}
	
	private void initView() {
		findViewById(R.id.cell_title).setOnClickListener(this);
		findViewById(R.id.cell_btn01).setOnClickListener(this);
		findViewById(R.id.cell_btn02).setOnClickListener(this);
		findViewById(R.id.cell_btn03).setOnClickListener(this);
		findViewById(R.id.btn_logout).setOnClickListener(this);
		nickNameView = (TextView) findViewById(R.id.nick_name);
		phoneNumberView = (TextView)findViewById(R.id.phone_number);
		userPhoto = (RoundImageView)findViewById(R.id.user_photo);
	}
	
	/**
	 * Each value is applied only when non-empty, so the layout's default text or image stays in
	 * place for missing data.
	 */
	private void setUserInfo() {
		String url = User.getInstance(getApplicationContext()).getHeadImg();
		if (!url.isEmpty()) {
			ImageLoader.getInstance().displayImage(url, userPhoto);
		}
		String nickname = User.getInstance(getApplicationContext()).getName();
		if (!nickname.isEmpty()) {
			nickNameView.setText(nickname);
		}
		String phoneNumber = User.getInstance(getApplicationContext()).getPhoneNumber();
		if (!phoneNumber.isEmpty()) {
			// Keeps the first three characters and everything from index 7 on, with four stars in
			// between; for example "12345678901" becomes "123" + "****" + "8901".
			phoneNumberView.setText(new StringBuilder(phoneNumber.substring(0, 3)).append("****")
					.append(phoneNumber.substring(7, phoneNumber.length())).toString());
		}
	}
	
	/**
	 * 显示选择照片的view 拍照、从相册中选择
	 */
	private void showSelectPictureView() {
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    final String[] photoSources = { "拍照", "从相册选择" };
	    builder.setItems(photoSources, new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        	// which is the tapped item's index in photoSources: 0 is the first entry (camera),
	        	// 1 is the second (gallery).
	        	if(which == 0){
	        		doHandlerPhoto(SELECT_PIC_BY_TAKE_PHOTO);
	        	}else if(which == 1){
	        		doHandlerPhoto(SELECT_PIC_BY_PICK_PHOTO);
	        	}
	        }
	    });
	    builder.create();
	    builder.show();
	}
	
	/**
	* 准备保存图片的文件，并启动拍照或相册选择
	*/
	private void doHandlerPhoto(int photoRequestCode){
		// Any exception here, such as failing to create the file, is only logged, and no intent is
		// started.
		try {
			//保存的照片文件名
			File fileDir = new File(Environment.getExternalStorageDirectory(), "/upload");
			if(!fileDir.exists()){
				fileDir.mkdirs();
			}
			// The same fixed file is used every time, so each new photo overwrites the last one;
			// an existing file is reused as it is.
			File file = new File(fileDir, "upload.jpeg");
			if(!file.exists()){
				file.createNewFile();
			}
			// Must be set before either intent is built, because setIntentParams and EXTRA_OUTPUT
			// read photoUri.
			photoUri = Uri.fromFile(file);
			
			if(photoRequestCode == SELECT_PIC_BY_PICK_PHOTO){
				Intent intent = getCropImageIntent();
				startActivityForResult(intent,SELECT_PIC_BY_PICK_PHOTO);
			}else{
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			    // The camera writes the full image into photoUri, so the crop step reads the image
			    // from that file rather than from the result Intent.
			    intent.putExtra(MediaStore.EXTRA_OUTPUT,photoUri);
			    startActivityForResult(intent,SELECT_PIC_BY_TAKE_PHOTO);
			}
		} catch (Exception e) {
			Log.i("HandlerPicError", "处理图片出现错误");
		}
	}
	
	/**
	 * 从相册选择并裁剪图片
	 * @return
	 */
	public Intent getCropImageIntent() {
	        Intent intent = new Intent(Intent.ACTION_PICK, null);
	        intent.setType("image/*");
	        setIntentParams(intent);
	    return intent;
	}
	
	/**拍照后裁剪*/
	private void cropImageUriByTakePhoto(){
	    // Crops the captured file in place, because the output Uri is the same photoUri, and
	    // reports under request 2 so the result joins the gallery path in onActivityResult.
	    Intent intent = new Intent("com.android.camera.action.CROP");
	    intent.setDataAndType(photoUri, "image/*");
	    setIntentParams(intent);
	    startActivityForResult(intent, SELECT_PIC_BY_PICK_PHOTO);
	}
	
	/**
	 * Asks for a 1:1 crop scaled to 500x500 JPEG. return-data false plus EXTRA_OUTPUT make the
	 * cropper write to photoUri instead of returning a bitmap in the Intent.
	 */
	private void setIntentParams(Intent intent){
		intent.putExtra("crop", "true");
	    intent.putExtra("aspectX", 1);
	    intent.putExtra("aspectY", 1);
	    intent.putExtra("outputX", 500);
	    intent.putExtra("outputY", 500);
	    intent.putExtra("noFaceDetection", false);
	    intent.putExtra("scale", true);
	    intent.putExtra("return-data", false);
	    intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
	    intent.putExtra("outputFormat",Bitmap.CompressFormat.JPEG.toString());
	}	
	
	/**根据Uri解析图片*/
	private Bitmap decodeUriAsBitmap(Uri uri){
	    // Returns null when the stream cannot be opened or read, and BitmapFactory also returns
	    // null for data it cannot decode.
	    Bitmap bitmap = null;
	    try {
	        InputStream in = getContentResolver().openInputStream(uri);
	        bitmap = BitmapFactory.decodeStream(in);
	        in.close();
	    } catch (IOException e) {
	        e.printStackTrace();
	        return null;
	    }
	    return bitmap;
	}
	
	/**
	 * Posts the bitmap as the new avatar while a progress dialog is shown. On success the returned
	 * Url is stored in User and loaded into the view; on token expiry the method re-logs in and
	 * calls itself again with the same bitmap.
	 */
	private void uploadPhoto(final Bitmap bm){
		final ProgressDialog dialog = DialogUtils.buildProgressDialog(this, null, "正在设置...");
		dialog.show();
		
		// 构建请求参数
		JSONObject header = RequestHelper.getInstance(context).buildRequestHeader();
		JSONObject body = new JSONObject();
		try {
			String imgBase64 = SharedUtils.bitmapToBase64(bm);
			// The Base64 text is URL-encoded before signing, so the signature covers the encoded
			// value that is sent.
			body.put("ImgBase64", URLEncoder.encode(imgBase64, "UTF-8"));
			// Sign is added last because it is computed from the header and body as they stand at
			// this point.
			header.put("Sign", RequestHelper.getInstance(context).getSign(header, body));
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		final Map<String, String> params = RequestHelper.getInstance(context).getFormatParams(header, body);
		NetworkUtils.getInstance(context).getStringForPost(NetworkUtils.UPLOAD_PHOTO, params,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Logger.d(TAG, "getCollect:" + response);
						try {
							JSONObject responseObject = new JSONObject(response);
							String retCode = responseObject.getString("RetCode");
							if (Constants.RESPONSE_OK.equals(retCode)) {
								showMsg("头像设置成功");
								// Storing the URL in User lets setUserInfo show the new avatar on
								// later resumes.
								User.getInstance(getApplicationContext()).setHeadImg(responseObject.getString("Url"));
								Picasso.with(MySettingsActivity.this)
									.load(responseObject.getString("Url"))
									.into(userPhoto);
							} else if(Constants.RESPONSE_TOKEN_OVER.equals(retCode)) {
								// Retries only when relogin reports success; each retry opens its
								// own progress dialog.
								if (LoginUtils.relogin(context)) {
									uploadPhoto(bm);
								}
							} else {
								showMsg(responseObject.getString("RetMsg"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						} finally {
							// Runs for every parsed or unparsable response, so the dialog closes
							// whichever branch is taken.
							dialog.dismiss();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						showNetError(error);
						dialog.dismiss();
					}
				});
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.cell_title:
			// Checks connectivity before the picker, because the chosen image ends in an upload.
			if(NetworkUtils.getInstance(this).isConnected()){
				showSelectPictureView();
			} else {
				showMsg("请先链接网络");
			}
			break;
		case R.id.cell_btn01:
			Intent nickNameIntent = new Intent();
			nickNameIntent.setClass(this, NicknameModifyActivity.class);
			startActivity(nickNameIntent);
			break;
		case R.id.cell_btn02:
			Intent i = new Intent();
			// The pageId extra tells PageActionsActivity which page to show.
			i.putExtra("pageId", PageActionsActivity.MODIFYPHONE);
			i.setClass(this, PageActionsActivity.class);
			startActivity(i);
			break;
		case R.id.cell_btn03:
			Intent pwdIntent = new Intent();
			pwdIntent.setClass(this, PwdChangeActivity.class);
			startActivity(pwdIntent);
			break;
		case R.id.btn_logout:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);  
	        builder.setMessage(R.string.exit_confirm);  
	        builder.setTitle(R.string.prompt);  
	        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	            @Override  
	            public void onClick(DialogInterface dialog, int which) {
	            	// Logout clears the User data and the stored password, then closes this
	            	// screen.
	            	User.getInstance(getApplicationContext()).clearUser();
	            	SharedUtils.removeData(getApplicationContext(), SharedUtils.PasswordKey);
	            	finish();
	            }  
	        });  
	  
	        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	        	@Override  
	        	public void onClick(DialogInterface dialog, int which) {
	        		dialog.dismiss();  
	        	}  
	        });   
	        builder.create().show();
			break;
		}
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case SELECT_PIC_BY_TAKE_PHOTO:
			// Only a successful capture goes on to cropping; a cancelled capture does nothing
			// further.
			if(resultCode == RESULT_OK){
				try {
					cropImageUriByTakePhoto();
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
			}
			break;
		
		case SELECT_PIC_BY_PICK_PHOTO:
			try {
	            // This branch handles both a gallery crop and a post-capture crop, since both were
	            // started under request 2.
	            if (resultCode ==RESULT_OK){
	            	if (photoUri != null) {
						// 将资源转换为Bitmap对象
						Bitmap bitmap = decodeUriAsBitmap(photoUri);
						uploadPhoto(bitmap);
					}
	            }
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
			break;
		}
	}
}
