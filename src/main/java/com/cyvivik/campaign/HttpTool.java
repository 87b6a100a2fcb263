/*
 * Sends one string as a UTF-8 POST body to a fixed endpoint and returns the response body,
 * building a fresh client for each call.
 */
package com.cyvivik.campaign;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class HttpTool {   
	
	private final String ACTMEDIAURL="https://campaign.example/sdk/androidmanager.php";
	public final String sendPostData2Internet(String postData){
		 HttpPost httpRequest =new HttpPost(ACTMEDIAURL);
		 String strResult="";
		 DefaultHttpClient httpClient = new DefaultHttpClient();											
		 try{
			  StringEntity params =new StringEntity(postData,"UTF-8");
			  httpRequest.setEntity(params);									
			  HttpResponse httpResponse = httpClient.execute(httpRequest);	
			  // Only a 200 status reads the body; any other status, a refused connection or any
			  // other exception returns the empty string.
			  if(httpResponse.getStatusLine().getStatusCode()==200){

				   strResult=EntityUtils.toString(httpResponse.getEntity());

			  }
		 }catch(HttpHostConnectException e){
			 return strResult;
		 }catch(Exception e){
		 }finally{
			 // Each call owns its client, so its connections are closed here on every path.
			 httpClient.getConnectionManager().shutdown();
		 }
		 return strResult;
	}
}
