/*
 * Declares access to the schema name, data source, procedure invoker, code resolver and phone
 * helper.
 */
package com.brinerio.dao;

import com.brinerio.dao.sp.IProcedureInvoker;

import javax.sql.DataSource;

public interface IDbAbstractFactory {

	public String getSchemaName();

	public DataSource getDataSource();

	public IProcedureInvoker getInvoker();

	public ICodeResolver getResolver();

	public IPhoneHelper getHelper();

}
