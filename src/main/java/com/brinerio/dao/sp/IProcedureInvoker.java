/*
 * Runs a named stored procedure and maps its output to the requested class.
 */
package com.brinerio.dao.sp;

import com.brinerio.dao.model.Param;

import java.util.Map;

public interface IProcedureInvoker {
	
	public <T> T execute(String proName,Map<String,Param> params,Class<T> claz,String[] itemNames) throws Exception;

}
