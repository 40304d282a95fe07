/*
 * Performs blocking HTTP requests with HttpURLConnection and returns the response body as text.
 * One path reads a URL with a default GET and 10 second timeouts. The other sends a UTF-8 JSON
 * body to the API endpoint and reads the reply line by line. Each request disconnects its
 * connection in a finally block, whether it returns or throws.
 */
package com.tallerex.discounts;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiWork {
	
	/**
	 * Выполняет запроси к сайту и возвращает результат строкой
	 * @param urlSpec - запрос к сайту
	 * @return результат в виде строки
	 * @throws IOException
	 */
	public static String getUrl_old(String urlSpec) throws IOException {
		return new String(getUrlBytes(urlSpec), "UTF-8");
	}

	/**
	 * Reads the whole response body into memory in 1 KB chunks with 10 second connect and read
	 * timeouts; a status outside 200-299 yields null.
	 */
	private static byte[] getUrlBytes(String urlSpec) throws IOException {
		
		URL url = new URL(urlSpec);
		HttpURLConnection connection = (HttpURLConnection)url.openConnection();

		connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);
		
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			InputStream in = connection.getInputStream();
			
			if (connection.getResponseCode() / 100 != 2) {
				return null;
			}
				
			int bytesRead = 0;
			byte[] buffer = new byte[1024];
			
			while ((bytesRead = in.read(buffer)) > 0) {
				out.write(buffer, 0, bytesRead);
			}
			
			out.close();
			return out.toByteArray();
		} finally {
			connection.disconnect();
		}
	}
	
	private static String getUslugiDesc(JSONArray _json, String CART) {
		try {
			for (int i = 0; i < _json.length(); i++) {
				JSONObject jsonObject = _json.getJSONObject(i);
				if (jsonObject.getString("CART").equals(CART)) {
				}
			}
		} catch (Exception e) {
			return "";
		}
		return "";
	}


	/**
	 * Sends _params as the request body with the given method and returns the reply; request is
	 * appended as /request in the api query parameter, so request shops gives ?api=/shops.
	 */
	public static String getUrl2(String request, String _method, String _params) throws IOException {

		// The setting discounts.api, read on each call, points the app at another server.
		URL url = new URL(System.getProperty("discounts.api", "http://203.0.113.10/discounts/api2.php") + "?api="+ "/" + request);
		HttpURLConnection connection  = (HttpURLConnection) url.openConnection();
		try {
			connection.setReadTimeout(50000);// millis
			connection.setConnectTimeout(50000);// millis
			connection.setRequestMethod(_method);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			
			// Fixed-length mode must be set before connect, and the count must equal the bytes
			// written below, so both use the same UTF-8 encoding of _params.
			connection.setFixedLengthStreamingMode(_params.getBytes("UTF-8").length);
			connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
			
			connection.connect();
			
			OutputStream out = new BufferedOutputStream(connection.getOutputStream());
	        out.write(_params.getBytes("UTF-8"));
			out.flush();
			InputStream in = connection.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
	        StringBuffer output = new StringBuffer();
	        String linia;
	        // readLine drops line terminators, so a multi-line reply comes back joined into one
	        // line.
	        while ((linia = reader.readLine()) != null) {
	        	output.append(linia);
	        }

			
			return output.toString();
		}
		finally {
			connection.disconnect();
		}
	}

}
