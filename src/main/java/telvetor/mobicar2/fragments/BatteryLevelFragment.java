/*
 * Shows battery voltage on a dashboard card as a whole part plus a separately styled tenths digit,
 * with two images sliding horizontally behind it. onCreateView injects dependencies, binds the
 * views, starts the image loads and picks a text size. After that, onAnimationProgress moves the
 * images from a shared progress value, onCanData writes each reading and loadData shows or hides
 * the second image according to the connection state. lastOffset carries the previous image offset
 * from one animation call to the next.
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

public class BatteryLevelFragment extends CardBaseFragment {

    @Inject ImageCache imageLoader;

    TextView valueView;
    TextView valueDecimalView;
    ImageView animatedView1;
    ImageView animatedView2;
    /**
     * Pixel offset applied on the previous frame; it starts at 0, so a zero offset changes
     * nothing, including every frame while the image still has zero width.
     */
    private int lastOffset;

    public static BatteryLevelFragment newInstance() {
        return new BatteryLevelFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_card_battery_level, container, false);
        // Must run before the loadImage calls below, which use the injected imageLoader.
        App.getAppComponent().inject(this);
        valueView = (TextView) v.findViewById(R.id.tv_value);
        valueDecimalView = (TextView) v.findViewById(R.id.tv_value_decimal);
        animatedView1 = (ImageView) v.findViewById(R.id.iv_animated1);
        animatedView2 = (ImageView) v.findViewById(R.id.iv_animated2);
        imageLoader.loadImage(R.drawable.car_animation_acum_bg1, animatedView1);
        imageLoader.loadImage(R.drawable.car_animation_acum_bg2, animatedView2);

        // A screen aspect ratio below 1.65 switches to the smaller text size resources;
        // getDimension returns pixels, which is why COMPLEX_UNIT_PX is passed.
        if (AppUtils.getScreenAspectRatio(getActivity()) < 1.65f) {
            valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.dashboard_card_value_small_text_size));
            valueDecimalView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.dashboard_card_value_decimal_small_text_size));
        }

        return v;
    }

    @Override public void onAnimationProgress(float progress) {
        int screenWidth = animatedView1.getWidth();
        int currentOffset = (int) (screenWidth * progress);
        if (currentOffset == lastOffset)
            return;


        // When the offset grows, the two view references are exchanged before positioning.
        if (currentOffset > lastOffset) {
            ImageView tmp = animatedView1;
            animatedView1 = animatedView2;
            animatedView2 = tmp;
        }

        lastOffset = currentOffset;

        // The second image sits one full width left of the first, so together they span two
        // widths: width 400 at progress 0.25 gives offset 100, the second image at -300 and the
        // first at 100.
        animatedView2.setTranslationX(currentOffset - screenWidth);
        animatedView1.setTranslationX(currentOffset);
    }



    @Override public void onCanData(CANData canData) {
        int voltage = canData.getVoltage();
        // 0xFF: no voltage reported
        if (voltage == 0xFF) {
            valueView.setText(R.string.can_data_not_available_template);
            valueDecimalView.setText(R.string.can_data_not_available_template);
        } else {
            // Voltage arrives in tenths: 125 formats as "12.5", dropping the last character leaves
            // "12." with the locale's separator, and 125 % 10 supplies the 5 shown on its own.
            String value = String.format(Locale.getDefault(), "%.1f", voltage / 10f);
            valueView.setText(value.substring(0, value.length() - 1));
            valueDecimalView.setText(String.format(Locale.getDefault(), "%d", voltage % 10));
        }
    }

    @Override protected void loadData(BleConnection2.ConnectionState connectionState) {
        if (connectionState == BleConnection2.ConnectionState.CONNECTED) {
            animatedView2.setVisibility(View.VISIBLE);
        } else {
            animatedView2.setVisibility(View.GONE);
        }
        super.loadData(connectionState);
        // Both images return to their unshifted position after the base class has handled the
        // state.
        animatedView2.setTranslationX(0.f);
        animatedView1.setTranslationX(0.f);
    }

    @Override protected void onAspectRatio(float aspectRatio) {
        // Each call below 0.6 halves the current pixel size, so repeated calls keep shrinking the
        // text.
        if (aspectRatio < 0.6d) {
            valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, valueView.getTextSize() / 2);
            valueDecimalView.setTextSize(TypedValue.COMPLEX_UNIT_PX, valueDecimalView.getTextSize() / 2);
        }
    }
}
