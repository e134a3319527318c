/*
 * Performs an ACH transfer by posting a URL-encoded form to the endpoint configured as ach.url and
 * mapping the reply into an ACHResponse. The form carries both accounts, both routing numbers and
 * the amount. The service is called only when dev_info is "0"; any other value returns the preset
 * success response without a network call.
 */
package com.brinerio.util;

import com.brinerio.config.ConfigUtil;
import com.brinerio.dao.model.ACHResponse;
import com.brinerio.dao.model.ACHResponseCode;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class ACHTransferServiceUtil {
	
	public static ACHResponse transfer(String fromUserAccountNum,String fromUserRoutingNO,String toUserAccountNum,String toUserRoutingNO,
			double amount,String dev_info){
		ACHResponse response = new ACHResponse();
		response.setCode(ACHResponseCode.SUCESS);
		response.setMessage(ACHResponseCode.SUCESS.getText());
		// Production posts the transfer to the bank's ACH service, which answers with a code text
		// on the first line and a message on the second.
		if ("0".equals(dev_info)) {
			try {
				String form = "from_account=" + URLEncoder.encode(fromUserAccountNum, "UTF-8")
						+ "&from_routing=" + URLEncoder.encode(fromUserRoutingNO, "UTF-8")
						+ "&to_account=" + URLEncoder.encode(toUserAccountNum, "UTF-8")
						+ "&to_routing=" + URLEncoder.encode(toUserRoutingNO, "UTF-8")
						+ "&amount=" + amount;
				HttpURLConnection connection = (HttpURLConnection) new URL(ConfigUtil.getString("ach.url", null)).openConnection();
				connection.setDoOutput(true);
				connection.getOutputStream().write(form.getBytes("UTF-8"));
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				String code = reader.readLine();
				// FAIL is the default before matching. The first reply line must equal a code's
				// text exactly, so an unknown code or an empty body (a null line) stays FAIL. If
				// several codes shared a text, the last one listed would win.
				response.setCode(ACHResponseCode.FAIL);
				for (ACHResponseCode value : ACHResponseCode.values()) {
					if (value.getText().equals(code)) {
						response.setCode(value);
					}
				}
				response.setMessage(reader.readLine());
				reader.close();
			} catch (Exception e) {
				// Any exception yields FAIL with the exception's message. This includes a missing
				// ach.url setting, which makes URL construction throw, and any I/O error.
				response.setCode(ACHResponseCode.FAIL);
				response.setMessage(e.getMessage());
			}
		}
		return response;
		
	}

}
