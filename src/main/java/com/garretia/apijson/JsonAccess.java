/*
 * Sends HTTP requests to a base path plus a service suffix and maps the replies with a Gson
 * instance that uses the date adapter. The typed methods serialize their argument with Gson, hand
 * the text to one of four request methods, and parse the returned string into the given class or
 * into an ArrayList of it. Each request method builds a new client, stores the request, response
 * and entity in instance fields, checks the status, reads the body as a string and closes the
 * client in finally. Because those fields are shared, concurrent calls on one instance overwrite
 * each other's objects.
 */
package com.garretia.apijson;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

public class JsonAccess {
	
	/**
	 * Built once per instance, so every body written or read here passes dates through
	 * GsonUTCDateAdapter.
	 */
	Gson gson = Parsers.transformDate();
	
	String path;
	String contentType;
	
	/**
	 * This field and those below it are reassigned by every request and hold only the last call's
	 * objects.
	 */
	CloseableHttpClient conn;
	HttpPut  httpPut;
	HttpPost httpPost;
	HttpGet httpGet;
	HttpDelete httpDelete;
	
	StringEntity stringEntity;
	HttpResponse httpResponse;
	
	HttpEntity httpEntity;
	
	public JsonAccess(String path,String contentType) {
		
		this.path=path;
		this.contentType=contentType;
		
	}
	
	public Object get(String service,Class c) throws IOException {
		// get and getCount differ only in the flag, which getRequest never reads, so both send the
		// same GET.
		return gson.fromJson(getRequest(service,ConstantsJsonApi.get,ConstantsJsonApi.verdadero), c);
	}
	
	public Object getCount(String service,Class c) throws IOException {
		return gson.fromJson(getRequest(service,ConstantsJsonApi.get,ConstantsJsonApi.falso), c);
	}
	

	public Object findAll(String service,Class c) throws IOException {
		// getParameterized builds ArrayList<c> at runtime, so a JSON array becomes a list of c
		// instead of Gson's default maps.
		return gson.fromJson(getRequest(service,ConstantsJsonApi.get,ConstantsJsonApi.verdadero), TypeToken.getParameterized(ArrayList.class,c).getType());
	}
	
	public Object getBy(String service,Object obj,Class c) throws IOException {
		return gson.fromJson(postRequest(service,ConstantsJsonApi.post,gson.toJson(obj,c)),c);
	}
	
	public Object getBy(String service,Object obj,Class c,Class r) throws IOException {
		// The body is serialized as c, but the reply is parsed as r, for endpoints whose response
		// type differs.
		return gson.fromJson(postRequest(service,ConstantsJsonApi.post,gson.toJson(obj,c)),r);
	}
	
	
	public Object findBy(String service,Object obj,Class c) throws IOException {
		return gson.fromJson(postRequest(service,ConstantsJsonApi.post,gson.toJson(obj,c)),TypeToken.getParameterized(ArrayList.class,c).getType());
	}
	
	public Object findBy(String service,Object obj,Class c,Class r) throws IOException {
		return gson.fromJson(postRequest(service,ConstantsJsonApi.post,gson.toJson(obj,c)),TypeToken.getParameterized(ArrayList.class,r).getType());
	}
	
	
	public Object delete(String service,Class c) throws IOException {
		// Returns the raw text from deleteRequest, "OK" on a 204 reply, without parsing it through
		// Gson.
		return deleteRequest(service,ConstantsJsonApi.delete,ConstantsJsonApi.falso);
	}
	
	public Object create(String service,Object obj,Class c ) throws IOException {
		return gson.fromJson(postRequest(service,ConstantsJsonApi.post,gson.toJson(obj,c)),c);
	}
	
	public Object edit(String service,Object obj,Class c) throws IOException {
		return gson.fromJson(putRequest(service,ConstantsJsonApi.put,gson.toJson(obj,c)),c);
	}
	
	
	public String getRequest(String service,String typeRequest,Boolean isJsonOrXmlResult) throws IOException {
		String result = null;
		
		
		// A new client per call, closed in finally, so no connection is reused between requests.
		conn = HttpClientBuilder.create().build();
		

		try {
			
	 
			httpGet = new HttpGet(path.concat(service));
			httpGet.addHeader(ConstantsJsonApi.contentType, contentType);
			// Accept is set to the same value as Content-Type, asking the server to answer in that
			// format.
			httpGet.addHeader(ConstantsJsonApi.accept, contentType);
			
			
			httpResponse = conn.execute(httpGet); 
			
			
			if (httpResponse.getStatusLine().getStatusCode() != 200) {
				
				// A 204 is accepted only for DELETE, which the typed get methods never pass, so a
				// 204 here throws.
				if ( httpResponse.getStatusLine().getStatusCode()==204 && ConstantsJsonApi.delete.equals(typeRequest) )
					return "OK";
				
				// error log
				System.out.println(ConstantsJsonApi.ERRORJSON+httpResponse.getStatusLine().getStatusCode()+"|"+httpResponse.getStatusLine().getReasonPhrase()+"|getRequest|"+service+"");
				
				// The unchecked exception still passes through finally, so the client is closed on
				// failure.
				throw new RuntimeException("Failed : HTTP error code : "+ httpResponse.getStatusLine().getStatusCode()+" "+httpResponse.getStatusLine().getReasonPhrase());
			}
			
			httpEntity = httpResponse.getEntity();
			
			result= EntityUtils.toString(httpEntity);

		} finally { 
			conn.close();
		}

		return result;
	}
	
	
	
	
	public String postRequest(String service,String typeRequest,String body) throws IOException {
		
		String result = null;
		
		
		conn = HttpClientBuilder.create().build();
		
		try {
	 
			httpPost  = new HttpPost(path.concat(service));
			// The body is always encoded as UTF-8, whatever content type was given.
			stringEntity = new StringEntity(body,ConstantsJsonApi.charset);
			
			httpPost.addHeader(ConstantsJsonApi.contentType, contentType);
			httpPost.addHeader(ConstantsJsonApi.accept, contentType);
			
			httpPost.setEntity(stringEntity);
			httpResponse = conn.execute(httpPost);
			
			// Every request body is printed before the status is checked, including failed ones.
			System.out.println("REST|"+body);
			
			// Both 200 and 201 count as success.
			if (httpResponse.getStatusLine().getStatusCode() != 201 && httpResponse.getStatusLine().getStatusCode() != 200 ) {
				
				System.out.println(ConstantsJsonApi.ERRORJSON+typeRequest+"|"+httpResponse.getStatusLine().getStatusCode()+"|"+httpResponse.getStatusLine().getReasonPhrase()+"|postRequest|"+service+"|"+body);
				throw new RuntimeException(httpResponse.getStatusLine().getStatusCode()+" "+httpResponse.getStatusLine().getReasonPhrase());
			}
			
			httpEntity = httpResponse.getEntity();
			
			result  = EntityUtils.toString(httpEntity);
			
		 
		} finally { 
			conn.close();
		}

		return result;
		
	}
	
	public String putRequest(String service,String typeRequest,String body) throws IOException  {
		String result;
		
		
		conn = HttpClientBuilder.create().build(); 

		try {
			
			httpPut = new HttpPut(path.concat(service));
			stringEntity = new StringEntity(body,ConstantsJsonApi.charset);
			httpPut.addHeader(ConstantsJsonApi.contentType, contentType);
			httpPut.addHeader(ConstantsJsonApi.accept, contentType);
			
			httpPut.setEntity(stringEntity);
			httpResponse = conn.execute(httpPut);
			
			if (httpResponse.getStatusLine().getStatusCode() != 201 && httpResponse.getStatusLine().getStatusCode() != 200 ) {
				
				System.out.println(ConstantsJsonApi.ERRORJSON+httpResponse.getStatusLine().getStatusCode()+"|"+httpResponse.getStatusLine().getReasonPhrase()+"|putRequest|"+service+"|"+body);
				throw new RuntimeException(httpResponse.getStatusLine().getStatusCode()+" "+httpResponse.getStatusLine().getReasonPhrase());
			}
			
			httpEntity = httpResponse.getEntity();
			
			result = EntityUtils.toString(httpEntity);
			
		} finally {
			 
				conn.close();
		}

		return result;
	}
	
	
	public String deleteRequest(String service,String typeRequest,Boolean isJsonOrXmlResult) throws IOException  {
		String result = null;
	
		
		conn = HttpClientBuilder.create().build();
		

		try { 
			
			// Unlike the other requests, no Content-Type or Accept header is sent.
			httpDelete = new HttpDelete(path.concat(service));
			
			httpResponse = conn.execute(httpDelete);
			
			
			if (httpResponse.getStatusLine().getStatusCode() != 200) {
				// delete passes "DELETE", so a 204 with no body returns "OK" instead of throwing.
				if ( httpResponse.getStatusLine().getStatusCode()==204 && ConstantsJsonApi.delete.equals(typeRequest))
					return "OK";


				System.out.println(ConstantsJsonApi.ERRORJSON+httpResponse.getStatusLine().getStatusCode()+"|"+httpResponse.getStatusLine().getReasonPhrase()+"|deleteRequest|"+service+"");
				
				throw new RuntimeException("Failed : HTTP error code : "+ httpResponse.getStatusLine().getStatusCode()+" "+httpResponse.getStatusLine().getReasonPhrase());
			}
			
			httpEntity = httpResponse.getEntity();
			
			result= EntityUtils.toString(httpEntity);
			
 
		} finally {
		 
			 
				conn.close();
		}

		return result;
	}
	
	public String cleanJson(String json) {
		// For example, "{\r\n\"a\":1\n}" becomes "{\"a\":1}".
		return json.replaceAll(ConstantsJsonApi.replaceJson, ConstantsJsonApi.blank);
	}
	
	
}
