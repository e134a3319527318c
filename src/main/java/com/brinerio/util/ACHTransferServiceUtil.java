package com.brinerio.util;

import com.brinerio.dao.model.ACHResponse;
import com.brinerio.dao.model.ACHResponseCode;

public class ACHTransferServiceUtil {
	
	public static ACHResponse transfer(String fromUserAccountNum,String fromUserRoutingNO,String toUserAccountNum,String toUserRoutingNO,
			double amount,String dev_info){
		// The response starts as success, with its message taken from the success code's own text.
		ACHResponse response = new ACHResponse();
		response.setCode(ACHResponseCode.SUCESS);
		response.setMessage(ACHResponseCode.SUCESS.getText());
		//TODO add some code to handle transfer
		if ("0".equals(dev_info)) {
		}
		return response;
		
	}

}
