package telvetor.mobicar2.fragments;

import android.content.Context;

import telvetor.mobicar2.filter.FilterSource;
import telvetor.mobicar2.library.fragment.TitledFragment;
import telvetor.mobicar2.models.ExpenseFilter;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;

public abstract class ExpenseFilterFragment extends TitledFragment {

  private FilterSource callbacks;
  private CompositeSubscription subscriptions;

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // If the context does not implement FilterSource, callbacks stays null and no filter
    // subscription is ever made.
    if (context instanceof FilterSource) {
      callbacks = (FilterSource) context;
    }
  }

  @Override
  public void onPause() {
    if (subscriptions != null) {
      // The container is dropped after use, and onResume() builds a new one each time.
      subscriptions.unsubscribe();
      subscriptions = null;
    }
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
    subscriptions = new CompositeSubscription();
    if (callbacks != null) {
      subscriptions.add(
          callbacks.filterObservable()
              .observeOn(AndroidSchedulers.mainThread())
              .subscribe(this::onFilterChanged)
      );
    }
  }

  /**
   * Only valid between onResume() and onPause(). Outside that window subscriptions is null and this throws
   * NullPointerException.
   */
  public void addSubscription(Subscription subscription) {
    subscriptions.add(subscription);
  }

  public abstract void onFilterChanged(ExpenseFilter filter);
}
