/*
 * Stand-in for the phone's SMS sending, used in place of microemu-jsr-120's empty class of the same
 * name (it must come first on the classpath). It sends nothing over a network: each message is
 * appended as one line, "address text", to the outbox file named by the system property
 * sms.outbox (default: sms-outbox.txt in the working folder). Like a phone, it refuses an address
 * that holds no phone number.
 */
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation {

	private String address;

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
		String number = name.substring("sms://".length());
		if (number.indexOf(':') >= 0) {
			number = number.substring(0, number.indexOf(':'));
		}
		if (!number.matches("\\+?[0-9]+")) {
			throw new IOException("not a phone number: " + name);
		}
		address = name;
		return this;
	}

	public Message newMessage(String type) {
		return newMessage(type, address);
	}

	public Message newMessage(String type, String address) {
		if (!TEXT_MESSAGE.equals(type)) {
			throw new IllegalArgumentException("only text messages: " + type);
		}
		Text message = new Text();
		message.setAddress(address);
		return message;
	}

	public void send(Message message) throws IOException {
		Writer out = new OutputStreamWriter(new FileOutputStream(System.getProperty("sms.outbox", "sms-outbox.txt"), true), "UTF-8");
		try {
			out.write(message.getAddress() + " " + ((TextMessage) message).getPayloadText() + "\n");
		} finally {
			out.close();
		}
	}

	public int numberOfSegments(Message message) {
		return 1;
	}

	public Message receive() throws IOException {
		throw new IOException("receiving is not supported");
	}

	public void setMessageListener(MessageListener listener) {
	}

	public void close() {
	}

	private static class Text implements TextMessage {
		private String address;
		private String text;

		public String getAddress() {
			return address;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		public Date getTimestamp() {
			return null;
		}

		public String getPayloadText() {
			return text;
		}

		public void setPayloadText(String text) {
			this.text = text;
		}
	}
}
