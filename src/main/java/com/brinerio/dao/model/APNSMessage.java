/*
 * Holds one free-text push: sender, recipient, inbox subject, abstract and detail, and the shorter
 * text that goes to the device. It is a plain bean with no checks of its own; ApnsTest shows
 * APNSUtil.sendCustomMessage reading it and writing the shortened device text and the detail back
 * into it.
 */
package com.brinerio.dao.model;

/**
 * A free-text push: the inbox texts plus the shorter text that goes to the device.
 */
public class APNSMessage {

	private String fromUser;
	/**
	 * ApnsTest expects sendCustomMessage to store nothing when this is null, while
	 * sendCustomMessageMass takes null and reaches every other user.
	 */
	private String toUser;
	private String messageSubject;
	/**
	 * Callers in ApnsTest leave abstract and detail null; the stored row then holds the shortened
	 * device text in both.
	 */
	private String messageAbstract;
	private String messageDetail;
	/**
	 * ApnsTest expects this to be cut in place: 100 characters starting with a Chinese one become
	 * 64, and 200 Latin ones become 128.
	 */
	private String messageAPNS;

	public String getFromUser() {
		return fromUser;
	}

	public void setFromUser(String fromUser) {
		this.fromUser = fromUser;
	}

	public String getToUser() {
		return toUser;
	}

	public void setToUser(String toUser) {
		this.toUser = toUser;
	}

	public String getMessageSubject() {
		return messageSubject;
	}

	public void setMessageSubject(String messageSubject) {
		this.messageSubject = messageSubject;
	}

	public String getMessageAbstract() {
		return messageAbstract;
	}

	public void setMessageAbstract(String messageAbstract) {
		this.messageAbstract = messageAbstract;
	}

	public String getMessageDetail() {
		return messageDetail;
	}

	public void setMessageDetail(String messageDetail) {
		this.messageDetail = messageDetail;
	}

	public String getMessageAPNS() {
		return messageAPNS;
	}

	public void setMessageAPNS(String messageAPNS) {
		this.messageAPNS = messageAPNS;
	}

}
