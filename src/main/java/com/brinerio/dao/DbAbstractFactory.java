/*
 * Holds the schema name, data source, procedure invoker, code resolver and phone helper that
 * subclasses build in their constructors, and exposes them through getters. Subclasses supply
 * makeDataSource, and the getters return null for any field a subclass has not assigned.
 */
package com.brinerio.dao;

import com.brinerio.dao.sp.IProcedureInvoker;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

public abstract class DbAbstractFactory implements IDbAbstractFactory {

	protected Logger LOG = Logger.getLogger(getClass());

	protected String schemaName;
	protected DataSource dataSource;
	protected IProcedureInvoker invoker;
	protected ICodeResolver resolver;
	protected IPhoneHelper helper;

	@Override
	public String getSchemaName() {
		return schemaName;
	}

	@Override
	public DataSource getDataSource() {
		return dataSource;
	}

	@Override
	public IProcedureInvoker getInvoker() {
		return invoker;
	}

	@Override
	public ICodeResolver getResolver() {
		return resolver;
	}

	@Override
	public IPhoneHelper getHelper() {
		return helper;
	}

	protected abstract DataSource makeDataSource();

}
