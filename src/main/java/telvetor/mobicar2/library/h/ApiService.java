/*
 * Declares the Retrofit endpoints as RxJava Observables: firmware data fetched by an sk query id,
 * and raw bytes downloaded from any given URL.
 */
package telvetor.mobicar2.library.h;

import retrofit2.http.GET;
import retrofit2.http.Query;

import telvetor.mobicar2.library.models.firmware.Firmware;

import okhttp3.ResponseBody;

import retrofit2.http.Url;

import rx.Observable;

public interface ApiService {
	@GET("/confmobicar/firmw/full_dump")
	Observable<Firmware> getFirmware(@Query("sk") String id);

	@GET
	Observable<ResponseBody> downloadFile(@Url String url);
}
