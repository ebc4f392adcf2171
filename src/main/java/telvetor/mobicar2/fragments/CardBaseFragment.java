/*
 * Base for dashboard cards that follow the vehicle connection. Subclasses get each CAN data frame
 * in onCanData. While the connection is CONNECTED they get a looping progress from 1 down to 0 in
 * onAnimationProgress. After the first layout they get the card's height-to-width ratio once, in
 * onAspectRatio. loadItem also tints the view with id card_view by whether the engine runs. The
 * animator is made in onCreate, cancelled in onPause and on disconnect, and started again by
 * loadData.
 */
package telvetor.mobicar2.fragments;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;

import telvetor.mobicar2.R;
import telvetor.mobicar2.library.ble.BleConnection2;
import telvetor.mobicar2.library.fragment.InjectedFragment;
import telvetor.mobicar2.library.images.DeviceImageCache;
import telvetor.mobicar2.library.models.ble.CANData;

import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;

public abstract class CardBaseFragment extends InjectedFragment {

    private ValueAnimator animator;
    /**
     * Stays 1.0 until the first layout with a view measures the real ratio.
     */
    private float aspectRatio = 1.0f;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("CardBaseFragment", "onCreate");
        super.onCreate(savedInstanceState);

        // One cycle lasts 10 seconds; the same animator is reused for the fragment's whole life.
        animator = createAnimator(10000);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // getAnimatedValue returns a boxed value; the cast unboxes it to the float running
                // from 1 to 0.
                CardBaseFragment.this.onAnimationProgress((float) animation.getAnimatedValue());
            }
        });
    }

    public abstract void onCanData(CANData canData);

    public abstract void onAnimationProgress(float progress);

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // LayoutListener calculates frame aspect ratio and calls onAspectRatio().
        view.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    // Calculates frame aspect ratio and calls onAspectRatio().
    //
    ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {

            View frame = getView();
            // Before the view exists, the listener stays registered and waits for a later layout.
            if (frame == null) return;

            // Height over width: a card 300 px high and 600 px wide gives 0.5.
            aspectRatio = (float) getView().getHeight() / (float) getView().getWidth();

            // Called only one time
            frame.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            onAspectRatio(aspectRatio);
         }
    };

    //-------------------------------------------------------------------------
    // Lifecycle overrides
    //-------------------------------------------------------------------------

    @Override
    public void onDestroy() {
        Log.d("CardBaseFragment", "onDestroy");
        // Dropping the update listener stops the animator from calling the subclass after destroy.
        animator.removeAllUpdateListeners();
        super.onDestroy();
    }

    @Override
    public void onPause() {

        // Stops progress while paused; loadData starts it again when the state is CONNECTED.
        animator.cancel();

        super.onPause();
    }

    protected void onAspectRatio(float aspectRatio) {
        // Override to receive the card aspect ratio once the card has been laid out
    }

    public ValueAnimator createAnimator(long duration) {

        // Counts down from 1 to 0 at a constant rate and restarts at 1 without end until
        // cancelled.
        ValueAnimator animation = ValueAnimator.ofFloat(1f, 0f);

        animation.setRepeatCount(ValueAnimator.INFINITE);
        animation.setInterpolator(new LinearInterpolator());
        animation.setDuration(duration);
        return animation;
    }

    @Override
    protected void loadItem(DeviceImageCache carConnection, CompositeSubscription subscriptions) {

        // Without a connection, no stream is subscribed and the card stays static.
        if (carConnection == null || carConnection.getConnection() == null) {
            return;
        }

        addSubscription(carConnection.getConnection().observeCanData()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onCanData));

        addSubscription(carConnection.getConnection().observeCarState()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(carState ->
                {
                    View frame = getView();
                    if (frame == null) return;

                    View card = frame.findViewById(R.id.card_view);
                    if (card == null) return;

                    // The colour follows each engine state: the engine-running card colour while
                    // it runs, otherwise the normal card colour.
                    card.setBackgroundColor(carState.isEngineRuns() ?
                            ContextCompat.getColor(getActivity(), R.color.colorEngRunningCardBackground) :
                            ContextCompat.getColor(getActivity(), R.color.colorCardBackground));
                }));

    }

    @Override
    protected void loadData(BleConnection2.ConnectionState connectionState) {
        if (connectionState == BleConnection2.ConnectionState.CONNECTED) {
            // Skips start when the animator is already running, so a repeated CONNECTED does not
            // throw the progress back to 1.
            if (!animator.isRunning()) {
                animator.start();
            }
        } else {
            animator.cancel();
        }
    }


}
