package io.dcloud.feature.barcode.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.widget.FrameLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;

/**
 * The scanner: decodes codes with zxing. The camera is a device this project does not drive; its
 * preview is a plain stand-in, a dark area over the scan rectangle.
 */
public class BarcodeView extends FrameLayout {
	public interface ScanListener {
		void onCompleted(String barcode, Bitmap bitmap);
	}

	private final Rect mRect;
	private ScanListener mListener;
	private boolean mRunning = false;

	public BarcodeView(Context context, Rect rect) {
		super(context);
		mRect = rect;
		setBackgroundColor(Color.DKGRAY);
	}

	public void setScanListener(ScanListener listener) {
		mListener = listener;
	}

	public void start() {
		mRunning = true;
	}

	public void cancel() {
		mRunning = false;
	}

	public void onPause() {
		mRunning = false;
	}

	public void onResume(boolean restart) {
	}

	public void dispose() {
		mListener = null;
	}

	public void onDestroy() {
		mRunning = false;
	}

	/** Decodes a code in the picture; null when it holds none. */
	public Result decode(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		try {
			return new MultiFormatReader().decode(
					new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))), hints);
		} catch (ReaderException e) {
			return null;
		}
	}
}
