/*
 * Holds the mapped output of a stored procedure call as a string-keyed map. Status code, status
 * message and HTTP code sit at the top level as strings, and row lists sit under item keys.
 * Out-parameter and status-row columns are plain entries. DbResultMapper fills it, callers read it
 * through the typed getters, and the remove methods let a caller take the status fields out before
 * passing the rest on.
 */
package com.brinerio.dao.model;

import com.brinerio.api.base.PierResultConst;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class DbResult extends HashMap<String, Object> {

	private static final long serialVersionUID = 7960321829965222285L;
	
	public static final String KEY_STATUS_CODE="status_code";
	public static final String KEY_STATUS_MESSAGE="status_message";
	public static final String KEY_HTTP_CODE="http_code";
	private static final String KEY_ITEMS="items"; 
	
	/**
	 * Stores the number as its decimal string, e.g. 200 becomes "200", so getStatusCode and
	 * isSuccess compare text.
	 */
	public void setStatusCode(int statusCode){
		put(KEY_STATUS_CODE,String.valueOf(statusCode));
	}
	
	public String getStatusCode(){
		return (String)get(KEY_STATUS_CODE);
	}
	
	public String getStatusMessage(){
		return (String) get(KEY_STATUS_MESSAGE);
	}
	
	/**
	 * Falls back to PierResultConst.OK when the key is absent or empty; a non-numeric value makes
	 * Integer.parseInt throw NumberFormatException.
	 */
	public int getHttpCode(){
		String httpCode=(String)get(KEY_HTTP_CODE);
		if(StringUtils.isNotEmpty(httpCode)){
			return Integer.parseInt(httpCode);
		}else{
			return PierResultConst.OK;
		}
	}

	public String removeStatusCode(){
		return (String) remove(KEY_STATUS_CODE);
	}
	
	public String removeStatusMessage(){
		return (String) remove(KEY_STATUS_MESSAGE);
	}

	/**
	 * Same fallback as getHttpCode, but the entry is gone afterwards.
	 */
	public int removeHttpCode(){
		String httpCode=(String) remove(KEY_HTTP_CODE);
		if(StringUtils.isEmpty(httpCode)){
			return PierResultConst.OK;
		}else{
			return Integer.parseInt(httpCode);
		}
	}
	
	public void putStatusMessage(String message){
		put(KEY_STATUS_MESSAGE,message);
	}

	public void putHttpCode(String httpCode){
		put(KEY_HTTP_CODE,httpCode);
	}

	@SuppressWarnings("unchecked")
	public List<Map<String,String>> getItems(){
		return (List<Map<String, String>>) get(KEY_ITEMS);
	}

	@SuppressWarnings("unchecked")
	public List<Map<String,String>> addAll(DbResult dbResult){
        // Appends the other result's items to this result's list in place. When this result has no
        // list yet, it keeps the other result's list object itself; when the other has none, this
        // list stays as it is.
        List<Map<String, String>> newItems=dbResult.getItems();
        List<Map<String, String>> originalItems=(List<Map<String, String>>)get(KEY_ITEMS);
        if(originalItems==null){
            put(KEY_ITEMS,newItems);
        }else if(newItems!=null){
            originalItems.addAll(newItems);
            put(KEY_ITEMS,originalItems);
        }
        return (List<Map<String, String>>)get(KEY_ITEMS);
    }
	@SuppressWarnings("unchecked")
	public String getItemKey(String itemKey){
        for(Map<String,String> map:((List<Map<String, String>>) get(KEY_ITEMS))){
            if(map.containsKey(itemKey)){
                return map.get(itemKey);
            }
        }
        return null;
    }

	@SuppressWarnings("unchecked")
	public List<Map<String,String>> getItems(int index){
		return (List<Map<String,String>>) get(KEY_ITEMS+String.valueOf(index));
	}
	
    public boolean isSuccess() {
        String statusCode=getStatusCode();
        if(StringUtils.isNotEmpty(statusCode)&&PierResultConst.CODE_OK.equals(statusCode)){
            return true;
        }else{
            return false;
        }
    }

}
