/*
 * Checks ACHTransferServiceUtil.transfer on both sides of the environment switch. With the
 * stubs/AchGateway.java process running, production calls (devInfo "0") get its pending or fail
 * answer. With ach.url pointed at a closed port, a test call still succeeds while a production
 * call fails. The second test changes the shared configuration and puts the old value back in
 * finally.
 */
package com.brinerio;

import static org.junit.Assert.*;

import com.brinerio.config.ConfigUtil;
import com.brinerio.dao.model.ACHResponse;
import com.brinerio.dao.model.ACHResponseCode;
import com.brinerio.util.ACHTransferServiceUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;

/**
 * Production transfers go to the ACH service (stubs/AchGateway.java), others do not.
 */
public class AchTransferTest {

	@Test
	public void productionTransferIsAnsweredByTheAchService() throws Exception {
		// Runs the single-file source with the same JVM; merging stderr into stdout leaves one
		// stream to read.
		Process service = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/AchGateway.java")
				.redirectErrorStream(true).start();
		try {
			// Blocks until the service prints its first line, so the transfer does not race the
			// server binding its port.
			assertTrue(new BufferedReader(new InputStreamReader(service.getInputStream())).readLine().contains("listening"));
			ACHResponse good = ACHTransferServiceUtil.transfer("12345678", "021000021", "87654321", "011000015", 25.5, "0");
			assertEquals(ACHResponseCode.PENDING, good.getCode());
			assertEquals("Transfer of 25.5 from 12345678 to 87654321 queued", good.getMessage());
			// 021000021 has the weighted sum 0+14+1+0+0+0+0+14+1 = 30, but ending in 2 makes it
			// 31, which is not a multiple of ten, so the service answers fail.
			ACHResponse badRouting = ACHTransferServiceUtil.transfer("12345678", "021000022", "87654321", "011000015", 25.5, "0");
			assertEquals(ACHResponseCode.FAIL, badRouting.getCode());
		} finally {
			service.destroy();
		}
	}

	@Test
	public void onlyProductionCallsTheServiceAndAnUnreachableOneFails() {
		String url = ConfigUtil.getString("ach.url", null);
		// Port 1 gives a production call nothing to connect to.
		ConfigUtil.getConfig().setProperty("ach.url", "http://localhost:1/ach/transfer");
		try {
			ACHResponse test = ACHTransferServiceUtil.transfer("12345678", "021000021", "87654321", "011000015", 25.5, "1");
			// devInfo "1" must not touch the network: the answer is SUCESS even though the URL
			// cannot be reached.
			assertEquals(ACHResponseCode.SUCESS, test.getCode());
			assertEquals("sucessful", test.getMessage());
			ACHResponse unreachable = ACHTransferServiceUtil.transfer("12345678", "021000021", "87654321", "011000015", 25.5, "0");
			assertEquals(ACHResponseCode.FAIL, unreachable.getCode());
			assertNotNull(unreachable.getMessage());
		} finally {
			// ConfigUtil holds one configuration for the whole JVM, so the URL must be restored
			// for later tests.
			ConfigUtil.getConfig().setProperty("ach.url", url);
		}
	}

}
