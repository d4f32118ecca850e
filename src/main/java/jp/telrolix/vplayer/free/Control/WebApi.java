/*
 * Sends form-encoded GET and POST requests through the application-wide AsyncHttpClient from
 * VodApplication.getHttpClient and returns that same client. Results arrive through the caller's
 * AsyncHttpResponseHandler, and a null RequestParams is replaced with an empty one.
 * getAsyncDefault is getAsync with empty parameters.
 */
package jp.telrolix.vplayer.free.Control;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import jp.telrolix.vplayer.free.VodApplication;

/**
 * API アクセスに利用します.<br>
 */
public class WebApi {
    private static final String	TAG	= "WebApi";
    public static AsyncHttpClient getAsync(Context con,String api_url, RequestParams params,AsyncHttpResponseHandler res){
        Logger.debug(TAG,"[postAsync] api:" + api_url);
        // Replacing null before logging keeps params.toString() and the request call from
        // receiving null.
        if(params == null) params = new RequestParams();
        Logger.debug(TAG,"RequestParams:" + params.toString());

        AsyncHttpClient client;
        client = VodApplication.getHttpClient();
        String webUserAgent =  System.getProperty("http.agent");
        // Headers are added to the shared client, so they also apply to later requests made
        // through it, including postAsync; the User-Agent value comes from the http.agent system
        // property.
        client.addHeader("User-Agent", webUserAgent);
        client.addHeader("Content-Type", "application/x-www-form-urlencoded");
        // Returns at once while the response is delivered later to res; con is passed so requests
        // can be cancelled per context.
        client.get(con,api_url,params,res);
        return client;
    }

    public static AsyncHttpClient getAsyncDefault(Context con,String api_url,AsyncHttpResponseHandler res){
        return getAsync(con,api_url,new RequestParams(),res);
    }

    public static AsyncHttpClient postAsync(Context con,String api_url, RequestParams params,AsyncHttpResponseHandler res){
        Logger.debug(TAG,"[postAsync] api:" + api_url);
        if(params == null) params = new RequestParams();
        Logger.debug(TAG,"RequestParams:" + params.toString());

        AsyncHttpClient client;
        client = VodApplication.getHttpClient();
        // No headers are set here, so a POST carries whatever headers earlier getAsync calls left
        // on the shared client.
        client.post(con,api_url,params,res);
        return client;
    }
}
