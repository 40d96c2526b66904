package com.garretia.apijson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class GsonUTCDateAdapter implements JsonSerializer<Date>,JsonDeserializer<Date> {
	 
    @Override public synchronized JsonElement serialize(Date date,Type type, JsonSerializationContext jsonSerializationContext) {
        
    	// Digits and the dash are not pattern letters, so "-0600" is written literally after
    	// fourteen date digits. The time itself is formatted at that offset.
    	DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss-0600");
    	dateFormat.setTimeZone(TimeZone.getTimeZone("GMT-0600"));
    	return new JsonPrimitive(dateFormat.format(date)); 
    }

    @Override public synchronized Date deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) {
        Date fecha = null;
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss-0600");
        
        try {
			// Returns null when the number or text cannot be parsed; the exception is only
			// printed.
			if(jsonElement instanceof JsonObject) {
				fecha = new Date(Long.valueOf(jsonElement.getAsJsonObject().get("time").getAsString()));
			}else {
				// the last four characters carry the zone offset
				String offset = jsonElement.getAsString().substring(jsonElement.getAsString().length()-4);
				dateFormat = new SimpleDateFormat("yyyyMMddHHmmss-"+offset);
				dateFormat.setTimeZone(TimeZone.getTimeZone("GMT-"+offset));
	        	// The suffix is matched as literal text and the time is read at that offset. Text
	        	// shorter than four characters throws an exception that is not caught.
	        	fecha = dateFormat.parse(jsonElement.getAsString());
			}
			
        } catch (NumberFormatException | ParseException ex) {
            ex.printStackTrace();
        }
        return fecha;
    }
}
