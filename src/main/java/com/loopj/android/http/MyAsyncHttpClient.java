/*
 * Adds a POST path that sends RequestParams, converted by paramsToEntity, as an entity under the
 * content type fixed at construction; the overload without a Context uses the constructor's one.
 */
package com.loopj.android.http;

import android.content.Context;

/**
 * 自定义异步客户端
 * */
public class MyAsyncHttpClient extends AsyncHttpClient {
	private String contentType = null;
	private Context context = null;

	public MyAsyncHttpClient(String ContentType, Context context) {
		super();
		this.contentType = ContentType;
		this.context = context;
	}

	public RequestHandle posts(String url, RequestParams params,
			ResponseHandlerInterface responseHandler) {
		return posts(context, url, params, responseHandler);
	}

	public RequestHandle posts(Context context, String url,
			RequestParams params, ResponseHandlerInterface responseHandler) {
		return post(context, url, paramsToEntity(params, responseHandler),
				contentType, responseHandler);
	}

}
