/*
 * Turns every result set and out parameter of an executed CallableStatement into one DbResult.
 * Each row becomes a map from column label to string. Each non-empty result set becomes a list
 * stored under a name from itemNames or a generated items key. A lone row holding a status code is
 * merged into the top level instead. Out parameters are read last and added as plain entries.
 */
package com.brinerio.dao.sp;

import com.brinerio.dao.model.DbResult;
import com.brinerio.dao.model.Param;
import com.brinerio.util.StringUtil;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class DbResultMapper implements ResultMapper<DbResult> {
	private final String KEY_STATUS_CODE="STATUS_CODE";
	private final String KEY_STATUS_CODE_LOWER="status_code";
	private final String KEY_OUTPUT_ITEMS="items";
	private static final Logger LOG = Logger.getLogger(DbResultMapper.class);

	@Override
	public DbResult mapResult(CallableStatement cs, String[] itemNames,
			Map<String, Param> outParams) throws SQLException {
		DbResult result=new DbResult();
		ResultSet rs=null;
		int counter=0;
        // Walks all results of the call. The loop goes on while getMoreResults reports another
        // result set or an update count is still pending, and ends only when both say there are no
        // more results.
        do{
            try{
                rs = cs.getResultSet();
                if(rs!=null){
                    List<Map<String, String>> items = new ArrayList<Map<String,String>>();
                    while (rs.next()) {
                        Map<String, String> record = new HashMap<String, String>();
                        mapRecord(record, rs);
                        items.add(record);
                    }
                    // A result set of exactly one row that carries a status code column is treated
                    // as the call status: its columns go straight into the result and it takes no
                    // item name.
                    if(items.size()==1){
                        Map<String, String> item = items.get(0);
                        if(checkStatusCode(item)){
                            items.remove(0);
                            result.putAll(item);
                        }
                    }
                    // Empty sets and a consumed status row don't advance counter, so names stay
                    // dense: a status row followed by two row sets with itemNames null yields
                    // "items" and "items1".
                    if(items.size()>0){
                        String itemsName=getItemsName(itemNames,counter);
                        result.put(itemsName, items);
                        counter++;
                    }
                }
            }finally{
                if(rs!=null){
                    rs.close();
                }
            }
        }
        while(cs.getMoreResults()||(cs.getUpdateCount()!=-1));
		// Out parameters are read only after every result has been walked.
		mapOutParams(cs,outParams,result);
		return result;
	}
	
	protected void mapRecord(Map<String,String> record,ResultSet rs) throws SQLException{
        ResultSetMetaData rsm = rs.getMetaData();
        for(int i=1;i<=rsm.getColumnCount(); i++){
        	String key = rsm.getColumnLabel(i);
            String value = rs.getString(i);
            if(LOG.isDebugEnabled()){
	            LOG.debug("---->"+key+"="+value);
            }
            key = StringUtil.formatKey(key);
            // Null and empty column values both become an empty string.
            if(StringUtils.isEmpty(value)){
            	record.put(key, "");
            }else{
                switch(rsm.getColumnType(i)){
                case java.sql.Types.TIME:
                case java.sql.Types.TIMESTAMP:
                case java.sql.Types.DATE:
                		// Date and time columns are stored as epoch milliseconds, not the driver's
                		// text.
                		record.put(key, String.valueOf(rs.getTimestamp(i).getTime()));
                	break;
                default:
                	record.put(key, value);
                }  	
            } 
        }
        LOG.debug("---");
	}
	
	protected void mapOutParams(CallableStatement cs,Map<String,Param> outParams,DbResult result) throws SQLException{
		if(outParams!=null){
			for(Map.Entry<String,Param> entry:outParams.entrySet()){
				String key=StringUtil.formatKey(entry.getKey());
				String value=cs.getString(entry.getKey());
				if(StringUtils.isEmpty(value)){
					result.put(key, "");
				}else{
					Param param=entry.getValue();
					switch(param.getType()){
					case java.sql.Types.TIME:
					case java.sql.Types.TIMESTAMP:
					case java.sql.Types.DATE:
							result.put(key,String.valueOf(cs.getTimestamp(entry.getKey()).getTime()));
						break;
					default:
						result.put(key,value);
					}
				}				
			}
		}
	}
	
	private boolean checkStatusCode(Map<String,?> map){
		return map.get(KEY_STATUS_CODE)!=null||map.get(KEY_STATUS_CODE_LOWER)!=null;
	}

	/**
	 * A given name is used when the array reaches this index. Otherwise the first list is "items"
	 * and later ones get the index appended, e.g. index 2 gives "items2".
	 */
	protected String getItemsName(String[] itemNames,int index){
		if(itemNames!=null&&itemNames.length>index){ 
			return StringUtil.formatKey(itemNames[index]);
		}else{
			if(index==0){
				return KEY_OUTPUT_ITEMS;
			}else{
				return KEY_OUTPUT_ITEMS+index;
			}
		}
	}

}
