/*
 * Contract pairing a query setter with a BehaviorRelay that replays the latest ExpenseFilter.
 */
package telvetor.mobicar2.filter;

import com.jakewharton.rxrelay.BehaviorRelay;

import telvetor.mobicar2.models.ExpenseFilter;

public interface FilterSource {

    void setQuery(String newFilter);

    BehaviorRelay<ExpenseFilter> filterObservable();
}
