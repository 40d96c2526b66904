/*
 * Builds a Gson that routes every Date through GsonUTCDateAdapter; each JsonAccess instance gets
 * its own.
 */
package com.garretia.apijson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;

public class Parsers {
	
	
	public static Gson transformDate() {
		GsonBuilder builder = new GsonBuilder();
		builder.registerTypeAdapter(Date.class,new GsonUTCDateAdapter());
		return builder.create();
	}

}
