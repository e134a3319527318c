/*
 * Calls stored procedures in one schema through JDBC. execute builds a call string with one
 * placeholder per parameter and opens a connection from the DataSource. It binds or registers each
 * Param by name according to its direction and type, runs the call, and hands the statement to the
 * ResultMapper registered for the requested class. The statement and connection are closed on
 * every path, and close failures are logged rather than thrown. DbResult is registered at
 * construction; other result classes need registerMapper through getMapperFactory before use.
 */
package com.brinerio.dao.sp;

import com.brinerio.dao.model.DbResult;
import com.brinerio.dao.model.Direction;
import com.brinerio.dao.model.Param;
import com.brinerio.util.DateUtil;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ProcedureInvokerImpl implements IProcedureInvoker {
	protected final Logger LOG=Logger.getLogger(getClass());
	private String schemaName;
	private DataSource dataSource;
	protected IMapperFactory mapperFactory;

	public ProcedureInvokerImpl(DataSource dataSource,String schemaName){
		this.dataSource=dataSource;
		this.schemaName=schemaName;
		this.mapperFactory=new MapperFactory();
		this.mapperFactory.registerMapper(DbResult.class, new DbResultMapper());
	}

	@Override
	public <T> T execute(String proName, Map<String, Param> params, Class<T> claz,String[] itemNames)
			throws Exception {
		Connection con = null;
		CallableStatement cStmt = null;
		String callStr = null;
		try {
			callStr = getCallStatement(proName,params);
			// The mapper is looked up first, so an unregistered class fails before the procedure
			// runs.
			ResultMapper<T> mapper=mapperFactory.getMapper(claz);
			LOG.info("execute procedure: "+callStr+", Params: "+params);
			con = dataSource.getConnection();
			cStmt = con.prepareCall(callStr);
			// Returns only the OUT and INOUT params, which the mapper reads after the results.
			Map<String,Param> outParams=setInputParams(cStmt, params);
			cStmt.execute();
			// Mapping runs before the finally block closes the statement, since the mapper still
			// reads its results and out parameters.
			return mapper.mapResult(cStmt, itemNames, outParams);
		} finally {
			if (cStmt != null) {
				try {
					cStmt.close();
				} catch (Exception e) {
					LOG.error("关闭CallStatement时发生错误", e);
				}
			}

			if (con != null) {
				try {
					con.close();
				} catch (Exception e) {
					LOG.error("关闭Connection时发生错误", e);
				}
			}
		}
	}

	/**
	 * The placeholder count equals the number of map entries, e.g. three params give "{ CALL
	 * schema.proc(?, ?, ?) }" and a null map gives empty parentheses.
	 */
	protected String getCallStatement(String proName,Map<String,Param> params){
		StringBuilder stat=new StringBuilder();
		stat.append("{ CALL ").append(schemaName).append(".").append(proName).append("(");
		int size=0;
		if(params!=null){
			size=params.keySet().size();
		}
		for(int i=1;i<=size;i++){
			if(i<size){
				stat.append("?, ");
			}else{
				stat.append("?");
			}
		}
		stat.append(") }");
		return stat.toString();
	}

	protected Map<String, Param> setInputParams(CallableStatement cs,
			Map<String, Param> params) throws Exception {
		// Stays empty, never null, when params is null or holds only IN entries.
		Map<String, Param> outParams=new HashMap<String, Param>();
		if(params!=null){
			Param param=null;
			for(String paramName:params.keySet()){
				param=params.get(paramName);
				Direction direction=param.getDirection();
				switch(direction){
					case IN:
						setInParams(cs,paramName,param);
						break;
					case OUT:
						setOutParams(cs,paramName, param);
						outParams.put(paramName, param);
						break;
					// INOUT both binds the value and registers the out type under the same name.
					case INOUT:
						setInParams(cs,paramName,param);
						setOutParams(cs,paramName, param);
						outParams.put(paramName, param);
						break;
				}
			}
		}
		return outParams;
	}

	protected void setInParams(CallableStatement cs,String paramName,Param param) throws Exception{
		// A null or empty value binds SQL NULL of the param's type, whatever that type is.
		if(StringUtils.isEmpty(param.getValue())){
			cs.setNull(paramName, param.getType());
			return;
		}
		switch (param.getType()) {
		// Numeric text is parsed here, so malformed text throws NumberFormatException before the
		// call runs.
		case java.sql.Types.BIT:
		case java.sql.Types.INTEGER:
			cs.setInt(paramName, Integer.parseInt(param.getValue()));
			break;
		case java.sql.Types.DECIMAL:
		case java.sql.Types.NUMERIC:
			cs.setBigDecimal(paramName, new BigDecimal(param.getValue()));
			break;
		case java.sql.Types.CHAR:
		case java.sql.Types.VARCHAR:
		case java.sql.Types.LONGVARCHAR:
		case java.sql.Types.CLOB:
			cs.setString(paramName, param.getValue());
			break;
		case java.sql.Types.VARBINARY:
		case java.sql.Types.BLOB:
			// Binary values are the string's bytes in the platform default charset.
			cs.setBytes(paramName, param.getValue().getBytes());
			break;
		case java.sql.Types.BIGINT:
			cs.setLong(paramName, Long.parseLong(param.getValue()));
			break;
		case java.sql.Types.DOUBLE:
			cs.setDouble(paramName, Double.parseDouble(param.getValue()));
			break;
		case java.sql.Types.SMALLINT:
			cs.setShort(paramName, Short.parseShort(param.getValue()));
			break;
		case java.sql.Types.TINYINT:
			cs.setByte(paramName, Byte.parseByte(param.getValue()));
			break;
		case java.sql.Types.FLOAT:
			cs.setFloat(paramName, Float.parseFloat(param.getValue()));
			break;
		case java.sql.Types.DATE:
			// Date and time values take the millisecond value DateUtil.parse returns for the text.
			cs.setDate(paramName, new Date(DateUtil.parse(param.getValue())));
			break;
		case java.sql.Types.TIME:
			cs.setTime(paramName, new Time(DateUtil.parse(param.getValue())));
			break;
		case java.sql.Types.TIMESTAMP:
			cs.setTimestamp(paramName,
					new Timestamp(DateUtil.parse(param.getValue())));
			break;
		default: 
			// Any type not listed, e.g. BOOLEAN, fails with the param's direction and value in the
			// message.
			throw new Exception("Unknown param type: "+param);
		}
	}
	
	private void setOutParams(CallableStatement cs,String paramName,Param param) throws SQLException{
		cs.registerOutParameter(paramName, param.getType());
	}

	public IMapperFactory getMapperFactory() {
		return mapperFactory;
	}
	
	
}
