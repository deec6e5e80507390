import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender extends Thread implements Runnable {
	private String address;
	private String message;
	public gameSms listener;
	public MessageConnection connection = null;

	/**
	 * Nothing is sent until start runs sendMessage on this thread.
	 */
	public SmsSender(gameSms l, String address, String message) {
		this.address = address;
		this.message = message;
		listener = l;
	}

	public final void run() {
		sendMessage();
	}

	private void sendMessage() {
		try {
			String address = "sms://" + this.address;
			System.out.println("发送地址为:" + address);
			System.out.println("发送内容为:" + message);
			if (connection != null) {
				connection = null;
			}
			if (connection == null) {
				connection = (MessageConnection) Connector.open(address);
			}
			System.out.println("已打开数据流。");
			TextMessage textMessage = (TextMessage) connection
					.newMessage(MessageConnection.TEXT_MESSAGE);
			System.out.println("已设置发送格式。");
			textMessage.setPayloadText(this.message);
			System.out.println("已设置发送内容。");
			connection.send(textMessage);
			System.out.println("发送内容为:" + this.message);
			System.out.println("正在发送……");
			connection.close();
			connection = null;
			listener.smsResult(true);
		} catch (Exception e) {
			listener.smsResult(false);
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (IOException e1) {
			}
			if (connection != null) {
				connection = null;
			}
		}
	}
}
