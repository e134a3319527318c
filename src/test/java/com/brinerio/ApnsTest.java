/*
 * Drives APNSUtil against the PIER_TEST schema and the stubs/ApnsGateway.java process, checking
 * both the inbox row each send stores and the push line the gateway prints. The gateway starts
 * once per class, and a reader thread copies each of its output lines into PUSHES. Each test
 * records PUSHES.size() before sending, so it only looks at lines that arrive afterwards. Row
 * counts come from DbTest.inboxRows and the newest row from latestRow. Since tests share the
 * database, they compare counts before and after rather than absolute numbers.
 */
package com.brinerio;

import static org.junit.Assert.*;

import com.brinerio.dao.model.APNSMessage;
import com.brinerio.util.APNSUtil;
import com.brinerio.util.dao.SpUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Inbox rows in PIER_TEST and pushes that reach stubs/ApnsGateway.java.
 */
public class ApnsTest {

	/**
	 * Every user but u1; the mass tests expect each of these five to gain exactly one row and one
	 * push.
	 */
	private static final String[] OTHERS_OF_U1 = { "u2", "u3", "u4", "u5", "u6" };
	/**
	 * Written by the reader thread and read by the test thread, hence the synchronized list; it
	 * only grows, so a saved size stays a valid start index.
	 */
	private static final List<String> PUSHES = Collections.synchronizedList(new ArrayList<String>());
	private static Process gateway;

	@BeforeClass
	public static void startGateway() throws Exception {
		gateway = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ApnsGateway.java")
				.redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(gateway.getInputStream(), "UTF-8"));
		// The first line confirms the TLS socket is bound; every later line is one push.
		assertTrue(out.readLine().contains("listening"));
		// Keeps draining the gateway's output so its pipe cannot fill up and block it; the loop
		// ends when destroy closes the stream.
		new Thread(() -> {
			try {
				for (String line; (line = out.readLine()) != null;) {
					PUSHES.add(line);
				}
			} catch (Exception e) {
				// the gateway was stopped
			}
		}).start();
	}

	@AfterClass
	public static void stopGateway() {
		gateway.destroy();
	}

	/** The first push to each user after mark, waiting up to five seconds for them all. */
	private static List<String> awaitPushes(int mark, String... users) throws InterruptedException {
		List<String> found = new ArrayList<>();
		// Polls every 50 ms up to 100 times, five seconds in all, and stops early once every user
		// has a match, since pushes arrive asynchronously.
		for (int i = 0; i < 100 && found.size() < users.length; i++) {
			Thread.sleep(50);
			// Rebuilt on each pass, so a user matched on an earlier pass is not counted twice.
			found.clear();
			// Works on a copy of the lines after mark, so lines added by the reader thread do not
			// change the list during the scan.
			List<String> lines = new ArrayList<>(PUSHES.subList(mark, PUSHES.size()));
			for (String user : users) {
				// the seeded token of u2 is b2 repeated 32 times
				String token = String.join("", Collections.nCopies(32, (char) ('a' + user.charAt(1) - '1') + user.substring(1)));
				for (String line : lines) {
					// The trailing space makes the whole token match, not a prefix of a longer
					// one.
					if (line.startsWith("token=" + token + " ")) {
						found.add(line);
						break;
					}
				}
			}
		}
		return found;
	}

	/**
	 * Returns subject, abstract and detail of the row with the highest inbox_id for the user,
	 * which the tests treat as the newest.
	 */
	private static String[] latestRow(String toUser) throws Exception {
		try (Connection con = SpUtil.getFactory("1").getDataSource().getConnection();
				PreparedStatement ps = con.prepareStatement("SELECT subject, message_abstract, message_detail"
						+ " FROM inbox WHERE to_user = ? ORDER BY inbox_id DESC LIMIT 1")) {
			ps.setString(1, toUser);
			ResultSet rs = ps.executeQuery();
			rs.next();
			return new String[] { rs.getString(1), rs.getString(2), rs.getString(3) };
		}
	}

	/**
	 * Counts per user, in argument order, for before and after comparison.
	 */
	private static int[] rowsOf(String... users) throws Exception {
		int[] rows = new int[users.length];
		for (int i = 0; i < users.length; i++) {
			rows[i] = DbTest.inboxRows(users[i]);
		}
		return rows;
	}

	/**
	 * Leaves abstract and detail null, so only the code under test can fill them.
	 */
	private static APNSMessage message(String from, String to, String subject, String text) {
		APNSMessage message = new APNSMessage();
		message.setFromUser(from);
		message.setToUser(to);
		message.setMessageSubject(subject);
		message.setMessageAPNS(text);
		return message;
	}

	@Test
	public void templatePushFillsPlaceholdersAndReachesTheDevice() throws Exception {
		int rows = DbTest.inboxRows("u2");
		int mark = PUSHES.size();
		// Template 1 from u1 to u2; the placeholders must be filled from the procedure row,
		// putting the sender's display name in the subject, abstract and detail.
		APNSUtil.sendMessage("1", "u1", "u2", "1");
		assertEquals(rows + 1, DbTest.inboxRows("u2"));
		assertArrayEquals(new String[] { "Payment from Alice", "Alice sent you money",
				"Alice sent you a payment, open your wallet to see it." }, latestRow("u2"));
		// get(0) throws if no push for u2 arrived within five seconds, which fails the test.
		String push = awaitPushes(mark, "u2").get(0);
		assertTrue(push.contains("\"alert\":\"Alice sent you a payment\""));
		// The badge must equal the recipient's row count after the insert, rows + 1.
		assertTrue(push.contains("\"badge\":" + (rows + 1)));
		// fu must carry the sender id and pi the value 2, while ib only has to be present as a
		// string.
		assertTrue(push.contains("\"fu\":\"u1\"") && push.contains("\"ib\":\"") && push.contains("\"pi\":\"2\""));
	}

	@Test
	public void customParamsWinOverTheProcedureRow() throws Exception {
		Map<String, String> custom = new HashMap<>();
		custom.put("from_name", "Your bank");
		// The extra map supplies placeholder values, and from_name here must override the value
		// from the procedure row.
		APNSUtil.sendMessage("1", "u1", "u3", "1", custom);
		assertEquals("Payment from Your bank", latestRow("u3")[0]);
	}

	@Test
	public void massTemplatePushStoresARowForEveryRecipientPageByPage() throws Exception {
		int[] rows = rowsOf(OTHERS_OF_U1);
		int mark = PUSHES.size();
		// Pages of 2 split the five recipients into 2, 2 and 1, yet each must still get exactly
		// one row.
		APNSUtil.sendMessageMass("1", "u1", "1", 2);
		int[] after = rowsOf(OTHERS_OF_U1);
		for (int i = 0; i < rows.length; i++) {
			assertEquals(rows[i] + 1, after[i]);
			assertEquals("Payment from Alice", latestRow(OTHERS_OF_U1[i])[0]);
		}
		// Five distinct tokens must appear, one per recipient.
		assertEquals(5, awaitPushes(mark, OTHERS_OF_U1).size());
	}

	@Test
	public void freeTextPushToOneUser() throws Exception {
		int rows = DbTest.inboxRows("u4");
		int mark = PUSHES.size();
		APNSUtil.sendCustomMessage("1", message("u3", "u4", "Hello", "Your card is ready"));
		assertEquals(rows + 1, DbTest.inboxRows("u4"));
		assertArrayEquals(new String[] { "Hello", "Your card is ready", "Your card is ready" }, latestRow("u4"));
		assertTrue(awaitPushes(mark, "u4").get(0).contains("\"alert\":\"Your card is ready\""));
	}

	@Test
	public void freeTextPushToEveryone() throws Exception {
		int[] before = rowsOf(OTHERS_OF_U1);
		int mark = PUSHES.size();
		// A null toUser with the mass call reaches every other user, and pages of 4 split the five
		// recipients into 4 and 1.
		APNSUtil.sendCustomMessageMass("1", message("u1", null, "News", "New fees from May"), 4);
		int[] after = rowsOf(OTHERS_OF_U1);
		for (int i = 0; i < before.length; i++) {
			assertEquals(before[i] + 1, after[i]);
		}
		assertEquals(5, awaitPushes(mark, OTHERS_OF_U1).size());
	}

	@Test
	public void incompleteMessagesAndUnknownTemplatesStoreNothing() throws Exception {
		// null counts the rows of every user, so any insert by the three calls below shows up.
		int rows = DbTest.inboxRows(null);
		APNSUtil.sendCustomMessage("1", message("u1", null, "Hello", "text"));
		APNSUtil.sendCustomMessage("1", message("u1", "u2", null, "text"));
		// The call must return normally, or the test ends before the count check; nothing may be
		// stored for an unknown template either.
		APNSUtil.sendMessage("1", "u1", "u2", "no-such-template");
		assertEquals(rows, DbTest.inboxRows(null));
	}

	@Test
	public void pushTextIsShortenedAndFillsAbstractAndDetail() throws Exception {
		// One Chinese character followed by 99 x characters, 100 in all.
		APNSMessage chinese = message("u1", "u5", "Hi", "付" + String.join("", Collections.nCopies(99, "x")));
		APNSUtil.sendCustomMessage("1", chinese);
		// The shortened text is written back into the same object, so it is read from chinese.
		assertEquals(64, chinese.getMessageAPNS().length());
		assertEquals(chinese.getMessageAPNS(), latestRow("u5")[1]);
		assertEquals(chinese.getMessageAPNS(), latestRow("u5")[2]);

		APNSMessage latin = message("u1", "u5", "Hi", String.join("", Collections.nCopies(200, "y")));
		APNSUtil.sendCustomMessage("1", latin);
		// 200 Latin characters are cut to 128, a higher limit than the 64 seen with a Chinese
		// character.
		assertEquals(128, latin.getMessageAPNS().length());
		assertEquals(latin.getMessageAPNS(), latin.getMessageDetail());
	}

}
