package com.brinerio.util.dao;

import com.brinerio.dao.IDbAbstractFactory;
import com.brinerio.dao.ProduceDbAbastractFactory;
import com.brinerio.dao.TestDbAbstractFactory;
import com.brinerio.dao.model.DbResult;
import com.brinerio.dao.model.Param;

import java.util.Map;

/**
 * Hands out one factory per environment: devInfo "0" is production, any other value test.
 */
public class SpUtil {

	private static IDbAbstractFactory produceFactory;
	private static IDbAbstractFactory testFactory;

	public static synchronized IDbAbstractFactory getFactory(String devInfo) {
		if ("0".equals(devInfo)) {
			if (produceFactory == null) {
				produceFactory = new ProduceDbAbastractFactory();
			}
			return produceFactory;
		}
		if (testFactory == null) {
			testFactory = new TestDbAbstractFactory();
		}
		return testFactory;
	}

	/**
	 * Runs the procedure for a DbResult, then fills its status message and HTTP code.
	 */
	public static DbResult execute(String devInfo, String proName, Map<String, Param> params) throws Exception {
		IDbAbstractFactory factory = getFactory(devInfo);
		DbResult result = factory.getInvoker().execute(proName, params, DbResult.class, null);
		factory.getResolver().resolveCode(result);
		return result;
	}

}
