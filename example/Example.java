/*
 * The library as a caller uses it. example/run.sh builds the library, starts MariaDB and
 * both stand-ins, and runs this with the JVM options the APNs gateway stand-in needs.
 */
import com.brinerio.dao.IPhoneHelper;
import com.brinerio.dao.model.ACHResponse;
import com.brinerio.dao.model.APNSMessage;
import com.brinerio.util.ACHTransferServiceUtil;
import com.brinerio.util.APNSUtil;
import com.brinerio.util.dao.SpUtil;

import java.util.Arrays;

public class Example {

	public static void main(String[] args) throws Exception {
		// Any devInfo but "0" gets the one shared test factory; DbTest expects this number to
		// parse into 13912345678 and CN.
		IPhoneHelper phones = SpUtil.getFactory("1").getHelper();
		System.out.println("parsePhoneNum(8613912345678) = " + Arrays.toString(phones.parsePhoneNum("8613912345678")));
		System.out.println("prefixPhoneNum(US, 2125550123) = " + phones.prefixPhoneNum("US", "2125550123"));
		// devInfo "0" builds the production factory on first use, and later calls get the same
		// instance.
		System.out.println("getMessage(404) in production = " + SpUtil.getFactory("0").getResolver().getMessage("404"));
		// null params call get_countries with no arguments, and execute fills the status message
		// and HTTP code before the items are read.
		System.out.println("get_countries = " + SpUtil.execute("1", "get_countries", null).getItems());

		// The arguments are devInfo, sender, recipient and template id, so the inbox row lands in
		// the test schema.
		APNSUtil.sendMessage("1", "u1", "u2", "1");
		System.out.println("sendMessage(u1 to u2, template 1) sent");
		APNSMessage message = new APNSMessage();
		message.setFromUser("u3");
		message.setToUser("u4");
		message.setMessageSubject("Card");
		message.setMessageAPNS("Your new card is on its way");
		APNSUtil.sendCustomMessage("1", message);
		System.out.println("sendCustomMessage(u3 to u4) sent");
		// Sends template 1 from u1 to every other user, taking the recipients two per page.
		APNSUtil.sendMessageMass("1", "u1", "1", 2);
		System.out.println("sendMessageMass(u1 to everyone, template 1, pages of 2) sent");

		for (String devInfo : new String[] { "0", "1" }) {
			// With devInfo "0" the transfer posts to ach.url; with "1" AchTransferTest expects
			// success without any call.
			ACHResponse response = ACHTransferServiceUtil.transfer("12345678", "021000021", "87654321", "011000015", 25.5, devInfo);
			System.out.println("transfer(dev_info " + devInfo + ") = " + response.getCode() + ": " + response.getMessage());
		}
		System.exit(0);
	}

}
