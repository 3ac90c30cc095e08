/*
 * Builds the token and push-binding endpoint URLs from one shared base path.
 */
package com.cylazo.doctorapp;

public class URLUtils {
	
	private static final String BASE_URL = "http://api.service.example/index.php/v2";	
	
	public static final String REQUEST_TOKEN = BASE_URL + "/ClientLogin/getToken";
	
	public static final String BIND_JPUSH_ID = BASE_URL + "/Push/bindRegistrationId";
}
