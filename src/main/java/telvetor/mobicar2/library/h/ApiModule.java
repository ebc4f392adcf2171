package telvetor.mobicar2.library.h;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dagger.Module;
import dagger.Provides;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

@Module
public class ApiModule {
	@Provides
	ApiService provideApi() {
		final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
		return new Retrofit.Builder()
			.addCallAdapterFactory(RxJavaCallAdapterFactory.a())
			.addConverterFactory(GsonConverterFactory.create(gson))
			.baseUrl("https://firmware.example")
			.build()
			.create(ApiService.class);
	}
}
