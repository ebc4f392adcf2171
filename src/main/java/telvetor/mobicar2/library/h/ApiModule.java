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
	/** System property that points the firmware server elsewhere (e.g. a local stand-in); the default is the code's URL. */
	public static final String BASE_URL_PROPERTY = "telvetor.mobicar2.api.base_url";

	@Provides
	ApiService provideApi() {
		final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
		return new Retrofit.Builder()
			.addCallAdapterFactory(RxJavaCallAdapterFactory.create())
			.addConverterFactory(GsonConverterFactory.create(gson))
			.baseUrl(System.getProperty(BASE_URL_PROPERTY, "https://firmware.example"))
			.build()
			.create(ApiService.class);
	}
}
