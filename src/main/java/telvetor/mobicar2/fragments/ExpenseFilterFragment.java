package telvetor.mobicar2.fragments;

import android.content.Context;

import telvetor.mobicar2.filter.FilterSource;
import telvetor.mobicar2.library.fragment.TitledFragment;
import telvetor.mobicar2.models.ExpenseFilter;

import rx.m;

public abstract class ExpenseFilterFragment extends TitledFragment {

  private FilterSource callbacks;
  private rx.i.b_2 subscriptions;

  @Override
  public void a(Context context) {
    super.a(context);
    // If the context does not implement FilterSource, callbacks stays null and no filter
    // subscription is ever made.
    if (context instanceof FilterSource) {
      callbacks = (FilterSource) context;
    }
  }

  @Override
  public void A() {
    if (subscriptions != null) {
      // The container is dropped after use, and z() builds a new one each time.
      subscriptions.w_();
      subscriptions = null;
    }
    super.A();
  }

  @Override
  public void z() {
    super.z();
    subscriptions = new rx.i.b_2();
    if (callbacks != null) {
      subscriptions.a(
          callbacks.filterObservable()
              .a(rx.a.b.a_2.a())
              .c(this::onFilterChanged)
      );
    }
  }

  /**
   * Only valid between z() and A(). Outside that window subscriptions is null and this throws
   * NullPointerException.
   */
  public void addSubscription(m subscription) {
    subscriptions.a(subscription);
  }

  public abstract void onFilterChanged(ExpenseFilter filter);
}
