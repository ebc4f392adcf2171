/*
 * Dashboard card that shows the external temperature from CAN data over two background images that
 * scroll side by side. onCreateView() injects dependencies and loads both images.
 * onAnimationProgress() moves the images, loadData() shows the second image only while connected
 * and resets both positions, and onCanData() writes each reading to valueView.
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
import telvetor.mobicar2.imagecache.ImageCache;
import telvetor.mobicar2.library.ble.BleConnection2;
import telvetor.mobicar2.library.models.ble.CANData;
import telvetor.mobicar2.utils.AppUtils;

public class CardSalonTempFragment extends CardBaseFragment {
    ImageView animatedImageA;
    ImageView animatedImageB;
    TextView valueView;
    @Inject
    ImageCache imageLoader;
    private int lastOffset;
    private final String tag = "CardSalonTempFragment";

    public static CardSalonTempFragment newInstance() {
        return new CardSalonTempFragment();
    }

    public CardSalonTempFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_card_salon_temp, container, false);

        // Injection must come before the loadImage calls below, which use imageLoader.
        App.getAppComponent().inject(this);

        valueView = (TextView) view.findViewById(R.id.tv_value);
        animatedImageA = (ImageView) view.findViewById(R.id.iv_animated1);
        animatedImageB = (ImageView) view.findViewById(R.id.iv_animated2);

        imageLoader.loadImage(R.drawable.car_animation_term_bg1, animatedImageA);
        imageLoader.loadImage(R.drawable.car_animation_term_bd2, animatedImageB);

        float aspectRatio = AppUtils.getScreenAspectRatio(getActivity());
        // Screens with an aspect ratio below 1.65 get the smaller value text from the dimension
        // resource.
        if (aspectRatio < 1.65f) {
            valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(R.dimen.dashboard_card_value_small_text_size));
        }

        return view;
    }

    @Override
    public void onAnimationProgress(float progress) {
        int width = animatedImageA.getWidth();
        // Example: width 200 and progress 0.25 give offset 50, so B sits at -150 and A at 50, with
        // B's right edge against A's left edge. An unchanged offset returns early and skips both
        // writes.
        int offset = (int) (width * progress);
        if (offset == lastOffset) return;
        // The two images take turns leading the scrolling animation.
        if (offset > lastOffset) {
            ImageView tmp = animatedImageA;
            animatedImageA = animatedImageB;
            animatedImageB = tmp;
        }
        lastOffset = offset;
        animatedImageB.setTranslationX(offset - width);
        animatedImageA.setTranslationX(offset);
    }

    @Override
    public void onCanData(CANData data) {
        int extTemp = data.getExternalTemp();
        // (byte) 0xFF widens to the int -1, so only a reading of -1 shows the not-available text.
        // Any other value is printed as a plain integer.
        if (extTemp == (byte) 0xFF) {
            valueView.setText(R.string.can_data_not_available_template);
        } else {
            valueView.setText(String.format(Locale.getDefault(), "%d", extTemp));
        }
    }

    @Override
    protected void loadData(BleConnection2.ConnectionState state) {
        if (state == BleConnection2.ConnectionState.CONNECTED) {
            animatedImageB.setVisibility(View.VISIBLE);
        } else {
            animatedImageB.setVisibility(View.GONE);
        }
        super.loadData(state);
        // Both translations are reset after super.loadData(), so the images start from 0 on every
        // connection state change.
        animatedImageB.setTranslationX(0);
        animatedImageA.setTranslationX(0);
    }

    @Override
    protected void onAspectRatio(float aspectRatio) {
        // Each call with a ratio below 0.6 halves the current size again: 40 px becomes 20 px,
        // then 10 px on a second call.
        if (aspectRatio < 0.6) {
            valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, valueView.getTextSize() / 2);
        }
    }
}
