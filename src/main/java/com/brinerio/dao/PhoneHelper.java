/*
 * Splits phone numbers into a local number and a country code, and adds country prefixes. It uses
 * country rows that the constructor loads once from the get_countries procedure. Each row is
 * stored under its code and supplies a prefix and an expected local-number length. If loading
 * fails the map stays empty, so parsePhoneNum returns null and prefixPhoneNum throws for any
 * number not starting with a plus.
 */
package com.brinerio.dao;

import com.brinerio.dao.model.DbResult;
import com.brinerio.dao.sp.IProcedureInvoker;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class PhoneHelper implements IPhoneHelper {

	private static final Logger LOG = Logger.getLogger(PhoneHelper.class);

	private static final String KEY_CODE = "code";
	private static final String KEY_PHONE_PREFIX = "phone_prefix";
	private static final String KEY_PHONE_SIZE = "phone_size";

	private final Map<String, Map<String, String>> countryMap = new HashMap<>();

	public PhoneHelper(IProcedureInvoker invoker) {
		super();

		try {
			DbResult result = invoker.execute("get_countries", null, DbResult.class, null);
			for (Map<String, String> item : result.getItems()) {
				countryMap.put(item.get(KEY_CODE), item);
			}
			LOG.info("---> 初始化 PhoneHelper.class, 共 " + countryMap.size() + " 项 country items.");
		} catch (Exception e) {
			LOG.error("预加载get_countries时发生错误", e);
		}
	}

	/**
	 * Numbers of ten characters or fewer come back unchanged. For example, "+12125550123" has
	 * twelve characters, and dropping "+1" leaves ten, so "2125550123" is returned. After "01" or
	 * "+1", a "186" followed by exactly eleven characters yields those eleven.
	 */
	public static String parseOutPhoneNum(String s, boolean newlogic) {

		if (s.length() <= 10) {
			return s;
		}

		if (s.startsWith("+86")) {
			return s.substring(3);
		}

		// OLD STYLE PROCESS

		if (s.startsWith("01") || s.startsWith("+1")) {
			if (s.substring(2).length() == 10) {// 去掉前面的两位后只剩10位
				return s.substring(2);
			}

			if (s.substring(2).startsWith("186") && s.substring(2).substring(3).length() == 11) {
				return s.substring(2).substring(3);
			}

			return s;
		}

		return s;
	}

	/**
	 * Parse phone's country.
	 * 解析电话号码所属国家
	 * @param phoneNum
	 * @return
	 */
	@Override
	public String[] parsePhoneNum(String phoneNum) {
		// Rows are tried in HashMap order and the first whose prefix and length both match wins,
		// so overlapping prefixes can resolve to either country.
		for (Map<String, String> item : countryMap.values()) {
			try {
				String prefix = item.get(KEY_PHONE_PREFIX);
				// A row with a missing prefix, or a missing or non-numeric size, throws here. The
				// error is logged and that row is skipped.
				int size = Integer.parseInt(item.get(KEY_PHONE_SIZE));
				if (phoneNum.startsWith(prefix)) {
					String phone = phoneNum.substring(prefix.length());
					if (phone.length() == size) {
						return new String[] { phone, item.get(KEY_CODE) };
					}
				} else if (phoneNum.startsWith("011" + prefix)) {
					String phone = phoneNum.substring(("011" + prefix).length());
					if (phone.length() == size) {
						return new String[] { phone, item.get(KEY_CODE) };
					}
				}
			} catch (Exception e) {
				LOG.error("解析电话号码时发生错误", e);
			}
		}
		return null;
	}

	/**
	 * Prefix phone number.
	 * 给电话号码加前缀。注意已加过前缀的号码不会重复添加
	 * @param countryCode
	 * @param phone
	 * @return
	 */
	@Override
	public String prefixPhoneNum(String countryCode, String phone) {
		// A number starting with a plus is returned before the country is looked up, so an unknown
		// country code does not throw for it.
		if (phone.startsWith("+")) {
			return phone;
		}
		Map<String, String> item = countryMap.get(countryCode);
		if (item != null) {
			String prefix = item.get(KEY_PHONE_PREFIX);
			// A phone that already begins with the prefix digits only gains a plus: prefix 86 and
			// phone "8613800000000" give "+8613800000000".
			if (!phone.startsWith(prefix)) {
				return "+" + prefix + phone;
			}else{
				return "+" + phone;//already prefixed!
			}
		}
		throw new RuntimeException("Unknow country code): " + countryCode);
	}
	
}
