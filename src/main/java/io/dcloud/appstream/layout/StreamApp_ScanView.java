/*
 * Manages a full-screen barcode panel laid over the main activity's layout: it slides in from the
 * right, runs a BarcodeView scanner, and routes each decoded text to checkMsg. Text matching the
 * URL pattern either starts a stream app, when an appid can be extracted and the text contains the
 * stream-app host marker, or opens in a viewer activity; other text shows in a dialog whose button
 * restarts scanning. Images picked from the gallery are decoded by the same BarcodeView and go
 * through checkMsg too. The owning activity must forward onPause, onResume, onDestroy,
 * onActivityResult and onKeyDown here.
 */
package io.dcloud.appstream.layout;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.Result;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import io.dcloud.RInformation;
import io.dcloud.appstream.StreamAppMainActivity;
import io.dcloud.appstream.StreamAppManager;
import io.dcloud.appstream.StreamAppUtil;
import io.dcloud.feature.barcode.view.BarcodeView;
import io.dcloud.feature.barcode.view.DetectorViewConfig;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 扫描显示的View
 */
public class StreamApp_ScanView
{
	StreamAppMainActivity mContext;
	LinearLayout mScanLayout;
	/**
	 * Request code sent with the gallery intent; onActivityResult acts only on results carrying
	 * it.
	 */
	public static int REQUEST_CODE_GALLERY = 10101;
	RelativeLayout mRcLayout;
	public StreamApp_ScanView(StreamAppMainActivity pActivity){
		mContext = pActivity;
		LayoutInflater layinf = (LayoutInflater) pActivity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mScanLayout = (LinearLayout) layinf.inflate(RInformation.STREAMAPP_LIST_RC_LAYOUT, null);
		// The empty listener makes the panel clickable, so it consumes taps instead of passing
		// them to views beneath it.
		mScanLayout.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v)
			{
			}});
		
		ImageView back = (ImageView) mScanLayout.findViewById(RInformation.STREAMAPP_SCAN_BACK);
		back.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v) // 返回
			{
				hideScanView();
			}
		});
		
		TextView xiangce = (TextView) mScanLayout.findViewById(RInformation.STREAMAPP_SCAN_XIANGCE);
		xiangce.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v) // 从相册选择图片
			{
				Intent innerIntent = new Intent(Intent.ACTION_GET_CONTENT); // "android.intent.action.GET_CONTENT"
				innerIntent.setType("image/*");
				// The result goes to the activity, which must hand it to onActivityResult here.
				mContext.startActivityForResult(innerIntent, REQUEST_CODE_GALLERY);
			}
		});
		
		mRcLayout = (RelativeLayout) mScanLayout.findViewById(RInformation.STREAMAPP_LIST_RC_LAYOUT_RC);// 用于给二维码容器用
		// Height of the top bar, 45 dp converted to device pixels.
		int tabHight = StreamAppUtil.getDeivceSuitablePixel(mContext,45);// 45dip
		// The shared detector config's rect is changed in place: full screen width, from the bar
		// height down to screen height minus the bar height; if the bar is 135 px on a 1080x1920
		// screen, the rect is (0,135)-(1080,1785).
		Rect dvc = DetectorViewConfig.getInstance().gatherRect;
		dvc.left = 0;
		dvc.top = tabHight;
		dvc.right = dvc.left + mContext.getResources().getDisplayMetrics().widthPixels;
		dvc.bottom = mContext.getResources().getDisplayMetrics().heightPixels - tabHight;
		mBarcode = new BarcodeView(mContext, dvc);
		
		mBarcode.setScanListener(new BarcodeView.ScanListener(){

			@Override
			public void onCompleted(String barcode,Bitmap bitmap) {
				checkMsg(barcode);
			}});
		// The scanner is attached, then detached on a later UI-loop pass via post, and hidden;
		// showScanView attaches it again when the panel opens.
		mRcLayout.addView(mBarcode);
		mBarcode.post(new Runnable() {
			
			@Override
			public void run() {
				mRcLayout.removeView(mBarcode);
			}
		});
		mBarcode.setVisibility(View.GONE);
		// The panel joins the activity's layout but starts GONE.
		pActivity.layout.addView(mScanLayout);
		
		mScanLayout.setVisibility(View.GONE);
	}
	public void onDestroy(){
		// Stops scanning, detaches, releases resources, then drops the reference so onPause and
		// onResume skip the scanner.
		mBarcode.cancel();
		mRcLayout.removeView(mBarcode);
		mBarcode.dispose();
		mBarcode.onDestroy();
		mBarcode = null;
	}
	public void onPause(){
		// Scanner lifecycle calls are forwarded only while the panel is visible.
		if (mBarcode != null && mScanLayout.getVisibility() == View.VISIBLE) {
			mBarcode.onPause();
		}
	}
	public void onResume(){
		if (mBarcode != null && mScanLayout.getVisibility() == View.VISIBLE) {
			mBarcode.onResume(true);
		}
	}
	BarcodeView mBarcode = null;
	/**
	 * 显示扫描的界面
	 */
	public void showScanView(){
		mScanLayout.clearAnimation();
		
		AnimatorSet _as = new AnimatorSet();
		ObjectAnimator objAnimator = new ObjectAnimator();
		objAnimator.setPropertyName("x");
		// Slides the panel's x from the layout's current width to 0 over 200 ms.
		objAnimator.setFloatValues(mContext.layout.getWidth(), 0);
		_as.playTogether(objAnimator);
		_as.setTarget(mScanLayout);
		_as.setDuration(200);
		_as.addListener(new Animator.AnimatorListener()
		{

			@Override
			public void onAnimationStart(Animator arg0)
			{
				// Visibility switches on at animation start so the slide itself is seen.
				mScanLayout.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animator arg0)
			{	
			}

			@Override
			public void onAnimationEnd(Animator arg0)
			{
				// 300 ms after the slide ends, the scanner is reattached, shown, resumed and
				// started.
				mScanLayout.postDelayed(new Runnable()
				{

					@Override
					public void run()
					{
						mRcLayout.addView(mBarcode);
						mBarcode.setVisibility(View.VISIBLE);
						mBarcode.onResume(true);
						mBarcode.start();
					}
				}, 300);

			}

			@Override
			public void onAnimationCancel(Animator arg0)
			{
			}
		});
		_as.start();
	}
	/**
	 * 隐藏扫描的界面
	 */
	public void hideScanView(){
		mScanLayout.clearAnimation();
		
		AnimatorSet _as = new AnimatorSet();
		ObjectAnimator objAnimator = new ObjectAnimator();
		objAnimator.setPropertyName("x");
		// Reverse slide: x from 0 to the layout width.
		objAnimator.setFloatValues(0, mContext.layout.getWidth());
		_as.playTogether(objAnimator);
		_as.setTarget(mScanLayout);
		_as.setDuration(200);
		_as.addListener(new Animator.AnimatorListener()
		{

			@Override
			public void onAnimationStart(Animator arg0)
			{
				
			}

			@Override
			public void onAnimationRepeat(Animator arg0)
			{
			}

			@Override
			public void onAnimationEnd(Animator arg0)
			{
				// 50 ms after the slide ends the panel hides and the scanner is detached,
				// cancelled, paused and hidden; showScanView undoes each step.
				mScanLayout.postDelayed(new Runnable()
				{

					@Override
					public void run()
					{
						mScanLayout.setVisibility(View.GONE);
						mRcLayout.removeView(mBarcode);
						mBarcode.cancel();
						mBarcode.onPause();
						
						mBarcode.setVisibility(View.GONE);
					}
				}, 50);

			}

			@Override
			public void onAnimationCancel(Animator arg0)
			{
			}
		});
		_as.start();
	}
	private void checkMsg(String pMsg){
		// Matches http, ftp or https, then a host ending in a 2 to 6 letter suffix or a four-part
		// dotted number, optional port groups and an optional path; find searches anywhere, so
		// text may precede the URL.
		String regex = "((http|ftp|https)://)(([a-zA-Z0-9\\._-]+\\.[a-zA-Z]{2,6})|([0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}))(:[0-9]{1,4})*(/[a-zA-Z0-9\\&%_\\./-~-]*)?";
		// 可以识别的协议 http ftp https 域名长度限定为2-6 存在协议的ip地址 存在端口号 默认路径

		// 忽略大小写
		Pattern p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);

		Matcher matcher = p.matcher(pMsg);
		String appid;
		if (matcher.find()) {
			// 如果是网址 可能包含Appid 如果是流应用地址的可能会启动流应用
			appid = StreamAppUtil.getAppidFromString(pMsg);
			if(appid != null && pMsg.contains("streamapp.example")){
				StreamAppManager.getInstance().startApplicationUnStoreup(appid);
				this.hideScanView();
			} else {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				// Text before the match is dropped; text after it is kept in the parsed Uri.
				Uri content_url = Uri.parse(pMsg.substring(matcher.start()));
				intent.setData(content_url);
				try {
					mContext.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(mContext, "无法打开此链接", Toast.LENGTH_SHORT).show();
				}
				this.hideScanView();
			}
		} else {
			// Non-URL text: the dialog closes only through its button, which resumes and restarts
			// the scanner.
			AlertDialog ad = new AlertDialog.Builder(mContext).create();
			ad.setTitle("扫描信息");
			ad.setCanceledOnTouchOutside(false);
			
			ad.setMessage(pMsg);
			ad.setCancelable(false);
			ad.setButton("确定", new DialogInterface.OnClickListener()
			{

				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					mBarcode.onResume(true);
					mBarcode.start();
				}
			});
			ad.show();
		
		}
	}
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		if(requestCode == REQUEST_CODE_GALLERY){
			//获取选中图片的URI
			Uri fileUri = data.getData();
			
			ContentResolver resolver = mContext.getContentResolver();
			try {
			    // Any failure loading or decoding the image lands in the catch and shows a toast.
			    Bitmap bm = MediaStore.Images.Media.getBitmap(resolver, fileUri);
			    Result result = mBarcode.decode(bm);
				// A null result means no barcode was found in the picture.
				if(result == null){
					Toast.makeText(mContext, "无法识别此图片", Toast.LENGTH_SHORT).show();
				}else{
					String msg = result.getText();
					checkMsg(msg);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(mContext, "图片获取失败", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean retCode;
		// Back closes the visible panel and reports the key handled; other keys go to the panel's
		// own onKeyDown.
		if(keyCode == KeyEvent.KEYCODE_BACK && mScanLayout.getVisibility() == View.VISIBLE){
			hideScanView();
			retCode = true;
		}else{
			retCode = mScanLayout.onKeyDown(keyCode, event);
		}
		return retCode;
	}
}
