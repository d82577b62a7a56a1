/*
 * Sends a table's dish selection as a JSON POST to a newOrders endpoint on a given host and port,
 * running as its own thread. The constructor copies the dish list, and run builds the JSON body
 * and posts it. The static helpers open the connection, write the body and read the reply, and
 * callers must use them in that order. Failures are only logged, so the thread ends quietly
 * whether or not the server accepted the order.
 */
package org.fentaro.client.platform.bar.net;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.fentaro.client.platform.bar.BarOption;
import org.fentaro.client.platform.bar.model.Dish;
import org.fentaro.client.platform.bar.pannel.BarFrame;
import org.fentaro.client.platform.casutil.L;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A service to send the order of a customer to a server via http.
 *
 */

public class DataSyncService extends Thread
{
	/**
	 * The class's own copy of the caller's list, filled in the constructor, so later changes to
	 * that list do not alter what is sent.
	 */
	private List<Dish> lastSelection;
	private String tableName;
	private String serverIpAndPort;
	public DataSyncService(String serverIpAndPort, String tableName, List<Dish> dishes)
	{
		this.serverIpAndPort = serverIpAndPort;
		this.tableName = tableName;
		this.lastSelection = new ArrayList<>();
		for(Dish dish : dishes)
			this.lastSelection.add(dish);
	}
	
	@Override
	public void run()
	{
		// An empty selection sends nothing and opens no connection.
		if(lastSelection == null || lastSelection.size() <= 0)
			return;
		HttpURLConnection urlConnection = null;
		try
		{
			urlConnection = prepareConnection("http://"+serverIpAndPort+"/"+ "AikaPos"+"/"+"newOrders");
	        JSONObject json = new JSONObject();
	        // Values are URL-encoded before being placed in the JSON, so the server receives
	        // percent-encoded text.
	        json.put("table", URLEncoder.encode((tableName == null||tableName.length()==0)?BarOption.getShopName():BarOption.getShopName()+tableName, "UTF-8"));
	        // The bill index comes from the single BarFrame instance at send time, not from the
	        // constructor.
	        json.put("billIndex", URLEncoder.encode(BarFrame.instance.getCurCustomerIndex(), "UTF-8"));
	        StringBuilder orderContent = new StringBuilder();
	        for(Dish dish : lastSelection)
	        { 
	            orderContent.append("DishStart:");
				orderContent.append(URLEncoder.encode(dish.getCATEGORY(), "UTF-8")).append("\n");
			    orderContent.append(URLEncoder.encode(dish.getLanguage(0), "UTF-8")).append("\n");
			    // The price is stored in hundredths; for example, 1250 is sent as 12.5.
			    orderContent.append(dish.getPrice()/100.0).append("\n");
			    orderContent.append(dish.getNum()).append("\n");
	            orderContent.append("MarkStart:");
	            String markStr = dish.getModification();
	            if(markStr != null && markStr.length()>0)
	            {
	            	String[] marks = markStr.split(",");
	            	for(@SuppressWarnings("unused") String mark : marks)
	            	{
	    	            orderContent.append("");	            		
	            	}
	            }
	            // Each pass overwrites the key with the growing text, so after the loop it holds
	            // every dish.
	            json.put("orderContent", orderContent.toString());			
			}
			writeOut(urlConnection, json.toString());
			// Only the body of a 200 reply is read; any other code is logged and its body left
			// unread.
			if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
			{
		        String rjson = readBackFromConnection(urlConnection);
		        L.d("zxy", "rjson="+rjson);
			}
			else{
				L.e("L", "response code of data sync request is:"+urlConnection.getResponseCode(), null); 
			}
		}catch (Exception e)
		{
			// Encoding and network errors alike are swallowed after logging.
			L.e("L", "Exception happened when sending dishes to server: "+serverIpAndPort, null); 
		}
		finally 
		{
			 if(urlConnection != null)
				 urlConnection.disconnect();
		}
	}
	
	/**
	 * Opens a POST connection with 30 s connect and read timeouts and a JSON content type; connect
	 * is already called here, so callers cannot change request properties on the returned
	 * connection.
	 */
	public static HttpURLConnection prepareConnection(String uri) throws Exception 
	{
		URL url = new URL(uri);
		HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
		urlConnection.setConnectTimeout(30 * 1000);
		urlConnection.setUseCaches(false);
		urlConnection.setInstanceFollowRedirects(true);
		urlConnection.setReadTimeout(30 * 1000);
		urlConnection.setDoInput(true);
		urlConnection.setDoOutput(true);
		urlConnection.setRequestMethod("POST");
		urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
		urlConnection.connect();
		return urlConnection;
	}
	
	public static void writeOut(HttpURLConnection urlConnection, String jsonstr) throws Exception
	{
		OutputStream out = urlConnection.getOutputStream();
		BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(out));
		bw.write(jsonstr);
		// The writer is flushed before the stream closes, so the buffered text reaches the
		// connection.
		bw.flush();
		out.close();
		bw.close();
	}

	public static String readBackFromConnection(HttpURLConnection urlConnection) throws IOException, JSONException
	{
		InputStream in = urlConnection.getInputStream();
		BufferedReader br = new BufferedReader(new InputStreamReader(in));
		String str = null;
		StringBuffer buffer = new StringBuffer();
		// Lines are joined without their line breaks.
		while ((str = br.readLine()) != null)
			buffer.append(str);
		in.close();
		br.close();     
		return buffer.toString();
	}
}
