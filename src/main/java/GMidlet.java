/*
 * MIDlet entry point. The constructor loads strings and reads application properties into statics,
 * substituting defaults for any that are absent. The first startApp builds the MainCanvas, shows
 * it and runs it on its own thread; later calls only reshow and resume it. Helpers open URLs
 * through platformRequest, fetch the records page over HTTP and send SMS messages through WMA. For
 * SMS, the address and text pass through static fields to run(), which a fresh thread executes
 * while sendSms polls smsBusy.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class GMidlet extends MIDlet implements Runnable {
	static GMidlet instance = null;
	static MainCanvas screen = null;
	
	public static String version = "0.0.0";
	public static String siteUrl = null;
        public static String scoreUrl = null;
        public static String smsAddress;
	public static String code;
	public static String shortNumber;
        public static String shortNumber1;
        public static String shortNumber3;
	public static String smsPort;
	public static String smsText;
	public static String paymentText;
	public static String noSms;

	public static String requestResult = "";

	static boolean smsSent = false;
	static boolean smsBusy = false;
	
        public static String paymentText1 = "";
        public static String paymentText3 = "";
        
        public static String inviteUrl = "http://wap.vendor.example/hangman/";        
	
	public GMidlet () {
                try {
                        // A failed load is printed and construction continues with the properties
                        // below.
                        Strings.load("/lng");
                } catch (IOException ex) {
                        ex.printStackTrace();
                }

		version = getAppProperty("MIDlet-Version");
		if(version == null)
			version = new String("1.0.0");

		smsPort = null;
                
                noSms = getAppProperty("No-SMS");
		if(noSms == null)
			noSms = new String("0");


		shortNumber = getAppProperty("Short-Number");
		if(shortNumber == null)
			shortNumber = new String("1000");

		shortNumber1 = getAppProperty("Short-Number1");
		if(shortNumber1 == null)
			shortNumber1 = new String("1001");

		shortNumber3 = getAppProperty("Short-Number3");
		if(shortNumber3 == null){
			// Falls back to the resolved Short-Number value, so this is "1000" only when both
			// properties are absent.
			shortNumber3 = shortNumber;
                }
                
		code = getAppProperty("Code");
		if(code == null)
			code = new String("rib");
                

		// Reads the same Code property as code, but defaults to a single space instead.
		smsText = getAppProperty("Code");
		if(smsText == null)
			smsText = new String(" ");

		paymentText = getAppProperty("Payment-Text");
		if(paymentText == null)
			paymentText = new String("3 u.e. bez nalogov");

                paymentText1 = getAppProperty("Payment-Text1");
                if(paymentText1 == null)
                        paymentText1 = "1 u.e. bez nalogov";
                
                paymentText3 = getAppProperty("Payment-Text3");
                if(paymentText3 == null)
                        paymentText3 = "3 u.e. bez nalogov";

        	inviteUrl = getAppProperty("InviteURL");
	        if(inviteUrl == null)
	                inviteUrl = "http://wap.vendor.example/hangman/";
                                
		
		loadUrls();
	}
	
	public final void loadUrls() {
                siteUrl = getAppProperty("SiteURL");
                if (siteUrl == null) {
		    siteUrl = new String("http://wap.vendor.example/games/");
                }

                scoreUrl = getAppProperty("ScoreURL");
                if (scoreUrl == null) {
                    scoreUrl = new String("http://wap.vendor.example/hangman/");
                }
	}
	
	/**
	 * A true result from platformRequest means the MIDlet must exit before the platform handles
	 * the URL, so the app then destroys itself. An exception sets MainCanvas.succeeded to true and
	 * a normal return sets it to false.
	 */
	public final void openSite() {
	    if(siteUrl != null) {
			boolean b = false;
		    try
		    {
				b = platformRequest(siteUrl);
				Thread.sleep(100);
				MainCanvas.succeeded = false;
		    }
		    catch (Exception e)
		    {
                        MainCanvas.succeeded = true;
		    }
			if(b)
				destroyApp(true);
	    }
	}

        /**
         * Follows the same flow as openSite for a caller-supplied URI; a null URI does nothing.
         */
        public final void openUrl(String uri) {
                if(uri != null) {
                        boolean b = false;
                        try
                        {
                                    b = platformRequest(uri);
                                    Thread.sleep(100);
                                    MainCanvas.succeeded = false;
                        }
                        catch (Exception e)
                        {
                            MainCanvas.succeeded = true;
                        }
                        if(b)
                                    destroyApp(true);
                }
        }

	/**
	 * Reads the online records page at scoreUrl with an HTTP GET and keeps its text in
	 * requestResult, or a short error text when the page can't be read.
	 */
	public final void sendRequest() {
		HttpConnection c = null;
		InputStream is = null;
		try {
			c = (HttpConnection) Connector.open(scoreUrl);
			// A non-200 status is thrown so it reaches the same error text as a failed connection.
			if (c.getResponseCode() != HttpConnection.HTTP_OK)
				throw new IOException("HTTP " + c.getResponseCode());
			is = c.openInputStream();
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			byte[] buf = new byte[512];
			int n;
			while ((n = is.read(buf)) >= 0)
				page.write(buf, 0, n);
			// Decoding only after all bytes are collected keeps multi-byte UTF-8 characters that
			// are split across 512-byte reads intact.
			requestResult = new String(page.toByteArray(), "UTF-8");
		} catch (Exception e) {
			requestResult = "\u041e\u0448\u0438\u0431\u043a\u0430 \u0441\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u044f";
		}
		// Closing runs after both outcomes, and close failures are ignored.
		try {
			if (is != null) is.close();
			if (c != null) c.close();
		} catch (Exception e) {}
	}

	public final void startApp() {
		// startApp also runs when the MIDlet resumes from pause, so the static instance tells the
		// first start from a resume.
		if(instance == null) {
			instance = this;
			screen = new MainCanvas();
			Display.getDisplay(this).setCurrent(screen);
			new Thread(screen).start();
		}
		else {
			Display.getDisplay(this).setCurrent(screen);
			screen.resume();
		}	
	}

	public final void pauseApp() {
		// Pauses the canvas only when it is not already marked paused.
		if(!screen.paused)
			screen.pause();
        }

    public final void destroyApp(boolean unconditional) {

		MainCanvas.clearRedraw();
	
		instance = null;
		screen = null;
		
		notifyDestroyed();
    }
    
	// Sends the message on a background thread and waits until it has finished
	public static boolean sendSms(String phoneNumber, String payload) {
                // run() reads smsAddress and smsText, so the caller's values are put there for the
                // send and the previous ones are restored afterward.
                String oldSmsAddress = smsAddress;
                String oldSmsText = smsText;
		smsAddress = phoneNumber;
                smsText = payload;
		// Set before the thread starts, so the wait loop below cannot see a stale false and return
		// early.
		smsBusy = true;
		// Uses the running MIDlet as the Runnable, so startApp must have set instance first.
		new Thread(instance).start();
		while(smsBusy) {
			try {
				Thread.sleep(10);
			} catch (Exception e) {
			}
		}
		smsAddress = oldSmsAddress;
                smsText = oldSmsText;
	
		return smsSent;
	}
    
    public void run() {
    	boolean sendError = false;
    	MessageConnection messageconnection = null;
		String s;
    	if(smsPort == null)
			s = new StringBuffer().append("sms://").append(smsAddress).toString();
    	else
    		s = new StringBuffer().append("sms://").append(smsAddress).append(":").append(smsPort).toString();
    	try
    	{
                        System.out.println("--------------------");
                        System.out.println("address: " + s);
                        System.out.println("SMS_TXT:" + smsText);
                        System.out.println("--------------------");
	    	messageconnection = (MessageConnection)Connector.open(s);
            TextMessage textmessage = (TextMessage) messageconnection.newMessage(MessageConnection.TEXT_MESSAGE);
            textmessage.setAddress(s);
            textmessage.setPayloadText(smsText);
		    messageconnection.send(textmessage);
        } catch(Exception e){
                        sendError = true;
        }

        try {
		    if(messageconnection != null) messageconnection.close();
       	} catch(Exception e){}

        if (!sendError) {
		    smsSent = true;
	    } else {
	            smsSent = false;
        }

        // Cleared last, after smsSent is set, so sendSms reads the result of this send.
        smsBusy = false;
	}



}
