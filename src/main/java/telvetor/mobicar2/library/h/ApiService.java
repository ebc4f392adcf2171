package telvetor.mobicar2.library.h;

import e.c.f_2;
import e.c.t;

import telvetor.mobicar2.library.models.firmware.Firmware;

import okhttp3.ResponseBody;

import retrofit2.http.Url;

import rx.Observable;

public interface ApiService {
	@f_2(a = "/confmobicar/firmw/full_dump")
	Observable<Firmware> getFirmware(@t(a = "sk") String id);

	@f_2
	Observable<ResponseBody> downloadFile(@Url String url);
}
