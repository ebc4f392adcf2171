/*
 * Hands out the ApiService built by ApiModule; get and provideApi throw when the module returns
 * null, while proxyProvideApi calls the module directly without that check.
 */
package telvetor.mobicar2.library.h;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ApiFactory implements Factory {
	private ApiModule module;

	public ApiFactory(ApiModule module) {
		this.module = module;
	}

	@Override
	public Object get() {
		return provideApi();
	}

	public ApiService provideApi() {
		return Preconditions.checkNotNull(module.provideApi(), "Cannot return null from a non-@Nullable @Provides method");
	}

	public static ApiService proxyProvideApi(final ApiModule instance) {
		return instance.provideApi();
	}
}
