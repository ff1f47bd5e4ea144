/*
 * Declares one Retrofit GET call whose URL path comes from the caller's string.
 */
package com.telnedor.prtgandroid.tools;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface RawHTTPService
{
    @GET("/{path}")
    Call<ResponseBody> rawQuery(@Path("path") String path);
}
