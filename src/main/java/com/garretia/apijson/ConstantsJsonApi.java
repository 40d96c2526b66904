/*
 * Shared strings and flags for the HTTP client: request method names, header names and values, the
 * request-body charset, the line-break pattern cleanJson strips, and the prefix on logged errors.
 */
package com.garretia.apijson;

public class ConstantsJsonApi {
	

	//request method rest
	public static String get = "GET";
	public static String post= "POST";
	public static String delete= "DELETE";
	public static String put= "PUT";
	
	public static String UTF_8 = "UTF-8";
	public static String contenTypeJSON ="application/json; charset=UTF-8";
	public static String contenTypeXML = "application/xml";
	
	/**
	 * Matches a line feed with an optional carriage return before it, so a lone carriage return is
	 * not matched.
	 */
	public static String replaceJson ="\r?\n";
	public static String charset = "UTF-8";
	public static String contentType = "Content-Type";
	public static String accept = "Accept";
	public static String blank="";
	
	public static boolean verdadero = true;
	public static boolean falso= false;
	
	public static final String ERRORJSON="ERRORJSONACCCESS";
	
	
}
