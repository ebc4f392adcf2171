/*
 * Shows engine RPM in thousands on a dashboard card, with two copies of the same image sliding
 * horizontally behind the value. onCreateView injects dependencies, binds the views, loads the
 * image into both and picks a text size. onAnimationProgress then shifts the pair by a shared
 * progress value, and onCanData formats each reading. loadData shows the second image only while
 * connected and resets both offsets.
 */
package telvetor.mobicar2.fragments;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

import javax.inject.Inject;

import telvetor.mobicar2.R;
import telvetor.mobicar2.app.App;
import telvetor.mobicar2.utils.AppUtils;
import telvetor.mobicar2.imagecache.ImageCache;
import telvetor.mobicar2.library.ble.BleConnection2;
import telvetor.mobicar2.library.models.ble.CANData;

public class EngineRpmFragment extends CardBaseFragment {

    @Inject ImageCache imageLoader;

    TextView valueView;
    ImageView animatedView1;
    ImageView animatedView2;
    /**
     * Pixel offset from the previous frame; starting at 0 means nothing moves until the computed
     * offset differs, for example while the image has no width yet.
     */
    private int lastOffset;

    public static EngineRpmFragment newInstance() {
        return new EngineRpmFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_card_engine_rpm, container, false);
        // Must run before the loadImage calls below, which use the injected imageLoader.
        App.getAppComponent().inject(this);
        valueView = (TextView) v.findViewById(R.id.tv_value);
        animatedView1 = (ImageView) v.findViewById(R.id.iv_animated1);
        animatedView2 = (ImageView) v.findViewById(R.id.iv_animated2);
        imageLoader.loadImage(R.drawable.car_animation_rpm, animatedView1);
        imageLoader.loadImage(R.drawable.car_animation_rpm, animatedView2);

        // A screen aspect ratio below 1.65 uses the smaller text size; the dimension is in pixels,
        // hence COMPLEX_UNIT_PX.
        if (AppUtils.getScreenAspectRatio(getActivity()) < 1.65f) {
            valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.dashboard_card_value_small_text_size));
        }


        return v;
    }

    @Override public void onAnimationProgress(float progress) {
        int screenWidth = animatedView1.getWidth();
        int currentOffset = (int) (screenWidth * progress);
        if (currentOffset == lastOffset)
            return;


        // A growing offset exchanges the two references before they are positioned.
        if (currentOffset > lastOffset) {
            ImageView tmp = animatedView1;
            animatedView1 = animatedView2;
            animatedView2 = tmp;
        }

        lastOffset = currentOffset;

        // The second image is kept one width left of the first: with width 300 and offset 150, it
        // sits at -150 and the first at 150.
        animatedView2.setTranslationX(currentOffset - screenWidth);
        animatedView1.setTranslationX(currentOffset);
    }



    @Override public void onCanData(CANData canData) {
        int rpm = canData.getTahometer().getRPM();
        // 0xFFFF: no RPM reported
        if (rpm == 0xFFFF) {
            valueView.setText(R.string.can_data_not_available_template);
        } else {
            // RPM is shown in thousands with one decimal, for example 2400 becomes "2.4" in the
            // locale's format.
            valueView.setText(String.format(Locale.getDefault(), "%.1f", rpm / 1000f));
        }
    }

    @Override protected void loadData(BleConnection2.ConnectionState connectionState) {
        if (connectionState == BleConnection2.ConnectionState.CONNECTED) {
            animatedView2.setVisibility(View.VISIBLE);
        } else {
            animatedView2.setVisibility(View.GONE);
        }
        super.loadData(connectionState);
        // Offsets are cleared after the base class handles the new state.
        animatedView2.setTranslationX(0.f);
        animatedView1.setTranslationX(0.f);
    }

    @Override protected void onAspectRatio(float aspectRatio) {
        // Each call below 0.6 halves the current size again.
        if (aspectRatio < 0.6d) {
            valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, valueView.getTextSize() / 2);
        }
    }
}
