/*
 * Shows the fuel level on a dashboard card, behind which two pairs of identical images slide
 * horizontally. The first pair follows the shared progress passed to onAnimationProgress. The
 * second pair follows fuelAnimator, which this fragment creates in onCreate, starts in onResume
 * and cancels in onPause. loadData also starts or cancels fuelAnimator, shows or hides three of
 * the images according to the connection state and resets the first image's offset. Both pairs are
 * positioned by animatePair.
 */
package telvetor.mobicar2.fragments;

import android.animation.ValueAnimator;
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

public class FuelLevelFragment extends CardBaseFragment {

    @Inject ImageCache imageLoader;

    TextView valueView;
    ImageView animatedView1;
    ImageView animatedView2;
    ImageView animatedView3;
    ImageView animatedView4;
    /**
     * Drives only the third and fourth images; its animated value is read as a Float progress.
     */
    private ValueAnimator fuelAnimator;

    public static FuelLevelFragment newInstance() {
        return new FuelLevelFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_card_fuel_level, container, false);
        // Must run before the loadImage calls below, which use the injected imageLoader.
        App.getAppComponent().inject(this);
        valueView = (TextView) v.findViewById(R.id.tv_value);
        animatedView1 = (ImageView) v.findViewById(R.id.iv_animated1);
        animatedView2 = (ImageView) v.findViewById(R.id.iv_animated2);
        animatedView3 = (ImageView) v.findViewById(R.id.iv_animated3);
        animatedView4 = (ImageView) v.findViewById(R.id.iv_animated4);
        imageLoader.loadImage(R.drawable.car_animation_feel, animatedView1);
        imageLoader.loadImage(R.drawable.car_animation_feel, animatedView2);
        imageLoader.loadImage(R.drawable.car_animation_feel, animatedView3);
        imageLoader.loadImage(R.drawable.car_animation_feel, animatedView4);

        if (AppUtils.getScreenAspectRatio(getActivity()) < 1.65f) {
            valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.dashboard_card_value_small_text_size));
        }

        return v;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // second pair of images runs on its own, slower animator
        fuelAnimator = createAnimator(7500l);
        fuelAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator animation) {
                animateSecondPair((Float) animation.getAnimatedValue());
            }
        });
    }

    @Override public void onPause() {
        // The animator is cancelled before the base class pauses, so no updates reach the views
        // while the fragment is paused.
        fuelAnimator.cancel();
        super.onPause();
    }

    @Override public void onResume() {
        super.onResume();
        // The animator restarts on every resume, whatever the connection state; a later loadData
        // call without a connection cancels it again.
        fuelAnimator.start();
    }

    @Override protected void loadData(BleConnection2.ConnectionState connectionState) {
        if (connectionState == BleConnection2.ConnectionState.CONNECTED) {
            animatedView2.setVisibility(View.VISIBLE);
            animatedView3.setVisibility(View.VISIBLE);
            animatedView4.setVisibility(View.VISIBLE);
            // While connected the second pair runs; any other state hides three of the images and
            // stops the animator.
            fuelAnimator.start();
        } else {
            animatedView2.setVisibility(View.GONE);
            animatedView3.setVisibility(View.GONE);
            animatedView4.setVisibility(View.GONE);
            fuelAnimator.cancel();
        }
        super.loadData(connectionState);

        // Only the first image is reset here; the others are repositioned by their next animation
        // update.
        animatedView1.setTranslationX(0.f);
    }

    @Override public void onAnimationProgress(float progress) {
        animatePair(progress, animatedView1, animatedView2);
    }

    private void animateSecondPair(float progress) {
        animatePair(progress, animatedView3, animatedView4);
    }

    /**
     * Places view2 one width left of view1 on every call, without skipping unchanged offsets and
     * without exchanging the views. For example, width 400 at progress 0.5 puts view1 at 200 and
     * view2 at -200.
     */
    private void animatePair(float progress, ImageView view1, ImageView view2) {
        int screenWidth = view1.getWidth();
        int currentOffset = (int) (screenWidth * progress);
        view2.setTranslationX(currentOffset - screenWidth);
        view1.setTranslationX(currentOffset);
    }



    @Override public void onCanData(CANData canData) {
        int fuelLevel = canData.getFuelLevel();
        // 0xFF: no fuel level reported
        if (fuelLevel == 0xFF) {
            valueView.setText(R.string.can_data_not_available_template);
        } else {
            // The reading is shown unchanged as an integer.
            valueView.setText(String.format(Locale.getDefault(), "%d", fuelLevel));
        }
    }

    @Override protected void onAspectRatio(float aspectRatio) {
        // Each call below 0.6 halves the current pixel size again.
        if (aspectRatio < 0.6d) {
            valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, valueView.getTextSize() / 2);
        }
    }
}
