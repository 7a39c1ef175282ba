/*
 * Stand-in for the QRCodeReaderView library, which no registry serves: a SurfaceView that shows
 * the chosen camera's preview and decodes each preview frame with ZXing, calling the listener
 * with the text and the code's points while decoding is enabled. Only the members that the app
 * calls are here.
 */
package com.dlazaro66.qrcodereaderview;

import android.content.Context;
import android.graphics.PointF;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

public class QRCodeReaderView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {

    public interface OnQRCodeReadListener {
        void onQRCodeRead(String text, PointF[] points);
    }

    private final QRCodeReader reader = new QRCodeReader();
    private OnQRCodeReadListener listener;
    private boolean decodingEnabled;
    private long autofocusInterval;
    private int cameraId;
    private Camera camera;

    private final Runnable autofocus = new Runnable() {
        @Override
        public void run() {
            if (camera != null) {
                camera.autoFocus(null);
                postDelayed(this, autofocusInterval);
            }
        }
    };

    public QRCodeReaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setOnQRCodeReadListener(OnQRCodeReadListener listener) {
        this.listener = listener;
    }

    public void setQRDecodingEnabled(boolean enabled) {
        decodingEnabled = enabled;
    }

    public void setAutofocusInterval(long intervalMs) {
        autofocusInterval = intervalMs;
    }

    public void setBackCamera() {
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i;
                return;
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera = Camera.open(cameraId);
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
            if (autofocusInterval > 0) {
                postDelayed(autofocus, autofocusInterval);
            }
        } catch (Exception e) {
            e.printStackTrace();
            surfaceDestroyed(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        removeCallbacks(autofocus);
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /** Decodes one NV21 preview frame, whose luminance plane comes first. */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (!decodingEnabled || listener == null) {
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        try {
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            ResultPoint[] resultPoints = result.getResultPoints();
            PointF[] points = new PointF[resultPoints.length];
            for (int i = 0; i < resultPoints.length; i++) {
                points[i] = new PointF(resultPoints[i].getX(), resultPoints[i].getY());
            }
            listener.onQRCodeRead(result.getText(), points);
        } catch (ReaderException e) {
            // No code in this frame.
        } finally {
            reader.reset();
        }
    }
}
