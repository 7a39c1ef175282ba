package com.daldanix.network;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface ApiInterface {
    /** Streams the file at url, which may be relative to the client's base URL. */
    @Streaming
    @GET
    Call<ResponseBody> downloadFileByUrl(@Url String url);
}
