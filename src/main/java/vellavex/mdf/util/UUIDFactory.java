/*
 * Builds identifier strings in two ways. createUUID joins three hex parts: the local host address,
 * a shared millisecond timestamp and a counter. generateGUID strips the dashes from a random UUID
 * and uppercases its letters. The static initializer sets the address prefix and starting
 * timestamp before any call, and the counter and timestamp are shared state guarded by the class
 * lock.
 */
package vellavex.mdf.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.UUID;

/**
 * The UUIDFactory creates unique numbers/GUID.
 */
public final class UUIDFactory
{
    protected static InetAddress mAddress = null;
    /**
     * Stays empty if the local host cannot be resolved, so createUUID then starts with the
     * timestamp.
     */
    private static String localAddressHex = "";

    private static long lastTime;
    private static String lastTimeHex;
    private static int counter=0;
   private static final int GUID_LENGTH = 32;
    
    static
    {
        lastTime = System.currentTimeMillis();
        lastTimeHex = Long.toHexString(lastTime);
        try
        {
            mAddress = InetAddress.getLocalHost();
            if (mAddress != null)
            {
                StringBuffer buf = new StringBuffer();
                int add = 0;
                for (byte b : mAddress.getAddress())
                {
                    // Each address byte is shifted into one int; the four bytes of an IPv4 address
                    // fill it exactly.
                    add = (add << 8) + b;
                }
                buf.append(Integer.toHexString(add));
                localAddressHex = buf.toString();
            }
        }
        catch (UnknownHostException ex)
        {
            System.out.println("ERROR: unable to get localhost information.  UUIDs will not be unique.");
        }
    }

	public static String createUUID() {
		StringBuffer buf =
			new StringBuffer(localAddressHex.length() + 24);
		buf.append(localAddressHex);
		
		appendTimestampAndCounter(buf);

		return buf.toString();
	}
	
	private static void appendTimestampAndCounter(StringBuffer buf){
		String localTimeStampHex;
		int localCounter;
		
		// Reading the timestamp and taking the counter under one lock keeps concurrent callers
		// from getting the same pair.
		synchronized(UUIDFactory.class){
			while ((counter == Integer.MAX_VALUE)) {
				// Counter exhausted: wait for a new timestamp and restart counting
				long time = System.currentTimeMillis();
				// Waits until at least 10 ms after the last timestamp, so the restarted counter
				// pairs with a new prefix.
				while (time < (lastTime + 10)) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {

					}
					time = System.currentTimeMillis();
				}

				lastTime = time;
				lastTimeHex = Long.toHexString(lastTime);
				counter = 0;
			}
			localTimeStampHex = lastTimeHex;
			localCounter=counter++;
		}
		
		buf.append(localTimeStampHex);
		// The hex text has no fixed width; for example, counter 26 is appended as "1a".
		buf.append(Integer.toHexString(localCounter));
	}
	
	public static String getMACAddressID(){
		return localAddressHex;
	}
	
	/**
	 * Generates a GUID as a 32 characters uppercase string.
	 * @return The GUID in uppercase without dashes.
	 */
	public static String generateGUID(){
		// The UUID text has 36 characters, 32 hex digits and 4 dashes, so dropping the dashes
		// leaves 32 characters.
		String unconvertedGUID = UUID.randomUUID().toString();
		StringBuffer guidBuffer = new StringBuffer(GUID_LENGTH);
	
		char currentChar;
		for (int i = 0; i<unconvertedGUID.length(); i++){
			currentChar = unconvertedGUID.charAt(i);
			
			switch (currentChar){
			case '-':break;
			case 'a':guidBuffer.append('A');break;
			case 'b':guidBuffer.append('B');break;
			case 'c':guidBuffer.append('C');break;
			case 'd':guidBuffer.append('D');break;
			case 'e':guidBuffer.append('E');break;
			case 'f':guidBuffer.append('F');break;
			default:guidBuffer.append(unconvertedGUID.charAt(i));break;
			}			
		}		
		return guidBuffer.toString();
	}

}
