/*
 * Maps a status code to its description and HTTP code, as read from the get_error stored procedure
 * through the invoker. The constructor calls the loader with a null code, so every complete row it
 * returns is cached up front. Lookups check the shared map first and, on a miss, query the
 * procedure for that one code, caching the first row if all three columns are present. resolveCode
 * ties both lookups to a DbResult. Procedure failures are logged and treated as a miss, so callers
 * get null.
 */
package com.brinerio.dao;

import com.brinerio.dao.model.DbResult;
import com.brinerio.dao.model.Param;
import com.brinerio.dao.sp.IProcedureInvoker;

import java.sql.Types;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class CodeResolver implements ICodeResolver {

	private static final String KEY_CODE = "code";
	private static final String KEY_MESSAGE = "desc";
	private static final String KEY_HTTP_CODE = "http_code";

	private static final Logger LOG = Logger.getLogger(CodeResolver.class);

	/**
	 * Written at startup and again on each miss that finds a row, so request threads share it
	 * through a synchronized map.
	 */
	private final Map<String, HttpCode> codeMessages = Collections.synchronizedMap(new HashMap<>(256));

	private final IProcedureInvoker invoker;

	public CodeResolver(IProcedureInvoker invoker) {
		super();
		this.invoker = invoker;
		getMessageFromDb(null);// 预加载
	}

	@Override
	public String getMessage(String statusCode) {
		HttpCode httpCode = codeMessages.get(statusCode);
		String message = null;
		// A miss, including a code the database lacks, calls the procedure every time, because
		// nothing is cached for rows that are not found or are incomplete.
		if (httpCode == null) {
			httpCode = getMessageFromDb(statusCode);
			if (httpCode != null) {
				message = httpCode.getDesc();
			}
		} else {
			message = httpCode.getDesc();
		}
		return message;
	}

	@Override
	public String getHttpCode(String statusCode) {
		HttpCode httpCode = codeMessages.get(statusCode);
		String http_code = null;
		if (httpCode == null) {
			httpCode = getMessageFromDb(statusCode);
			if (httpCode != null) {
				http_code = httpCode.getHttp_code();
			}
		} else {
			http_code = httpCode.getHttp_code();
		}
		return http_code;
	}

	/**
	 * Returns null on the preload path, on a null or empty item list and on any exception, which
	 * is logged here and not passed on.
	 */
	private HttpCode getMessageFromDb(String statusCode) {
		try {
			Map<String, Param> params = new HashMap<>();
			params.put("errcode", new Param(Types.INTEGER, statusCode));

			DbResult result = invoker.execute("get_error", params, DbResult.class, null);
			List<Map<String, String>> codes = result.getItems();
			if (codes != null && codes.size() > 0) {
				// A null code marks the preload: every row goes through composeHttpCode and null
				// is returned, so the constructor's call yields nothing.
				if (statusCode == null) {
					// 初始化，预加载
					for (Map<String, String> codePair : codes) {
						composeHttpCode(codePair);
					}
					LOG.info("---> 初始化 CodeResolver.class, 共 " + codeMessages.size() + " 项 errorCode items.");
					return null;
				} else {
					// Only the first row is used, and composeHttpCode returns null for it if any
					// column is missing.
					return composeHttpCode(codes.get(0));
				}
			}
		} catch (Exception e) {
			LOG.error("访问error code message时出现错误", e);
		}
		return null;
	}

	private HttpCode composeHttpCode(Map<String, String> codePair) {
		HttpCode httpCode = null;
		String code = codePair.get(KEY_CODE);
		String message = codePair.get(KEY_MESSAGE);
		String http_code = codePair.get(KEY_HTTP_CODE);

		// Rows lacking the code, desc or http_code column are skipped, so neither lookup finds
		// them in the map.
		if (code != null && message != null && http_code != null) {
			httpCode = new HttpCode();
			httpCode.setDesc(message);
			httpCode.setHttp_code(http_code);
			codeMessages.put(code, httpCode);
		}

		return httpCode;
	}
	
	private static class HttpCode {
		private String http_code;
		private String desc;

		public String getHttp_code() {
			return http_code;
		}

		public void setHttp_code(String http_code) {
			this.http_code = http_code;
		}

		public String getDesc() {
			return desc;
		}

		public void setDesc(String desc) {
			this.desc = desc;
		}
	}

	@Override
	public void resolveCode(DbResult result) {
		String statusCode  = result.getStatusCode();
		// An empty or null status code leaves the result untouched. getMessage runs first and
		// caches a found code, so getHttpCode then reads the map and a miss costs one procedure
		// call, not two.
		if (StringUtils.isNotEmpty(statusCode)) {
			result.putStatusMessage(getMessage(statusCode));
			result.putHttpCode(getHttpCode(statusCode));
		}
	}

}
