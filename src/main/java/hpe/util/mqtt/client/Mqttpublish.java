package hpe.util.mqtt.client;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.Random;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.internal.wire.MqttPubAck;
import org.eclipse.paho.client.mqttv3.internal.wire.MqttPublish;

/**This Class is have fucntions to publish the message to the IoT platform,
 * subscribe the topic of the IoT platform and logging applications
 */
public class Mqttpublish implements MqttCallback
{
	/** This is Random Number generator */
	static Random randomno = new Random();
	Properties prop;
	FileInputStream fis;
	FileOutputStream os;
	/**
	 * Overwritten by every connect, so it reflects only the latest client.
	 */
	private boolean mqttConnection;
	String topicReplace;
	String resourcenameReplace;
	String publishTopic;
	String subscribeTopic; 
	String publishMessage;
	
	/**
	 * These hold the payload after each replacement step of the last uplinkMQTTDecrypt call.
	 */
	String changeDevEUI;
	String changeDevAddr;
	String resourcename;
    
	
	// logger Initialization
	static final Logger logger = Logger.getLogger(Mqttpublish.class);
	
	/** 
	 * This method is to publish a message to the IoT platform
	 * 
	 * @param aeID AE ID to authenticate user
	 * @param password Password to authenticate user
	 * @param resourceName Resource Name to be supplied as message. 
	 * 					   If unauthorized it can be a different resourcename.
	 * @param mqttBroker Broker URI to be connected
	 * @param unAuthorized (True for invalid topic. False for valid topic)
	 * @param unAuthAE AE ID to get the topic.
	 * @return True for success. False for Failure.
	 */
	
	
	public boolean uplinkMQTT(String aeID, String password, String resourceName, String mqttBroker, 
			boolean unAuthorized, String unAuthAE) 
	{
			
		//Generate the random Client ID using Random Number Generator
		int r = randomno.nextInt(990)+10;
		// r is 10 to 999 and the suffix is 0 to r-1, so it never exceeds 998; with r = 10 the id
		// is one of publish0 to publish9.
		String publishClientid="publish" +randomno.nextInt(r);
		
		logger.info(mqttBroker);
		logger.info(mqttBroker);
		// A null password throws NullPointerException here, before the try, so the caller gets the
		// exception instead of false. An empty password gives an empty char array.
		int passwordLength =password.length();
		char[] constructedPassword = new char[passwordLength];
		try
			{
				//File input stream for the Property file
				fis = new FileInputStream("mqtt.properties");
				// This local prop shadows the field; the field is only assigned in messageArrived.
				Properties prop = new Properties();
				
				// prop object loaded with the property file
				prop.load(fis);
				fis.close();
					
				// log4j is reconfigured on every call, so the broker log lines before this use
				// whatever configuration was already active.
				DOMConfigurator.configure( "log4j.xml" );
			
				//Construction of MQTTClient
				MqttClient uiotClient =  new MqttClient(mqttBroker, publishClientid);
				// Construction of Connect settings of MQTTClient
				MqttConnectOptions connParameters = new MqttConnectOptions();

				//Setting the username to MQTTClient properties
				connParameters.setUserName(aeID);
				//Setting the password to MQTTClient properties
				for (int passLen = 0; passLen <= (passwordLength-1); passLen++) 
				{
					constructedPassword[passLen] = password.charAt(passLen);
				}
				logger.info("Broker address"+ "\t"+mqttBroker);
				connParameters.setPassword(constructedPassword);
				
				// Setting the clean session
				connParameters.setCleanSession(false);

				// Connect to broker
				logger.info("MQTT Broker is being connecting....\n");
				uiotClient.connect(connParameters);
				
				// Register a callback 
				uiotClient.setCallback(this);
				
				// Check the connection of the broker
				mqttConnection = uiotClient.isConnected();
			
				//If the connection is statified and goes to the if condition
				if(mqttConnection)
				{ 
					//Broker Statu
					logger.info("Broker:"+mqttBroker +"is connected");
					logger.debug("Preparing topic and paylaod"+"\n");
					//Prepare the topic for publish the message
					topicReplace = prop.getProperty("mqtt.uplink.topic");
					logger.debug("Topic from property file"+topicReplace+"\n");
					
					// The two conditions are complementary, so exactly one of them sets
					// publishTopic.
					if (unAuthorized!=true)
					{
						// replaceAll takes a regex replacement string, so a '$' or '\' in aeID is
						// read as a group reference or escape rather than copied.
						publishTopic = topicReplace.replaceAll("AE-ID",aeID);
					}
					if (unAuthorized==true)
					{
						publishTopic = topicReplace.replaceAll("AE-ID",unAuthAE);
					}
					
					logger.info("Topic to which message to be published is"+"\t"+publishTopic+"\n");
					
					//Prepare the message to be published to the broker			
					resourcenameReplace =prop.getProperty("mqtt.uplink.message");
					logger.debug("Payload from property file"+resourcenameReplace);
					publishMessage = resourcenameReplace.replaceAll("resourcename", resourceName);
					logger.info("Payload to be published is:" + "/t" + publishMessage +"\n");
					
					logger.info("Preparing for Publishing message\n");
					// getBytes uses the platform default charset.
					MqttMessage mqttPayload = new MqttMessage(publishMessage.getBytes());
					// This packet is built only for the two log lines; publish below sends
					// mqttPayload itself on publishTopic.
					MqttPublish pub = new MqttPublish("publishMessage",mqttPayload);
					logger.info("Message id"+pub.getMessageId());
					// The property must parse as an int, and Paho accepts only QoS 0, 1 or 2;
					// either failure is an unchecked exception that reaches the caller.
					mqttPayload.setQos(Integer.parseInt(prop.getProperty("mqtt.qos.value")));
					// publish blocks for at most 10000 ms (10 s); a timeout surfaces as
					// MqttException, the client is disconnected and the method returns false.
					uiotClient.setTimeToWait(10000);
					try
					{
						uiotClient.publish(publishTopic, mqttPayload);
					}
					catch(MqttException me)
					{
						// The disconnect below is skipped, so release the client here: no quiescing,
						// and at most 1 s to send the disconnect.
						uiotClient.disconnectForcibly(0, 1000);
						throw me;
					}
					logger.info("Message published"+"\n");
					MqttPubAck puback = new MqttPubAck(pub);
					logger.info("Publish Acknowledgement Details"+puback);
					
					// Disconnect the client
					uiotClient.disconnect();
					logger.info("Disconnected"+"\n");
					return true;
				}
				else 
				{
					logger.info("Broker not connected");
					return false;
				}
			}
		catch(MqttException me) 
		{
			// Only MqttException and IOException become false; other exceptions reach the caller.
			logger.error("Reason Code for the Exception "+ me.getReasonCode());
			logger.error("Description of the Exeception "+ me.getMessage());
			logger.error("loc "+ me.getLocalizedMessage());
			logger.error("cause "+ me.getCause());
			logger.error("excep "+ me);
			me.printStackTrace();
			return false;
		}
		catch(IOException ioe)
		{
			logger.error("IO Exception Occured"+ioe);
			return false;
		}
	}
	
	/** 
	 * This method is to subscribe to the downlink topic of the IoT platform
	 * 
	 * @param aeID AE ID to authenticate user
	 * @param password Password to authenticate user
	 * @param mqttBroker Broker URI to be connected
	 * @return True for success. False for Failure.
	 */
		
	public boolean downlinkMQTT(String aeID, String password, String mqttBroker) throws Exception 
	{
		
		//Generate random client id using random number generator
		int r = randomno.nextInt(990)+10;
		String subscribeClientid="subscribe" +randomno.nextInt(r);
		
		logger.info(mqttBroker);
		int passwordLength =password.length();
		char[] constructedPassword = new char[passwordLength];
		try
		{
			// Creating File input stream
			fis = new FileInputStream("mqtt.properties");
				Properties prop = new Properties();
				prop.load(fis);
				fis.close();
				// Changes only the in-memory copy; prop is never stored here, so the file keeps
				// its earlier value.
				prop.setProperty("mqtt.subscribe.clientid",subscribeClientid);
				
				DOMConfigurator.configure( "log4j.xml" );
				//Construction of MQTTClient
	  		MqttClient uiotClient =  new MqttClient(mqttBroker, subscribeClientid);
	  		// Construction of Connect settings of MQTTClient
	  		MqttConnectOptions connParameters = new MqttConnectOptions();
	  		
	  		connParameters.setUserName(aeID);
	  		for (int passLen = 0; passLen <= (passwordLength-1); passLen++) {
	  			constructedPassword[passLen] = password.charAt(passLen);
	  		}
	  		logger.info("Broker address"+ "\t"+mqttBroker);
	  		connParameters.setPassword(constructedPassword);
	  		// With a clean session the broker drops this subscription once the client disconnects.
	  		connParameters.setCleanSession(true);

	  		logger.info("MQTT Broker is being connecting....\n");
	  		uiotClient.connect(connParameters);
	  		// Set before subscribe so that every message on the topic reaches messageArrived.
	  		uiotClient.setCallback(this);
	  		
	  		mqttConnection = uiotClient.isConnected();

	  		//If the connection is statified go inside the if loop
	  		if(mqttConnection)
	  		{	
	  			logger.info("Broker:"+mqttBroker +"is connected");
	  			logger.info("Preparing topic");
	  			topicReplace = prop.getProperty("mqtt.downlink.topic");
	  			subscribeTopic = topicReplace.replaceAll("AE-ID",aeID);
	  			logger.info("Topic to be subscriber is"+"\t"+subscribeTopic+"\n");
	  			uiotClient.subscribe(subscribeTopic,Integer.parseInt(prop.getProperty("mqtt.qos.value")));
	  			// Returns with the client still connected and subscribed; later messages keep
	  			// rewriting the property file through messageArrived.
	  			return true;
	  		}
	  		else 
	  		{
	  			logger.info("Broker not connected");
	  			return false;
	  		}
		}
		catch(MqttException me) 
		{
			logger.error("Reason Code for the Exception "+ me.getReasonCode());
			logger.error("Description of the Exeception "+ me.getMessage());
			logger.error("loc "+ me.getLocalizedMessage());
			logger.error("cause "+ me.getCause());
			logger.error("excep "+ me);
			me.printStackTrace();
			return false;
		}
		catch(IOException ioe)
		{
			logger.error("IO Exception Occured"+ioe);
			return false;
		}
	}
	
	
	/**
	 * Subscribes to a fixed topic from the property file, with no AE-ID substitution, for 5 s and
	 * then unsubscribes and disconnects. Returns true whether or not a message arrived.
	 */
	public boolean MQTTDC_Subscribe(String aeID, String password, String mqttBroker, boolean unAuthTopic) throws Exception 
	{
		
		//Generate random client id using random number generator
		int r = randomno.nextInt(990)+10;
		String subscribeClientid="subscribe" +randomno.nextInt(r);
		
		logger.info(mqttBroker);
		int passwordLength =password.length();
		char[] constructedPassword = new char[passwordLength];
		try
		{
			// Creating File input stream
			
			fis = new FileInputStream("mqtt.properties");
				Properties prop = new Properties();
				prop.load(fis);
				fis.close();
				prop.setProperty("mqtt.subscribe.clientid.dc",subscribeClientid);
				
				DOMConfigurator.configure( "log4j.xml" );
				//Construction of MQTTClient
	  		MqttClient uiotClient =  new MqttClient(mqttBroker, subscribeClientid);
	  		// Construction of Connect settings of MQTTClient
	  		MqttConnectOptions connParameters = new MqttConnectOptions();
	  		
	  		connParameters.setUserName(aeID);
	  		for (int passLen = 0; passLen <= (passwordLength-1); passLen++) {
	  			constructedPassword[passLen] = password.charAt(passLen);
	  		}
	  		logger.info("Broker address"+ "\t"+mqttBroker);
	  		connParameters.setPassword(constructedPassword);
	  		connParameters.setCleanSession(true);

	  		logger.info("MQTT Broker is being connecting....\n");
	  		uiotClient.connect(connParameters);
	  		uiotClient.setCallback(this);
	  		
	  		mqttConnection = uiotClient.isConnected();

	  		//If the connection is statified go inside the if loop
	  		if(mqttConnection)
	  		{	
	  			logger.info("Broker:"+mqttBroker +"is connected");
	  			logger.info("Preparing topic");
	  			// The two conditions are complementary, so exactly one topic is chosen.
	  			if (unAuthTopic!=true){
	  				subscribeTopic = prop.getProperty("mqtt.dc.subscribe.topic");
	  				logger.info("Topic to be subscriber is"+"\t"+subscribeTopic+"\n");
	  			}
	  			if (unAuthTopic==true){
	  				subscribeTopic = prop.getProperty("mqtt.dc.subscribe.invalidTopic");
	  				logger.info("Topic to be subscriber is"+"\t"+subscribeTopic+"\n");
	  			}
	  			// Stay subscribed for a while, then unsubscribe
	  			uiotClient.subscribe(subscribeTopic,Integer.parseInt(prop.getProperty("mqtt.qos.value")));
	  			// Messages that arrive in these 5 s are handled by messageArrived on the client's
	  			// own thread; an interrupt propagates through "throws Exception".
	  			Thread.sleep(5000);
	  			uiotClient.unsubscribe(subscribeTopic);
	  			uiotClient.disconnect();
	  			return true;
	  		}
	  		else 
	  		{
	  			logger.info("Broker not connected");
	  			return false;
	  		}
		}
		catch(MqttException me) 
		{
			logger.error("Reason Code for the Exception "+ me.getReasonCode());
			logger.error("Description of the Exeception "+ me.getMessage());
			logger.error("loc "+ me.getLocalizedMessage());
			logger.error("cause "+ me.getCause());
			logger.error("excep "+ me);
			me.printStackTrace();
			return false;
		}
		catch(IOException ioe)
		{
			logger.error("IO Exception Occured"+ioe);
			return false;
		}
	}

	/**
	 * Empty, so a lost subscribe connection is neither logged nor retried.
	 */
	public void connectionLost(Throwable arg0) {
		// Connection lost
		
	}
	
	public void deliveryComplete(IMqttDeliveryToken arg0) {
		//It will called after a message is successfully delivered.
		
	}

	@Override
	public void messageArrived(String topic, MqttMessage message) throws Exception 
	{
		
			// Store the received message in the property file
			logger.info("Test"+ message);
			// Rereads the whole file and stores it back with one key changed, so only the latest
			// message is kept. Properties.store also drops comments and key order and writes a
			// timestamp comment line.
			prop = new Properties();
			FileInputStream in = new FileInputStream("mqtt.properties");
			prop.load(in);
			in.close();
			prop.setProperty("mqtt.downlink.message",message.toString());
			os = new FileOutputStream("mqtt.properties");
			try
			{
				prop.store(os,"");
			}
			finally
			{
				os.close();
			}
			logger.info("Message sent to the Property");
			
	}
	
	/**
	 * Same flow as uplinkMQTT, but the payload template also has its devEUI and devADDR
	 * placeholders filled in.
	 */
	public boolean uplinkMQTTDecrypt(String aeID, String password, String resourceName, String mqttBroker, 
			boolean unAuthorized, String unAuthAE,String devEUI,String devAddr) 
	{
			
		//Generate the random Client ID using Random Number Generator
		int r = randomno.nextInt(990)+10;
		String publishClientid="publish" +randomno.nextInt(r);
		
		logger.info(mqttBroker);
		logger.info(mqttBroker);
		int passwordLength =password.length();
		char[] constructedPassword = new char[passwordLength];
		try
			{
				//File input stream for the Property file
				fis = new FileInputStream("mqtt.properties");
				Properties prop = new Properties();
				
				// prop object loaded with the property file
				prop.load(fis);
				fis.close();
					
				DOMConfigurator.configure( "log4j.xml" );
			
				//Construction of MQTTClient
				MqttClient uiotClient =  new MqttClient(mqttBroker, publishClientid);
				// Construction of Connect settings of MQTTClient
				MqttConnectOptions connParameters = new MqttConnectOptions();

				//Setting the username to MQTTClient properties
				connParameters.setUserName(aeID);
				//Setting the password to MQTTClient properties
				for (int passLen = 0; passLen <= (passwordLength-1); passLen++) 
				{
					constructedPassword[passLen] = password.charAt(passLen);
				}
				logger.info("Broker address"+ "\t"+mqttBroker);
				connParameters.setPassword(constructedPassword);
				
				// Setting the clean session
				connParameters.setCleanSession(false);

				// Connect to broker
				logger.info("MQTT Broker is being connecting....\n");
				uiotClient.connect(connParameters);
				
				// Register a callback 
				uiotClient.setCallback(this);
				
				// Check the connection of the broker
				mqttConnection = uiotClient.isConnected();
			
				//If the connection is statified and goes to the if condition
				if(mqttConnection)
				{ 
					//Broker Statu
					logger.info("Broker:"+mqttBroker +"is connected");
					logger.debug("Preparing topic and paylaod"+"\n");
					//Prepare the topic for publish the message
					topicReplace = prop.getProperty("mqtt.uplink.topic");
					logger.debug("Topic from property file"+topicReplace+"\n");
					
					if (unAuthorized!=true)
					{
						publishTopic = topicReplace.replaceAll("AE-ID",aeID);
					}
					if (unAuthorized==true)
					{
						publishTopic = topicReplace.replaceAll("AE-ID",unAuthAE);
					}
					
					logger.info("Topic to which message to be published is"+"\t"+publishTopic+"\n");
					
					//Prepare the message to be published to the broker			
					resourcenameReplace =prop.getProperty("mqtt.uplink.decrypt.message");
					logger.debug("Payload from property file"+resourcenameReplace);
					resourcename = resourcenameReplace.replaceAll("resourcename", resourceName);
					logger.debug("Payload after replacing resource name : " +resourcename);

					changeDevEUI = resourcename.replaceAll("devEUI", devEUI);
					logger.debug("Payload after replacing DevEUI : " +changeDevEUI);
					
					// The three replacements run in this order on the growing string, so a
					// resourceName containing "devEUI" or "devADDR" is itself rewritten by the
					// later steps.
					changeDevAddr = changeDevEUI.replaceAll("devADDR", devAddr);
					logger.info("Payload to be published is:" + "/t" + changeDevAddr +"\n");
					
					logger.info("Preparing for Publishing message\n");
					MqttMessage mqttPayload = new MqttMessage(changeDevAddr.getBytes());
					MqttPublish pub = new MqttPublish("publishMessage",mqttPayload);
					logger.info("Message id"+pub.getMessageId());
					mqttPayload.setQos(Integer.parseInt(prop.getProperty("mqtt.qos.value")));
					uiotClient.setTimeToWait(10000);
					try
					{
						uiotClient.publish(publishTopic, mqttPayload);
					}
					catch(MqttException me)
					{
						// The disconnect below is skipped, so release the client here: no quiescing,
						// and at most 1 s to send the disconnect.
						uiotClient.disconnectForcibly(0, 1000);
						throw me;
					}
					logger.info("Message published"+"\n");
					MqttPubAck puback = new MqttPubAck(pub);
					logger.info("Publish Acknowledgement Details"+puback);
					
					// Disconnect the client
					uiotClient.disconnect();
					logger.info("Disconnected"+"\n");
					return true;
				}
				else 
				{
					logger.info("Broker not connected");
					return false;
				}
			}
		catch(MqttException me) 
		{
			logger.error("Reason Code for the Exception "+ me.getReasonCode());
			logger.error("Description of the Exeception "+ me.getMessage());
			logger.error("loc "+ me.getLocalizedMessage());
			logger.error("cause "+ me.getCause());
			logger.error("excep "+ me);
			me.printStackTrace();
			return false;
		}
		catch(IOException ioe)
		{
			logger.error("IO Exception Occured"+ioe);
			return false;
		}
	}


}
