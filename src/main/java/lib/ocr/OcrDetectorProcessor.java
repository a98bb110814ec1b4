package lib.ocr;

import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.text.TextBlock;

import snj.mobilerecharge.App;

/**
 * Receives the text recognizer's blocks for each camera frame and reports, from the blocks inside
 * the scan window, each text that {@link App#getDetectedRechargeCardNumber(String)} accepts as a
 * card number. Runs on the camera source's processing thread.
 */
public class OcrDetectorProcessor implements Detector.Processor<TextBlock> {

    public interface onDetectListener {
        void onDetect(String text);
    }

    private final BoundaryGraphic mBoundaryGraphic;
    private onDetectListener mListener;

    public OcrDetectorProcessor(BoundaryGraphic boundaryGraphic) {
        mBoundaryGraphic = boundaryGraphic;
    }

    public void setTextOnDetectListener(onDetectListener listener) {
        mListener = listener;
    }

    @Override
    public void receiveDetections(Detector.Detections<TextBlock> detections) {
        SparseArray<TextBlock> items = detections.getDetectedItems();
        for (int i = 0; i < items.size(); i++) {
            TextBlock item = items.valueAt(i);
            if (item == null || item.getValue() == null || !mBoundaryGraphic.contains(item.getBoundingBox())) {
                continue;
            }
            String cardNumber = App.getDetectedRechargeCardNumber(item.getValue());
            if (cardNumber != null && mListener != null) {
                mListener.onDetect(cardNumber);
            }
        }
    }

    @Override
    public void release() {
    }
}
