package telvetor.mobicar2.filter;

import telvetor.mobicar2.models.ExpenseFilter;

/**
 * Takes a query string and exposes the resulting ExpenseFilter values through filterObservable.
 */
public interface FilterSource {

    void setQuery(String newFilter);

    com.b.a.a_2<ExpenseFilter> filterObservable();
}
