/*
 * Exercises the database layer through SpUtil against the PIER_TEST schema: how factories are set
 * up per environment, procedure calls that map result sets, dates and OUT or INOUT parameters into
 * a DbResult, and custom result mappers. It also checks status code lookup, DbResult merging and
 * phone number parsing. createMappingProcedure installs test_mapping once per class, and inboxRows
 * is shared with ApnsTest for before and after counts. Configuration changes are reverted in
 * finally because ConfigUtil holds one configuration for the JVM.
 */
package com.brinerio;

import static org.junit.Assert.*;

import com.brinerio.config.ConfigUtil;
import com.brinerio.dao.IDbAbstractFactory;
import com.brinerio.dao.IPhoneHelper;
import com.brinerio.dao.PhoneHelper;
import com.brinerio.dao.TestDbAbstractFactory;
import com.brinerio.dao.model.DbResult;
import com.brinerio.dao.model.Direction;
import com.brinerio.dao.model.Param;
import com.brinerio.dao.sp.ProcedureInvokerImpl;
import com.brinerio.util.DateUtil;
import com.brinerio.util.dao.SpUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Procedure calls, status codes and phone numbers against the MariaDB that db/start.sh starts.
 */
public class DbTest {

	@BeforeClass
	public static void createMappingProcedure() throws Exception {
		// Uses the test factory's pool, so the procedure is created in the test schema.
		try (Connection con = SpUtil.getFactory("1").getDataSource().getConnection();
				Statement st = con.createStatement()) {
			// CREATE OR REPLACE lets the class run again. test_mapping returns three result sets,
			// one status row, the day and the country codes, and adds one day to the INOUT stamp,
			// so each mapping can be checked.
			st.execute("CREATE OR REPLACE PROCEDURE test_mapping(IN _day DATE, INOUT _stamp TIMESTAMP)"
					+ " BEGIN SELECT 200 AS status_code; SELECT _day AS day; SELECT code FROM countries;"
					+ " SET _stamp = _stamp + INTERVAL 1 DAY; END");
		}
	}

	/** Inbox rows of one user in PIER_TEST, or of all users when toUser is null. */
	static int inboxRows(String toUser) throws Exception {
		try (Connection con = SpUtil.getFactory("1").getDataSource().getConnection();
				PreparedStatement ps = con.prepareStatement("SELECT COUNT(*) FROM inbox WHERE ? IS NULL OR to_user = ?")) {
			// The same value is bound twice, so one statement counts one user's rows, or every row
			// when toUser is null, because ? IS NULL is then true.
			ps.setString(1, toUser);
			ps.setString(2, toUser);
			ResultSet rs = ps.executeQuery();
			rs.next();
			return rs.getInt(1);
		}
	}

	private static Map<String, Param> inboxParams(String toUser) {
		Map<String, Param> params = new HashMap<>();
		for (String in : new String[] { "_from_user", "_to_user", "_message_detail", "_message_abstract", "_subject", "_image_url" }) {
			// Every VARCHAR input gets x except _to_user, so only the recipient varies between
			// calls.
			params.put(in, new Param(Types.VARCHAR, in.equals("_to_user") ? toUser : "x"));
		}
		params.put("_template_id", new Param(Types.INTEGER, ""));
		params.put("_page_id", new Param(Types.INTEGER, ""));
		// OUT parameters come back keyed without their leading underscore, as the inbox_id check
		// below shows.
		params.put("_inbox_id", new Param(Direction.OUT, Types.CHAR, ""));
		params.put("_status_code", new Param(Direction.OUT, Types.INTEGER, ""));
		params.put("_device_token", new Param(Direction.OUT, Types.VARCHAR, ""));
		params.put("_badge", new Param(Direction.OUT, Types.INTEGER, ""));
		return params;
	}

	@Test
	public void factoriesWireEachEnvironmentOnce() {
		// "0" is production, while "1" and "2" both get the single test factory, which assertSame
		// checks.
		IDbAbstractFactory produce = SpUtil.getFactory("0");
		IDbAbstractFactory test = SpUtil.getFactory("1");
		assertSame(test, SpUtil.getFactory("2"));
		assertEquals("PIER_DB", produce.getSchemaName());
		assertEquals("PIER_TEST", test.getSchemaName());
		assertEquals("OK", produce.getResolver().getMessage("200"));
		// The CN prefix turns 13912345678 into +8613912345678.
		assertEquals("+8613912345678", produce.getHelper().prefixPhoneNum("CN", "13912345678"));
	}

	@Test
	public void missingSchemaKeyFallsBackForThePoolToo() {
		// With the schema key gone, a new factory must still build a pool URL ending in /PIER_TEST
		// and resolve codes, so the fallback covers both.
		ConfigUtil.getConfig().clearProperty("db.test.schema");
		try {
			TestDbAbstractFactory factory = new TestDbAbstractFactory();
			assertTrue(((org.apache.tomcat.jdbc.pool.DataSource) factory.getDataSource()).getUrl().endsWith("/PIER_TEST"));
			assertEquals("OK", factory.getResolver().getMessage("200"));
		} finally {
			ConfigUtil.getConfig().setProperty("db.test.schema", "PIER_TEST");
		}
	}

	@Test
	public void executeListsItemsAndResolvesOutStatus() throws Exception {
		List<String> codes = new ArrayList<>();
		// get_countries takes no arguments, and each item is one row keyed by column name.
		for (Map<String, String> item : SpUtil.execute("1", "get_countries", null).getItems()) {
			codes.add(item.get("code"));
		}
		assertTrue(codes.containsAll(Arrays.asList("CN", "US")));

		// nobody is not a seeded user, so add_inbox_message reports 404 through its _status_code
		// OUT parameter.
		int before = inboxRows("nobody");
		DbResult result = SpUtil.execute("1", "add_inbox_message", inboxParams("nobody"));
		assertEquals("404", result.getStatusCode());
		// The resolver derives the message and the HTTP code from the 404 status.
		assertEquals("User not found", result.getStatusMessage());
		assertEquals(404, result.getHttpCode());
		// _inbox_id is stored as inbox_id and holds empty text.
		assertEquals("", result.get("inbox_id"));
		assertFalse(result.containsKey("_inbox_id"));
		// An unchanged count shows that a 404 stores no row.
		assertEquals(before, inboxRows("nobody"));
	}

	@Test
	public void resultSetsDatesAndInoutParamsAreMapped() throws Exception {
		Map<String, Param> params = new HashMap<>();
		// DATE and TIMESTAMP inputs are passed as text and parsed with DateUtil's patterns before
		// binding.
		params.put("_day", new Param(Types.DATE, "2026-01-02"));
		params.put("_stamp", new Param(Direction.INOUT, Types.TIMESTAMP, "2026-01-02 03:04:05"));
		ProcedureInvokerImpl invoker = (ProcedureInvokerImpl) SpUtil.getFactory("1").getInvoker();

		// Without names, the first result set gives status 200, the day row becomes getItems() and
		// the three country rows getItems(1).
		DbResult result = invoker.execute("test_mapping", params, DbResult.class, null);
		assertEquals("200", result.getStatusCode());
		// Dates come back as epoch milliseconds in text, the digits DateUtil.parse reads straight
		// back.
		assertEquals(String.valueOf(DateUtil.parse("2026-01-02")), result.getItems().get(0).get("day"));
		assertEquals(3, result.getItems(1).size());
		// The INOUT stamp returns one day later than it was sent, under the key stamp.
		assertEquals(String.valueOf(DateUtil.parse("2026-01-03 03:04:05")), result.get("stamp"));

		// Names go to the sets after the status set in order: _days is stored as days and the next
		// set as countries. Named sets replace items, so getItems() is null.
		DbResult named = invoker.execute("test_mapping", params, DbResult.class, new String[] { "_days", "countries" });
		assertEquals(1, ((List<?>) named.get("days")).size());
		assertEquals(3, ((List<?>) named.get("countries")).size());
		assertNull(named.getItems());

		// This text matches none of DateUtil's patterns, so ParseException reaches the caller.
		params.put("_day", new Param(Types.DATE, "2nd of January"));
		try {
			invoker.execute("test_mapping", params, DbResult.class, null);
			fail("a text that is no date must not be bound");
		} catch (java.text.ParseException expected) {
		}
	}

	@Test
	public void customResultTypesNeedARegisteredMapper() throws Exception {
		ProcedureInvokerImpl invoker = (ProcedureInvokerImpl) SpUtil.getFactory("1").getInvoker();
		// The mapper receives the call statement, item names and OUT parameters, and this one
		// counts the rows of the first result set, 3 for get_countries.
		invoker.getMapperFactory().registerMapper(Integer.class, (cs, itemNames, outParams) -> {
			ResultSet rs = cs.getResultSet();
			int rows = 0;
			while (rs.next()) {
				rows++;
			}
			return rows;
		});
		assertEquals(Integer.valueOf(3), invoker.execute("get_countries", null, Integer.class, null));

		int before = inboxRows("u2");
		try {
			// Long has no registered mapper, so the call must throw; the unchanged count below
			// shows that no inbox row for u2 remains.
			invoker.execute("add_inbox_message", inboxParams("u2"), Long.class, null);
			fail("an unregistered class must fail");
		} catch (Exception expected) {
		}
		assertEquals(before, inboxRows("u2"));
	}

	@Test
	public void statusCodesResolveFromGetError() {
		// An unknown code such as 999 resolves to a null message.
		assertEquals("Server error", SpUtil.getFactory("1").getResolver().getMessage("500"));
		assertEquals("404", SpUtil.getFactory("1").getResolver().getHttpCode("404"));
		assertNull(SpUtil.getFactory("1").getResolver().getMessage("999"));

		DbResult result = new DbResult();
		// A fresh DbResult reports HTTP 200 before any status is set.
		assertEquals(200, result.getHttpCode());
		// setStatusCode takes an int, while removeStatusCode returns text, so 200 comes back as
		// "200".
		result.setStatusCode(404);
		assertFalse(result.isSuccess());
		SpUtil.getFactory("1").getResolver().resolveCode(result);
		assertEquals(404, result.removeHttpCode());
		assertEquals("User not found", result.removeStatusMessage());
		result.setStatusCode(200);
		assertTrue(result.isSuccess());
		assertEquals("200", result.removeStatusCode());
	}

	@Test
	public void resultItemsMergeAndLookUp() {
		Map<String, String> first = new HashMap<>();
		first.put("a", "1");
		Map<String, String> second = new HashMap<>();
		second.put("b", "2");
		DbResult one = new DbResult();
		DbResult other = new DbResult();
		other.put("items", new ArrayList<>(Arrays.asList(first)));
		// addAll merges the other result's items: after the second list is merged there are two,
		// and merging an empty DbResult keeps two.
		one.addAll(other);
		other.put("items", new ArrayList<>(Arrays.asList(second)));
		assertEquals(2, one.addAll(other).size());
		assertEquals(2, one.addAll(new DbResult()).size());
		// getItemKey searches the items: b is found in the second item and c in none, giving null.
		assertEquals("2", one.getItemKey("b"));
		assertNull(one.getItemKey("c"));
		one.put("items2", other.getItems());
		// The key items2 is what getItems(2) reads, and the very same list object comes back.
		assertSame(other.getItems(), one.getItems(2));
	}

	@Test
	public void phoneNumbersParseAndPrefix() {
		IPhoneHelper helper = SpUtil.getFactory("1").getHelper();
		// The leading 86 resolves to CN and leaves the national number.
		assertArrayEquals(new String[] { "13912345678", "CN" }, helper.parsePhoneNum("8613912345678"));
		// The 011 international prefix followed by 1 resolves to US.
		assertArrayEquals(new String[] { "2125550123", "US" }, helper.parsePhoneNum("01112125550123"));
		// 86 followed only by 139 gives null.
		assertNull(helper.parsePhoneNum("86139"));
		assertEquals("+12125550123", helper.prefixPhoneNum("US", "2125550123"));
		// A number already carrying the CN code does not get it a second time.
		assertEquals("+8613912345678", helper.prefixPhoneNum("CN", "8613912345678"));
		// A number starting with + is returned unchanged even for the unknown country XX, but
		// without + an unknown country throws.
		assertEquals("+447700900123", helper.prefixPhoneNum("XX", "+447700900123"));
		try {
			helper.prefixPhoneNum("XX", "7700900123");
			fail("an unknown country must throw");
		} catch (RuntimeException expected) {
		}
		// parseOutPhoneNum strips + or 011 and the country code, leaving the national number.
		assertEquals("13912345678", PhoneHelper.parseOutPhoneNum("+8613912345678", true));
		assertEquals("2125550123", PhoneHelper.parseOutPhoneNum("+12125550123", true));
		assertEquals("13912345678", PhoneHelper.parseOutPhoneNum("0118613912345678", true));
	}

}
