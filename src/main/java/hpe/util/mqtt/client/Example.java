package hpe.util.mqtt.client;

import java.io.FileInputStream;
import java.util.Properties;

/**Example: runs the four jobs of Mqttpublish against a broker, from a folder that holds
 * mqtt.properties and log4j.xml. Arguments: broker URI, AE ID, password.
 */
public class Example
{
	public static void main(String[] args) throws Exception
	{
		String mqttBroker = args[0];
		String aeID = args[1];
		String password = args[2];
		Mqttpublish mqtt = new Mqttpublish();
		System.out.println("uplinkMQTT: " + mqtt.uplinkMQTT(aeID, password, "temperature", mqttBroker, false, aeID));
		System.out.println("uplinkMQTTDecrypt: " + mqtt.uplinkMQTTDecrypt(aeID, password, "temperature", mqttBroker,
				false, aeID, "0004A30B001C0530", "26011BDA"));
		System.out.println("downlinkMQTT: " + mqtt.downlinkMQTT(aeID, password, mqttBroker));
		// The downlink subscription stays open while this waits 5 s on the DC topic
		System.out.println("MQTTDC_Subscribe: " + mqtt.MQTTDC_Subscribe(aeID, password, mqttBroker, false));
		Properties prop = new Properties();
		FileInputStream in = new FileInputStream("mqtt.properties");
		prop.load(in);
		in.close();
		System.out.println("mqtt.downlink.message: " + prop.getProperty("mqtt.downlink.message"));
		// Paho's client threads would keep the JVM alive
		System.exit(0);
	}
}
