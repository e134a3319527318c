package com.brinerio.dao.sp;

import com.brinerio.dao.model.Param;

import java.sql.CallableStatement;
import java.sql.SQLException;
import java.util.Map;

/**
 * Turns an executed call's result sets and output parameters into a T.
 */
public interface ResultMapper<T> {

	public T mapResult(CallableStatement cs,String[] itemNames,Map<String, Param> outParams) throws SQLException;
}
