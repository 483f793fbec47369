/*
 * The MQTT broker of the SDK's stand-in: Debian's mosquitto on 127.0.0.1:18830 (mosquitto.conf),
 * started when nothing listens there yet and stopped with this process, and the stand-in's own
 * client that publishes the storage server's changes to it.
 */
package sdk;

import java.io.File;
import java.io.IOException;
import java.net.Socket;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

class Broker {

	static final int PORT = 18830;

	private MqttClient publisher;

	Broker() {
		if (!running()) {
			try {
				Process mosquitto = new ProcessBuilder("mosquitto", "-c", new File("stubs/sdk/mosquitto.conf").getAbsolutePath())
						.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
				Runtime.getRuntime().addShutdownHook(new Thread(mosquitto::destroy));
				for (int wait = 0; wait < 50 && !running(); wait++) {
					Thread.sleep(100);
				}
			} catch (IOException | InterruptedException e) {
				System.err.println("SDK stand-in: no MQTT broker (" + e + "): clients will poll");
			}
		}
	}

	static boolean running() {
		try (Socket socket = new Socket("127.0.0.1", PORT)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Publishes with QoS 1; without a broker the change is only kept, and the clients poll. */
	synchronized void publish(String topic, byte[] payload) {
		try {
			if (publisher == null || !publisher.isConnected()) {
				publisher = new MqttClient("tcp://127.0.0.1:" + PORT, "sdk-stand-in-" + System.nanoTime(), new MemoryPersistence());
				publisher.connect();
			}
			MqttMessage message = new MqttMessage(payload);
			message.setQos(1);
			publisher.publish(topic, message);
		} catch (MqttException e) {
			System.err.println("SDK stand-in: not published to " + topic + ": " + e);
		}
	}
}
