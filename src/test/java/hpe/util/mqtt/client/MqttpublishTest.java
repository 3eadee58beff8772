/*
 * Integration tests drive Mqttpublish against a local broker and check what actually crosses it. A
 * peer client, connected fresh before each test, records every uplink message into a queue, so
 * uplink tests compare the expected topic and payload with what arrives. Downlink tests publish
 * from the peer and then reread mqtt.properties until the library has written the message there.
 * The last test expects false, not an exception, when the broker port is unreachable or
 * mqtt.properties is absent.
 */
package hpe.util.mqtt.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**Runs in target/test-work, which holds fresh copies of mqtt.properties and log4j.xml,
 * against the mosquitto broker on localhost:1883.
 */
public class MqttpublishTest
{
	static final String BROKER = "tcp://localhost:1883";
	Properties settings;
	MqttClient peer;
	/**
	 * Filled by the peer's callback thread and read by tests through poll with a timeout; each
	 * entry is the topic, a space, then the payload.
	 */
	BlockingQueue<String> arrived = new LinkedBlockingQueue<String>();

	@Before
	public void connectPeer() throws Exception
	{
		settings = load();
		// The nanoTime suffix gives every peer its own client ID, so a broker never confuses it
		// with the previous test's session.
		peer = new MqttClient(BROKER, "test-peer-" + System.nanoTime(), new MemoryPersistence());
		peer.connect();
		// Subscribing here, before any test body publishes, means no uplink message can arrive
		// unrecorded.
		peer.subscribe("uplink/#", (topic, message) -> arrived.add(topic + " " + message));
	}

	@After
	public void closePeer() throws Exception
	{
		peer.disconnect();
		peer.close();
	}

	static Properties load() throws IOException
	{
		Properties prop = new Properties();
		try (FileInputStream in = new FileInputStream("mqtt.properties"))
		{
			prop.load(in);
		}
		return prop;
	}

	String uplinkTopic(String aeID)
	{
		// Fills the template's AE-ID placeholder, so for "ae1" the result is the topic for that
		// AE.
		return settings.getProperty("mqtt.uplink.topic").replace("AE-ID", aeID);
	}

	/** Polls mqtt.properties until it stores the message, at most tries times 100 ms. */
	static boolean stored(String message, int tries) throws Exception
	{
		// Total wait is tries times 100 ms, so 100 tries allows 10 s and 5 tries 0.5 s.
		for (int i = 0; i < tries; i++)
		{
			try
			{
				// The file is reloaded on every try, because the library writes it from its own
				// thread.
				if (message.equals(load().getProperty("mqtt.downlink.message")))
				{
					return true;
				}
			}
			catch (IOException e)
			{
				// the library is rewriting the file
			}
			Thread.sleep(100);
		}
		return false;
	}

	@Test
	public void uplinkPublishesOnOwnOrOtherAETopic() throws Exception
	{
		String payload = settings.getProperty("mqtt.uplink.message").replace("resourcename", "temp");
		assertTrue(new Mqttpublish().uplinkMQTT("ae1", "pw", "temp", BROKER, false, "ae2"));
		assertEquals(uplinkTopic("ae1") + " " + payload, arrived.poll(10, TimeUnit.SECONDS));
		// With the flag true the message goes to the last argument's topic, ae2, while the payload
		// stays the same.
		assertTrue(new Mqttpublish().uplinkMQTT("ae1", "pw", "temp", BROKER, true, "ae2"));
		assertEquals(uplinkTopic("ae2") + " " + payload, arrived.poll(10, TimeUnit.SECONDS));
	}

	@Test
	public void uplinkDecryptFillsDeviceEUIAndAddress() throws Exception
	{
		String payload = settings.getProperty("mqtt.uplink.decrypt.message").replace("resourcename", "temp")
				.replace("devEUI", "0004A30B001C0530").replace("devADDR", "26011BDA");
		assertTrue(new Mqttpublish().uplinkMQTTDecrypt("ae3", "pw", "temp", BROKER, false, "ae4",
				"0004A30B001C0530", "26011BDA"));
		assertEquals(uplinkTopic("ae3") + " " + payload, arrived.poll(10, TimeUnit.SECONDS));
	}

	@Test
	public void downlinkStoresEachArrivingMessage() throws Exception
	{
		String topic = settings.getProperty("mqtt.downlink.topic").replace("AE-ID", "ae5");
		assertTrue(new Mqttpublish().downlinkMQTT("ae5", "pw", BROKER));
		// The nanoTime suffix keeps each expected value distinct, so a value left from a previous
		// message or run cannot pass the check.
		for (String message : new String[] {"first " + System.nanoTime(), "second " + System.nanoTime()})
		{
			peer.publish(topic, message.getBytes(), 1, false);
			assertTrue(stored(message, 100));
		}
	}

	@Test
	public void dcSubscribeStoresMessageWithinFiveSeconds() throws Exception
	{
		String message = "dc " + System.nanoTime();
		ExecutorService thread = Executors.newSingleThreadExecutor();
		Future<Boolean> subscribed = thread.submit(() -> new Mqttpublish().MQTTDC_Subscribe("ae6", "pw", BROKER, false));
		// The subscription starts at some point within the call: publish until the message is stored
		boolean seen = false;
		// Each round publishes once and polls for 0.5 s, stopping when the message is stored or
		// the call has already returned.
		while (!seen && !subscribed.isDone())
		{
			peer.publish(settings.getProperty("mqtt.dc.subscribe.topic"), message.getBytes(), 1, false);
			seen = stored(message, 5);
		}
		assertTrue(subscribed.get(10, TimeUnit.SECONDS));
		thread.shutdown();
		assertTrue(seen);
	}

	@Test
	public void returnsFalseWithoutBrokerOrSettings() throws Exception
	{
		// Port 1 is expected to refuse connections.
		assertFalse(new Mqttpublish().uplinkMQTT("ae1", "pw", "temp", "tcp://localhost:1", false, "ae2"));
		assertFalse(new Mqttpublish().downlinkMQTT("ae1", "pw", "tcp://localhost:1"));
		File settingsFile = new File("mqtt.properties");
		File aside = new File("mqtt.properties.aside");
		// Renaming hides the settings file; the finally block puts it back even when an assertion
		// fails, so later tests still find it.
		assertTrue(settingsFile.renameTo(aside));
		try
		{
			assertFalse(new Mqttpublish().uplinkMQTTDecrypt("ae1", "pw", "temp", BROKER, false, "ae2", "eui", "addr"));
			assertFalse(new Mqttpublish().MQTTDC_Subscribe("ae1", "pw", BROKER, false));
		}
		finally
		{
			assertTrue(aside.renameTo(settingsFile));
		}
	}
}
