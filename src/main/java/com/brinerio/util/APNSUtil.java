/*
 * Sends push notifications through one shared APNs connection pool built at class load, choosing
 * the sandbox or production gateway from configuration. Template sends fill [$name] tokens in a
 * loaded template with values from per-field stored procedures, store an inbox row through
 * add_inbox_message, and push only when the database reports CODE_OK. The push uses the device
 * token, badge and inbox id the database returns. Mass sends call add_inbox_message_mass page by
 * page and push one shared payload to each page's tokens. Custom messages are validated and
 * trimmed by formatAPNSMessage first, and every public method catches and logs any Exception, so
 * callers see no failures.
 */
package com.brinerio.util;

import com.notnoop.apns.APNS;
import com.notnoop.apns.ApnsService;
import com.notnoop.apns.ReconnectPolicy;
import com.brinerio.api.base.PierResultConst;
import com.brinerio.config.ConfigUtil;
import com.brinerio.dao.model.APNSMessage;
import com.brinerio.dao.model.DbResult;
import com.brinerio.dao.model.Direction;
import com.brinerio.dao.model.Param;
import com.brinerio.util.dao.SpUtil;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * APNS (Apple Push Notification service)
 */
public class APNSUtil {
	private static Logger LOG = Logger.getLogger(APNSUtil.class);
	/**
	 * Matches tokens of the form [$name]; group 2 is the bare name used as a lookup key, so
	 * "[$amount]" yields "amount". \w allows only letters, digits and underscore, so a token such
	 * as [$first-name] is left in the text unchanged.
	 */
	private static Pattern TEMPLATEPATTERN = Pattern.compile("(\\[\\$(\\w+)\\])");
	/**
	 * Detects any character in the CJK ideograph range U+4E00 to U+9FA5; formatAPNSMessage uses a
	 * match to apply the 64-character limit instead of 128.
	 */
	private static Pattern MESSAGEPATTERN = Pattern.compile("[\\u4e00-\\u9fa5]+");
	/**
	 * Built once in the static block and shared by every send in the class.
	 */
	private static ApnsService APNSSERVICE;

	static {
		// Only an apns.module value of "dev", in any case, selects the sandbox gateway and
		// Certificates_dev.p12; any other value, including a missing setting, selects production.
		// Pool size defaults to 1000 and both timeouts to 60000 when unset. An exception thrown
		// here fails class initialization, so every later use of the class fails as well.
		if ("dev".equalsIgnoreCase(ConfigUtil.getString("apns.module", ""))) {
			APNSSERVICE = APNS
					.newService()
					.asPool(ConfigUtil.getConfig().getInt("apns.pool.size",
							1000))
					.withCert(
							APNSUtil.class.getClassLoader().getResourceAsStream("Certificates_dev.p12"),
							"CERT_PASSWORD_PLACEHOLDER")
					.withConnectTimeout(
							ConfigUtil.getConfig().getInt(
									"apns.connection.timeout", 60000))
					.withReadTimeout(
							ConfigUtil.getConfig().getInt("apns.read.timeout",
									60000))
					.withReconnectPolicy(ReconnectPolicy.Provided.EVERY_NOTIFICATION)
					.withSandboxDestination().build();
		} else {
			APNSSERVICE = APNS
					.newService()
					.asPool(ConfigUtil.getConfig().getInt("apns.pool.size",
							1000))
					.withCert(
							APNSUtil.class.getClassLoader().getResourceAsStream("Certificates_pro.p12"),
							"CERT_PASSWORD_PLACEHOLDER")
					.withConnectTimeout(
							ConfigUtil.getConfig().getInt(
									"apns.connection.timeout", 60000))
					.withReadTimeout(
							ConfigUtil.getConfig().getInt("apns.read.timeout",
									60000))
					.withReconnectPolicy(ReconnectPolicy.Provided.EVERY_NOTIFICATION)
					.withProductionDestination().build();
		}
	}
	
	/**
	 * @param deviceToken 
	 * @param payload will be string content
	 */
	private static void sendMessage(String deviceToken, String payload) {
		try {
			// Push failures are only logged, so callers cannot tell whether the notification was
			// sent.
			APNSSERVICE.push(deviceToken, payload);
		} catch (Exception e) {
			LOG.error("push message to apns error.", e);
		}
	}
	
	/**
	 * @param deviceTokens 
	 * @param payload will be string content
	 */
	private static void sendMessage(Collection<String> deviceTokens, String payload) {
		try {
			// Pushes the same payload to all tokens in the collection with a single call; failures
			// are logged, not rethrown.
			APNSSERVICE.push(deviceTokens, payload);
		}catch(Exception e){
			LOG.error("push message to apns error.", e);
		}
	}
	
	/**
	 * send message according to template info
	 * use predefined procedure to grasp values of placeholder in templates
	 * @param devInfo
	 * @param fromUser
	 * @param toUser
	 * @param templateId
	 */
	public static void sendMessage(String devInfo, String fromUser, String toUser, String templateId) {
		// Runs in a fixed order: fill the template's text fields, store the inbox row, then push.
		// The push reads the filled message_body, so rendering must finish before the payload is
		// built.
		try {
			APNSUtil.LOG.info(toUser);
			Map<String, Param> params = new HashMap<String, Param>();
			Map<String, String> template = MessageTemplateUtil.getTemplate(templateId);
			// Each text field with a non-blank value is rendered by its own procedure; blank
			// fields and keys outside the four cases are skipped. Rendering writes back under the
			// same key, which replaces an existing value and adds no entry to the map being
			// iterated.
			for (Map.Entry<String, String> entry : template.entrySet()) {
				//format message template according to the procedure 
				switch (entry.getKey().toUpperCase()) {
				case "MESSAGE_DETAIL":
					if (StringUtils.isNotBlank(entry.getValue())) {
						getDataFromProcedure(devInfo, fromUser, toUser, entry.getKey(),"procedure_name_detail", template);
					}
					break;
				case "MESSAGE_ABSTRACT":
					if (StringUtils.isNotBlank(entry.getValue())) {
						getDataFromProcedure(devInfo, fromUser, toUser, entry.getKey(),"procedure_name_abstract", template);
					}
					break;
				case "MESSAGE_BODY":
					if (StringUtils.isNotBlank(entry.getValue())) {
						getDataFromProcedure(devInfo, fromUser, toUser, entry.getKey(),"procedure_name_body", template);
					}
					break;
				case "SUBJECT":
					if (StringUtils.isNotBlank(entry.getValue())) {
						getDataFromProcedure(devInfo, fromUser, toUser, entry.getKey(),"procedure_name_subject", template);
					}
					break;
				default:
					break;
				}
			}
			params.clear();
			// Inputs for add_inbox_message. The four OUT entries receive the inbox id, status,
			// device token and badge that the push below reads.
			params.put("_from_user", new Param(Types.CHAR, fromUser));
			params.put("_to_user", new Param(Types.CHAR, toUser));
			params.put("_message_detail", new Param(Types.LONGVARCHAR, template.get("message_detail")));
			params.put("_message_abstract", new Param(Types.VARCHAR, template.get("message_abstract")));
			params.put("_subject", new Param(Types.VARCHAR, template.get("subject")));
			params.put("_template_id", new Param(Types.INTEGER, templateId));
			params.put("_image_url", new Param(Types.VARCHAR, template.get("image_url")));
			params.put("_page_id", new Param(Types.INTEGER, template.get("page_id")));
			params.put("_inbox_id", new Param(Direction.OUT, Types.CHAR, ""));
			params.put("_status_code", new Param(Direction.OUT, Types.INTEGER, ""));
			params.put("_device_token", new Param(Direction.OUT, Types.VARCHAR, ""));
			params.put("_badge", new Param(Direction.OUT, Types.INTEGER, ""));
			//generate inbox to db
			DbResult result = SpUtil.execute(devInfo, "add_inbox_message", params);
			// Push only when the procedure reports CODE_OK. The badge is parsed from its String
			// form, so a missing badge becomes "null" and parseInt throws; the outer catch logs
			// this and no push is sent.
			if (PierResultConst.CODE_OK.equals(result.get("status_code"))) {
				String deviceToken = String.valueOf(result.get("device_token"));
				String payload = APNS
						.newPayload()
						.alertBody(template
								.get("message_body")).badge(Integer.parseInt(String.valueOf(result.get("badge"))))
						.sound("bingbong.aiff").customField("fu", fromUser)
						.customField("ib", String.valueOf(result.get("inbox_id")))
						.customField("pi", template.get("page_id")).build();
				APNSUtil.sendMessage(deviceToken, payload);
			}
			APNSUtil.LOG.info(template.get("message_abstract"));
		} catch (Exception e) {
			APNSUtil.LOG.error("push message to apns error.", e);
		}
	}
	
	/**
	 * send message according to template info
	 * use predefined procedure to grasp values of placeholder in templates
	 * @param devInfo
	 * @param fromUser
	 * @param toUser
	 * @param templateId
	 * @param customParams extra placeholder values merged into the procedure data
	 */
	public static void sendMessage(String devInfo, String fromUser, String toUser, String templateId,Map<String, String> customParams) {
		// Same steps as the four-argument sendMessage, except that customParams are merged into
		// each procedure row before tokens are replaced, so a custom entry overrides a column of
		// the same name.
		try {
			APNSUtil.LOG.info(toUser);
			Map<String, Param> params = new HashMap<String, Param>();
			Map<String, String> template = MessageTemplateUtil.getTemplate(templateId);
			for (Map.Entry<String, String> entry : template.entrySet()) {
				//format message template according to the procedure 
				switch (entry.getKey().toUpperCase()) {
				case "MESSAGE_DETAIL":
					if (StringUtils.isNotBlank(entry.getValue())) {
						getDataFromProcedure(devInfo, fromUser, toUser, entry.getKey(),"procedure_name_detail", template,customParams);
					}
					break;
				case "MESSAGE_ABSTRACT":
					if (StringUtils.isNotBlank(entry.getValue())) {
						getDataFromProcedure(devInfo, fromUser, toUser, entry.getKey(),"procedure_name_abstract", template,customParams);
					}
					break;
				case "MESSAGE_BODY":
					if (StringUtils.isNotBlank(entry.getValue())) {
						getDataFromProcedure(devInfo, fromUser, toUser, entry.getKey(),"procedure_name_body", template,customParams);
					}
					break;
				case "SUBJECT":
					if (StringUtils.isNotBlank(entry.getValue())) {
						getDataFromProcedure(devInfo, fromUser, toUser, entry.getKey(),"procedure_name_subject", template,customParams);
					}
					break;
				default:
					break;
				}
			}
			params.clear();
			params.put("_from_user", new Param(Types.CHAR, fromUser));
			params.put("_to_user", new Param(Types.CHAR, toUser));
			params.put("_message_detail", new Param(Types.LONGVARCHAR, template.get("message_detail")));
			params.put("_message_abstract", new Param(Types.VARCHAR, template.get("message_abstract")));
			params.put("_subject", new Param(Types.VARCHAR, template.get("subject")));
			params.put("_template_id", new Param(Types.INTEGER, templateId));
			params.put("_image_url", new Param(Types.VARCHAR, template.get("image_url")));
			params.put("_page_id", new Param(Types.INTEGER, template.get("page_id")));
			params.put("_inbox_id", new Param(Direction.OUT, Types.CHAR, ""));
			params.put("_status_code", new Param(Direction.OUT, Types.INTEGER, ""));
			params.put("_device_token", new Param(Direction.OUT, Types.VARCHAR, ""));
			params.put("_badge", new Param(Direction.OUT, Types.INTEGER, ""));
			//generate inbox to db
			DbResult result = SpUtil.execute(devInfo, "add_inbox_message", params);
			if (PierResultConst.CODE_OK.equals(result.get("status_code"))) {
				String deviceToken = String.valueOf(result.get("device_token"));
				String payload = APNS
						.newPayload()
						.alertBody(template
								.get("message_body")).badge(Integer.parseInt(String.valueOf(result.get("badge"))))
						.sound("bingbong.aiff").customField("fu", fromUser)
						.customField("ib", String.valueOf(result.get("inbox_id")))
						.customField("pi", template.get("page_id")).build();
				APNSUtil.sendMessage(deviceToken, payload);
			}
			APNSUtil.LOG.info(template.get("message_abstract"));
		} catch (Exception e) {
			APNSUtil.LOG.error("push message to apns error.", e);
		}
	}

	/**
	 * send mass message
	 * seperate messages into several parts according to page info
	 * @param devInfo
	 * @param fromUser
	 * @param templateId
	 * @param limit
	 */
	public static void sendMessageMass(String devInfo, String fromUser, String templateId, int limit) {
		// Renders the template once with an empty toUser, then stores and pushes it in pages of
		// limit recipients. Every recipient on a page gets the same payload, so badge is fixed at
		// 1 and ib is empty instead of a per-inbox id.
		try {
			Map<String, String> template = MessageTemplateUtil.getTemplate(templateId);
			for (Map.Entry<String, String> entry : template.entrySet()) {
				switch (entry.getKey().toUpperCase()) {
				case "MESSAGE_DETAIL":
					if (StringUtils.isNotBlank(entry.getValue())) {
						getDataFromProcedure(devInfo, fromUser, "", entry.getKey(),"procedure_name_detail", template);
					}
					break;
				case "MESSAGE_ABSTRACT":
					if (StringUtils.isNotBlank(entry.getValue())) {
						getDataFromProcedure(devInfo, fromUser, "", entry.getKey(),"procedure_name_abstract", template);
					}
					break;
				case "MESSAGE_BODY":
					if (StringUtils.isNotBlank(entry.getValue())) {
						getDataFromProcedure(devInfo, fromUser, "", entry.getKey(),"procedure_name_body", template);
					}
					break;
				case "SUBJECT":
					if (StringUtils.isNotBlank(entry.getValue())) {
						getDataFromProcedure(devInfo, fromUser, "", entry.getKey(),"procedure_name_subject", template);
					}
					break;
				default:
					break;
				}
			}
			// Seeding count with limit makes the first page run, and each successful page then
			// sets count to the value the procedure returns. With limit 100 and a returned count
			// of 250, pages 1 to 3 run (offsets 0, 100, 200), and page 4 stops because 300 is not
			// below 250. If page 1 fails, count stays at limit and the loop ends; a limit of 0
			// runs no page.
			int count = limit;
			int page_no = 1;
			DbResult result = null;
			while ((page_no - 1) * limit < count) {
				result = addInboxMessageMass(devInfo, fromUser, template, templateId, page_no, limit);
				if ((result != null) && 
						(PierResultConst.CODE_OK.equals(result.get("status_code")))) {
					count = Integer.parseInt(String.valueOf(result.get("count")));
					String payload = APNS
							.newPayload()
							.alertBody(template
									.get("message_body"))
							.badge(1).sound("bingbong.aiff")
							.customField("fu", fromUser).customField("ib", "")
							.customField("pi", template.get("page_id")).build();
					// Tokens come from the rows the procedure returns for this page, one per row.
					APNSUtil.sendMessage(APNSUtil.getDeviceTokens(result), payload);
				}
				page_no++;
			}
		} catch (Exception e) {
			LOG.error("push message to apns error.", e);
		}
	}
	
	/**
	 * send mass message
	 * seperate messages into several parts according to page info
	 * @param devInfo
	 * @param fromUser
	 * @param templateId
	 * @param limit
	 */
	public static void sendMessageMass(String devInfo, String fromUser, String templateId, int limit,Map<String, String> customParams) {
		// Same paging as the four-argument sendMessageMass; only the rendering differs, merging
		// customParams into each procedure row.
		try {
			Map<String, String> template = MessageTemplateUtil.getTemplate(templateId);
			for (Map.Entry<String, String> entry : template.entrySet()) {
				switch (entry.getKey().toUpperCase()) {
				case "MESSAGE_DETAIL":
					if (StringUtils.isNotBlank(entry.getValue())) {
						getDataFromProcedure(devInfo, fromUser, "", entry.getKey(),"procedure_name_detail", template,customParams);
					}
					break;
				case "MESSAGE_ABSTRACT":
					if (StringUtils.isNotBlank(entry.getValue())) {
						getDataFromProcedure(devInfo, fromUser, "", entry.getKey(),"procedure_name_abstract", template,customParams);
					}
					break;
				case "MESSAGE_BODY":
					if (StringUtils.isNotBlank(entry.getValue())) {
						getDataFromProcedure(devInfo, fromUser, "", entry.getKey(),"procedure_name_body", template,customParams);
					}
					break;
				case "SUBJECT":
					if (StringUtils.isNotBlank(entry.getValue())) {
						getDataFromProcedure(devInfo, fromUser, "", entry.getKey(),"procedure_name_subject", template,customParams);
					}
					break;
				default:
					break;
				}
			}
			int count = limit;
			int page_no = 1;
			DbResult result = null;
			while ((page_no - 1) * limit < count) {
				result = addInboxMessageMass(devInfo, fromUser, template, templateId, page_no, limit);
				if ((result != null) && 
						(PierResultConst.CODE_OK.equals(result.get("status_code")))) {
					count = Integer.parseInt(String.valueOf(result.get("count")));
					String payload = APNS
							.newPayload()
							.alertBody(template
									.get("message_body"))
							.badge(1).sound("bingbong.aiff")
							.customField("fu", fromUser).customField("ib", "")
							.customField("pi", template.get("page_id")).build();
					APNSUtil.sendMessage(APNSUtil.getDeviceTokens(result), payload);
				}
				page_no++;
			}
		} catch (Exception e) {
			LOG.error("push message to apns error.", e);
		}
	}

	/**
	 * @param devInfo
	 * @param message checked and formatted before sending
	 */
	public static void sendCustomMessage(String devInfo, APNSMessage message) {
		// formatAPNSMessage throws for a missing sender, recipient, subject or alert text, and the
		// catch below logs it, so nothing is stored or pushed. It also trims the alert text and
		// fills a blank abstract and detail before they are bound.
		try {
			formatAPNSMessage(message, false);
			Map<String, Param> params = new HashMap<>();
			params.put("_from_user", new Param(Types.CHAR, message.getFromUser()));
			params.put("_to_user", new Param(Types.CHAR, message.getToUser()));
			params.put("_message_detail", new Param(Types.LONGVARCHAR, message.getMessageDetail()));
			params.put("_message_abstract", new Param(Types.VARCHAR, message.getMessageAbstract()));
			params.put("_subject", new Param(Types.VARCHAR, message.getMessageSubject()));
			// No template is involved, so template, image and page parameters are bound as empty
			// strings.
			params.put("_template_id", new Param(Types.INTEGER, ""));
			params.put("_image_url", new Param(Types.VARCHAR, ""));
			params.put("_page_id", new Param(Types.INTEGER, ""));
			params.put("_inbox_id", new Param(Direction.OUT, Types.CHAR, ""));
			params.put("_status_code", new Param(Direction.OUT, Types.INTEGER, ""));
			params.put("_device_token", new Param(Direction.OUT, Types.VARCHAR, ""));
			params.put("_badge", new Param(Direction.OUT, Types.INTEGER, ""));
			DbResult result = SpUtil.execute(devInfo, "add_inbox_message", params);
			if (PierResultConst.CODE_OK.equals(result.get("status_code"))) {
				String deviceToken = String.valueOf(result.get("device_token"));
				// The alert uses the possibly shortened APNS text, not the subject or detail.
				String payload = APNS
						.newPayload()
						.alertBody(message.getMessageAPNS())
						.badge(Integer.parseInt(String.valueOf(result.get("badge")))).sound("bingbong.aiff")
						.customField("fu", message.getFromUser())
						.customField("ib", String.valueOf(result.get("inbox_id")))
						.customField("pi", "").build();
				sendMessage(deviceToken, payload);
			}
		} catch (Exception e) {
			LOG.error("push message to apns error.", e);
		}
	}

	/**
	 * @param devInfo
	 * @param message checked and formatted before sending
	 * @param limit segment into several parts according this param
	 */
	public static void sendCustomMessageMass(String devInfo, APNSMessage message, int limit) {
		try {
			// Passing true skips the recipient check, since recipients come from the paged
			// procedure.
			formatAPNSMessage(message, true);
			int count = limit;
			int page_no = 1;
			DbResult result = null;
			// Same paging rule as sendMessageMass: the first page always runs, and the count
			// returned by each successful page decides whether the next one runs.
			while ((page_no - 1) * limit < count) {
				result = addInboxMessageMass(devInfo, message, page_no, limit);
				if ((result != null) && (PierResultConst.CODE_OK.equals(result.get("status_code")))) {
					count = Integer.parseInt(String.valueOf(result.get("count")));
					String payload = APNS
							.newPayload()
							.alertBody(message.getMessageAPNS())
							.badge(1).sound("bingbong.aiff")
							.customField("fu", message.getFromUser())
							.customField("ib", "")
							.customField("pi", "").build();
					APNSUtil.sendMessage(APNSUtil.getDeviceTokens(result), payload);
				}
				page_no++;
			}
		} catch (Exception e) {
			LOG.error("push message to apns error.", e);
		}
	}

	/**
	 * @param map connect to database ,grasp data from procedure
	 * @param template will get message_detail ,message_abstract,message_body at least
	 * @param type 
	 */
	private static void formatMessage(Map<String, String> map, Map<String, String> template, String type) {
		// Replaces every [$name] token in template[type] with map[name] and stores the result back
		// under type; quoteReplacement keeps any $ or \ in a value literal. A token whose name is
		// absent from map yields null, which quoteReplacement rejects with a NullPointerException
		// that reaches the public caller's catch. For "Hi [$name]" with name=Ann, the stored text
		// becomes "Hi Ann".
		String message_template = template.get(type);
		StringBuffer buffer = new StringBuffer();
		Matcher matcher = TEMPLATEPATTERN.matcher(message_template);
		while (matcher.find()) {
			matcher.appendReplacement(buffer, Matcher.quoteReplacement(map.get(matcher.group(2))));
		}
		matcher.appendTail(buffer);
		message_template = buffer.toString();
		template.put(type, message_template);
	}

	/**
	 * @param devInfo
	 * @param fromUser
	 * @param toUser
	 * @param type
	 * @param procedureNameKey procedure_name_detail/procedure_name_abstract/procedure_name_body/procedure_name_subject
	 * @param template
	 * @throws Exception 
	 */
	private static void getDataFromProcedure(String devInfo, String fromUser, String toUser, String type, String procedureNameKey, Map<String, String> template)
			throws Exception {
		// The procedure name is itself read from the template under procedureNameKey; a blank name
		// leaves the field unrendered, with its tokens still in place.
		Map<String, Param> params = new HashMap<>();
		String procedure_name = template.get(procedureNameKey);
		if (StringUtils.isNotBlank(procedure_name)) {
			params.put("_from_user", new Param(Types.CHAR, fromUser));
			params.put("_to_user", new Param(Types.CHAR, toUser));
			DbResult result = SpUtil.execute(devInfo, procedure_name, params);
			// Only the first row supplies values, and its column names are the token names. An
			// empty result makes get(0) throw, which aborts the whole send.
			Map<String, String> map = result.getItems().get(0);
			formatMessage(map, template, type);
		}
	}
	
	/**
	 * @param devInfo
	 * @param fromUser
	 * @param toUser
	 * @param type
	 * @param procedureNameKey procedure_name_detail/procedure_name_abstract/procedure_name_body/procedure_name_subject
	 * @param template
	 * @param customParams extra placeholder values merged into the procedure data
	 * @throws Exception
	 */
	private static void getDataFromProcedure(String devInfo, String fromUser, String toUser, String type, String procedureNameKey, Map<String, String> template,Map<String, String> customParams)
			throws Exception {
		Map<String, Param> params = new HashMap<>();
		String procedure_name = template.get(procedureNameKey);
		if (StringUtils.isNotBlank(procedure_name)) {
			params.put("_from_user", new Param(Types.CHAR, fromUser));
			params.put("_to_user", new Param(Types.CHAR, toUser));
			DbResult result = SpUtil.execute(devInfo, procedure_name, params);
			Map<String, String> map = result.getItems().get(0);
			// Merged after the procedure runs, so custom values overwrite procedure columns of the
			// same name; a null map merges nothing.
			if(customParams != null){
				map.putAll(customParams);
			}
			formatMessage(map, template, type);
		}
	}

	/**
	 * @param message check and format message
	 * @param is_mass 
	 */
	private static void formatAPNSMessage(APNSMessage message, boolean is_mass) throws Exception {
		// Checks run in this order and the first failure throws; toUser is checked only for single
		// sends.
		if (StringUtils.isBlank(message.getFromUser())) {
			throw new Exception("FromUser is missing.");
		}else if ((!is_mass) && (StringUtils.isBlank(message.getToUser()))) {
			throw new Exception("ToUser is missing.");
		}else if (StringUtils.isBlank(message.getMessageSubject())) {
			throw new Exception("MessageSubject is missing.");
		}else if (StringUtils.isBlank(message.getMessageAPNS())) {
			throw new Exception("MessageAPNS is missing.");
		}else {
			// Alert text containing any CJK ideograph is cut to 64 characters, otherwise to 128. A
			// 150-character Latin text keeps its first 128 characters; a 70-character text with
			// one ideograph keeps its first 64.
			Matcher matcher = MESSAGEPATTERN.matcher(message.getMessageAPNS());
			if (matcher.find()) {
				if (message.getMessageAPNS().length() > 64) {
					message.setMessageAPNS(message.getMessageAPNS().substring(0, 64));
				}
			} else if (message.getMessageAPNS().length() > 128) {
				message.setMessageAPNS(message.getMessageAPNS().substring(0, 128));
			}
			// The abstract is filled before the detail so that a blank detail falls back to the
			// abstract, which may itself be the trimmed alert text.
			if (StringUtils.isBlank(message.getMessageAbstract())) {
				message.setMessageAbstract(message.getMessageAPNS());
			}
			if (StringUtils.isBlank(message.getMessageDetail())) {
				message.setMessageDetail(message.getMessageAbstract());
			}
			return;
		}
	}

	/**
	 * @param devInfo
	 * @param fromUser
	 * @param template
	 * @param templateId
	 * @param page_no start from 1
	 * @param limit
	 * @return 
	 */
	private static DbResult addInboxMessageMass(String devInfo, String fromUser, Map<String, String> template, String templateId, int page_no, int limit) {
		// Stores one page of a mass message. The procedure receives page_no and limit and fills
		// count and status_code as OUT values; its rows are later read by getDeviceTokens. Any
		// exception is logged and null is returned, which the paging loop treats as a failed page.
		DbResult result = null;
		try {
			Map<String, Param> params = new HashMap<>();
			params.put("_from_user", new Param(Types.CHAR, fromUser));
			params.put("_message_detail", new Param(Types.LONGVARCHAR, template.get("message_detail")));
			params.put("_message_abstract", new Param(Types.VARCHAR, template.get("message_abstract")));
			params.put("_subject", new Param(Types.VARCHAR, template.get("subject")));
			params.put("_template_id", new Param(Types.INTEGER, templateId));
			params.put("_image_url", new Param(Types.VARCHAR, template.get("image_url")));
			params.put("_page_id", new Param(Types.INTEGER, template.get("page_id")));
			params.put("_page_no", new Param(Types.INTEGER, String.valueOf(page_no)));
			params.put("_limit", new Param(Types.INTEGER, String.valueOf(limit)));
			params.put("_count", new Param(Direction.OUT, Types.INTEGER, ""));
			params.put("_status_code", new Param(Direction.OUT, Types.INTEGER, ""));
			result = SpUtil.execute(devInfo, "add_inbox_message_mass", params);
		} catch (Exception e) {
			LOG.error("There is a error when adding inbox message for mass.", e);
		}
		return result;
	}
	
	/**
	 * @param devInfo
	 * @param message need formatted first
	 * @param page_no start from 1
	 * @param limit
	 * @return
	 */
	private static DbResult addInboxMessageMass(String devInfo, APNSMessage message, int page_no, int limit) {
		// Same as the template version, but bound from an already formatted APNSMessage with empty
		// template, image and page values.
		DbResult result = null;
		try {
			Map<String, Param> params = new HashMap<>();
			params.put("_from_user", new Param(Types.CHAR, message.getFromUser()));
			params.put("_message_detail", new Param(Types.LONGVARCHAR, message.getMessageDetail()));
			params.put("_message_abstract", new Param(Types.VARCHAR, message.getMessageAbstract()));
			params.put("_subject", new Param(Types.VARCHAR, message.getMessageSubject()));
			params.put("_template_id", new Param(Types.INTEGER, ""));
			params.put("_image_url", new Param(Types.VARCHAR, ""));
			params.put("_page_id", new Param(Types.INTEGER, ""));
			params.put("_page_no", new Param(Types.INTEGER, String.valueOf(page_no)));
			params.put("_limit", new Param(Types.INTEGER, String.valueOf(limit)));
			params.put("_count", new Param(Direction.OUT, Types.INTEGER, ""));
			params.put("_status_code", new Param(Direction.OUT, Types.INTEGER, ""));
			result = SpUtil.execute(devInfo, "add_inbox_message_mass", params);
		} catch (Exception e) {
			LOG.error("There is a error when adding inbox message for mass.", e);
		}
		return result;
	}
	
	/**
	 * @param result get device_tokens from result
	 * @return
	 */
	private static List<String> getDeviceTokens(DbResult result){
		// Adds one entry per result row in row order; a row without device_token adds null.
		List<String> deviceTokens = new ArrayList<String>();
		for (Map<String, String> map : result.getItems()) {
			deviceTokens.add(map.get("device_token"));
		}
		return deviceTokens;
	}

}
