package z.playw.planet51racer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import game.racer.GameCanvas;

public class Mid extends MIDlet implements Runnable
{
	public static Mid instance;
	public static byte[] pattern = new byte[] {1, 0, 1, 0, 1, 0, 1, 0, 1, 3, 1, 3, 1, 3, 1, 4, 1, 2};

	public static int highScores[] = null;
	public static int unlockedLevel = 0;
	
	public static String version;
	
	
	private static Display display;
	private static GameCanvas canvas;

  	private static String zedId = "";
	private static String profileKey = "";
	private static String profileToken = "";
	private static long startTime = 0;
	
	private static int defaultScores[] = { 30000, 25000, 20000, 15000, 10000 };

	private static String gmgUrl, gmgMode;
	private static boolean gmgEnabled = false;
	
	private static String pgServer;
	public static String launchUrl;
	private static String sourceId, sourceCountry, rapsCode, serviceId, zggwOperation;
	private static String optExtendedData;
	private static boolean trackingEnabled = false, extraEnabled = false;
	public static boolean serverEnabled = true;
	public static String mgInfoUrl = "";
	public static int countryIndex = -1;

	public static final String[] languageTitles = new String[] {"LANGUAGE", "LANGUE", "SPRACHE", "LINGUA", "IDIOMA"};
  public static final String[] languageNames = new String[] {"ENGLISH", "FRAN\u00C7AIS", "DEUTSCH", "ITALIANO", "ESPA\u00D1OL"};
  public static String[] languageCodes = new String[] {"en",		  "fr",			    "de",         "it",       "es"};
  
  
	//placeholder XTEA key for the saved data and the launch URL id
	private static int xteaKey[] = new int[] {0, 0, 0, 0};
	
	
	public void startApp()
	{
		if (instance == null)
		{
			display = Display.getDisplay(this);
			
			//a first canvas is created and shown once, then dropped until run() creates the game canvas
			canvas = new GameCanvas();
			GameCanvas.running = false;
			display.setCurrent(canvas);
			canvas.repaint();
			canvas = null;
			
			instance = this;
			display = Display.getDisplay(this);
			new Thread(this).start();
		}
		if (canvas != null)
			display.setCurrent(canvas);
	} 
	
	
	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException
	{
		if (canvas != null)
		{
			canvas.releaseFonts();
			canvas.releaseRace();
			canvas.unloadMenu();
		}
		canvas = null;
	}

	
	public void pauseApp()
	{
		if (canvas!=null) canvas.hideNotify();
	}
	
	
	public void run()
	{
		loadProgress();
		
		version = getAppProperty("MIDlet-Version");
		getAppProperty("pw_cu");
		
		gmgMode = getAppProperty("GMG-Mode");
		if (gmgMode == null) gmgMode = "";
		gmgUrl = getAppProperty("GMG-URL");
		if (gmgUrl == null) gmgUrl = "";
		gmgEnabled = (gmgMode.equals("on") || gmgMode.equals("ON")) && !gmgUrl.equals("");		
		
		zedId = getAppProperty("zedid");
		if (zedId == null) zedId = "";
		serviceId = getAppProperty("serviceid");
		if (serviceId == null) serviceId = "2";
		
		pgServer = getAppProperty("pg_server");
		getAppProperty("pg2_server");
		getAppProperty("pg2_port");
	
		String serviceFlags = getAppProperty("sflags");
		
		sourceId = getAppProperty("sourceid");
		if (sourceId == null) sourceId = "";
		sourceCountry = getAppProperty("sourcecountry");
		if (sourceCountry == null) sourceCountry = "";
		rapsCode = getAppProperty("rapscode");
		if (rapsCode == null) rapsCode = "";
		optExtendedData = getAppProperty("optextendeddata");
		if (optExtendedData == null) optExtendedData = "";
		mgInfoUrl = getAppProperty("mginfourl");
		if (mgInfoUrl == null) mgInfoUrl = "WWW.GAMEPORTAL.EXAMPLE";
		zggwOperation = getAppProperty("zggwoperation");
		if (zggwOperation == null) zggwOperation = "5";
		
		if (serviceFlags != null && serviceFlags.length() >= 3)
		{
			trackingEnabled = serviceFlags.charAt(0) == '1';
			extraEnabled = serviceFlags.charAt(1) == '1';
			serviceFlags.charAt(2);
		}
		
		if (pgServer == null)
		{
			trackingEnabled = false;
			serverEnabled = false;
		}
		
		if (gmgEnabled)
		{
			serverEnabled = true;
			extraEnabled = true;
		}
		
		buildUrl(0);
		
		if (gmgEnabled)
		{
			launchUrl = gmgUrl;
			mgInfoUrl = gmgUrl;
		}
		else
		{
			launchUrl = buildUrl(1);
			
			StringBuffer sb = new StringBuffer();
			
			sb.append(zggwOperation).append('&').append(169).append('&');
			if (zedId != null && !zedId.equals(""))
				sb.append(zedId.substring(0, 3)).append(toHex(encrypt(hexToBytes(zedId.substring(3))), false));//substring is to leave the country code unaffected
			sb.append('&');
			if (rapsCode != null) sb.append(rapsCode);
			sb.append('&');
			if (sourceId != null) sb.append(sourceId);
			sb.append('&');
			if (sourceCountry != null) sb.append(sourceCountry);
			sb.append('&').append(serviceId).append('&');
			if (optExtendedData != null) sb.append(optExtendedData);
		
			String url = launchUrl.toString() + '?' + sb.toString();
			
			System.out.println(url);
			
			launchUrl = url;		
		}
		
		filterMenuItems();

		//figure out the country index
		
		if (countryIndex == -1)
		{
			if (zedId != null && !zedId.equals(""))
			{
				int msisdnCc = Integer.parseInt(zedId.substring(0, 3));
				
				switch (msisdnCc)
				{
				case 1:   countryIndex = 0; break;
				case 44:  countryIndex = 0; break;
				case 353: countryIndex = 0; break;
				case 33:  countryIndex = 1; break;
				case 49:  countryIndex = 2; break;
				case 39:  countryIndex = 3; break;
				case 34:  countryIndex = 4; break;
				case 27:  countryIndex = 0; break;
				}
			}
			if (countryIndex != -1) saveProgress();
				
		}
		
		if (canvas == null)
		{
			canvas = new GameCanvas();
			display.setCurrent(canvas);
		}
		canvas.gameLoop();
		
		try
		{
			destroyApp(true);
			notifyDestroyed();
		}
		catch (MIDletStateChangeException ex) { ex.printStackTrace(); }
		instance = null;
	}
	
	
	public static void saveProgress()
	{
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			dos.write(encodeString(zedId));
			dos.write(encodeString(profileKey));
			dos.write(encodeString(profileToken));
			dos.writeLong(startTime);
			dos.writeInt(countryIndex);
			for (int i=0; i<5; i++) dos.writeInt(highScores[i]);
			dos.writeInt(unlockedLevel);
			
			writeRecord("ud", baos);
			dos.close();
			baos.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	
	private static void loadProgress()
	{
		highScores = new int[5];
		
		try
		{
			DataInputStream dis = openRecord("ud");
			zedId = readString(dis);
			profileKey = readString(dis);
			profileToken = readString(dis);
			startTime = dis.readLong();
			countryIndex = dis.readInt();
			for (int i=0; i<5; i++) highScores[i] = dis.readInt();
			unlockedLevel = dis.readInt();
		}
		catch (Exception ex)
		{
			zedId = "";
			profileKey = "";
			profileToken = "";
			startTime = System.currentTimeMillis();
			countryIndex = -1;
			for (int i=0; i<5; i++) highScores[i] = defaultScores[i];
			unlockedLevel = 0;
			saveProgress();
		}
	}
	
	
	private static byte[] hexToBytes(String hex)
	{
		byte[] bytes = new byte[hex.length() / 2];
		for (int i=0; i<bytes.length; i++)
		{
			int i2 = i<<1;
			bytes[i] = (byte)Integer.parseInt(hex.substring(i2, i2+2), 16);
		}
		return bytes;
	}
	
	
	private static void filterMenuItems()
	{
		short[] items = new short[GameCanvas.menuItems[0].length - (extraEnabled ? 0: 1)];
		short itemCount = 0;
		
		for (int i=0; i<GameCanvas.menuItems[0].length; i++)
		{
			if (!trackingEnabled && GameCanvas.menuItems[0][i] == 13)
				GameCanvas.menuItems[0][i] = 26;
			
			if (extraEnabled || GameCanvas.menuItems[0][i] != 14)
			{
				items[itemCount] = GameCanvas.menuItems[0][i];
				itemCount++;
			}
		}
		
		GameCanvas.menuItems[0] = items;
	}
	
	
	private static String buildUrl(int service)
	{
		StringBuffer sb = new StringBuffer("http://");
		sb.append(pgServer);
		sb.append("/pg/");
		
		switch (service)
		{
			case 0: sb.append("miv3"); break;
			case 1: sb.append("dg"); break;
		}
		
		return sb.toString();
	}
	
	
	//-----------------------------------------------------------------------------
	//################################ ENCRYPTION ################################
	//-----------------------------------------------------------------------------
	
	
	public static void writeRecord(String storeName, ByteArrayOutputStream baos)
	{
		byte[] data = baos.toByteArray();
		
		RecordStore rs = null;
		
		try
		{
			rs = RecordStore.openRecordStore(storeName, true);
			
			RecordEnumeration enumeration = rs.enumerateRecords(null, null, false);
			while (enumeration.hasNextElement())
			{
				rs.deleteRecord(enumeration.nextRecordId());
			}
			
			data = encrypt(data);
			rs.addRecord(data, 0, data.length);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			try { if (rs != null) rs.closeRecordStore(); } catch (Exception ex) { ex.printStackTrace(); }
		}
		
		try { baos.close(); } catch (IOException ex) { ex.printStackTrace(); }
	}
	
	
	public static DataInputStream openRecord(String storeName)
	{
		DataInputStream dis = null;
		
		RecordStore rs = null;
		
		try
		{
			rs = RecordStore.openRecordStore(storeName, false);
			RecordEnumeration enumeration = rs.enumerateRecords(null, null, false);
			
			ByteArrayInputStream bais = new ByteArrayInputStream(decrypt(enumeration.nextRecord()));
			dis = new DataInputStream(bais);
		}
		catch (Exception ex)
		{
			//no readable saved data
			return null;
		}
		finally
		{
			try { if (rs != null) rs.closeRecordStore(); } catch (Exception ex) { ex.printStackTrace(); }
		}
		return dis;
	}
	
	
	private static String readString(DataInputStream dis)
	{
		try
		{
			int length = dis.readByte();
			
			if (length <= 0) return "";

			byte[] bytes = new byte[length];
			
			for (int i=0; i<length; i++)
				bytes[i] = dis.readByte();
			
			return new String(bytes);
		}
		catch (Exception ex) { };
		
		return "";
	}
	
	
	private static byte[] encodeString(String string)
	{
		if (string == null) string = "";
		byte[] stringBytes;
		
		try { stringBytes = string.getBytes("UTF-8"); }
		catch (Exception ex) { stringBytes = string.getBytes();	}
		
		byte[] encoded = new byte[stringBytes.length + 1];
		encoded[0] = (byte)stringBytes.length;
		
		for (int i=0; i<stringBytes.length; i++)
			encoded[i+1] = stringBytes[i];

		return encoded;
	}
	
	
	private static byte[] encrypt(byte[] data)
	{
		int blockCount = data.length / 8;
		int padding = data.length % 8;
		
		if (padding > 0) blockCount++;
		
		byte[] padded = new byte[blockCount * 8];
		
		byte[] output = new byte[padded.length];
		
		System.arraycopy(data, 0, padded, 0, data.length);
		
		for (int i=0; i<blockCount; i++)
		{
			System.arraycopy(cipherBlock(padded, i * 8, false), 0, output, i * 8, 8);
		}
		
		return output;
	}
	

	private static byte[] decrypt(byte[] data)
	{
		byte[] output = new byte[data.length];
		int blockCount = data.length / 8;
		
		for (int i=0; i<blockCount; i++)
		{
			System.arraycopy(cipherBlock(data, i * 8, true), 0, output, i * 8, 8);
		}
		
		return output;
	}
	
	
	private static byte[] cipherBlock(byte[] data, int start, boolean decipher)
	{
		int v0 = data[start++] & 0xff | (data[start++] & 0xff) << 8 | (data[start++] & 0xff) << 16 | data[start++] << 24;
		int v1 = data[start++] & 0xff | (data[start++] & 0xff) << 8 | (data[start++] & 0xff) << 16 | data[start] << 24;
	    
	    final int delta = 0x9E3779B9;
	    int sum;
	    
	    int rounds = 32;

	    if (!decipher)
	    {
		    sum = 0;
		    while (rounds-- > 0)
		    {
		    	v0 += (v1 << 4 ^ v1 >> 5) + v1 ^ (sum + xteaKey[sum & 3]);
		        sum += delta;
		        v1 += (v0 << 4 ^ v0 >> 5) + v0 ^ (sum + xteaKey[(sum>>11) & 3]);
		    }
	    }
	    else
	    {
		    sum = delta * 32;
		    while (rounds-- > 0)
		    {
		        v1 -= (v0 << 4 ^ v0 >> 5) + v0 ^ (sum + xteaKey[(sum>>11) & 3]);
		        sum -= delta;
		        v0 -= (v1 << 4 ^ v1 >> 5) + v1 ^ (sum + xteaKey[sum & 3]);
		    }
	    }
		    
	    byte[] block = new byte[8];
	    block[0] = (byte) (v0);
	    block[1] = (byte) (v0 >>> 8);
	    block[2] = (byte) (v0 >>> 16);
	    block[3] = (byte) (v0 >> 24);
	    block[4] = (byte) (v1);
	    block[5] = (byte) (v1 >>> 8);
	    block[6] = (byte) (v1 >>> 16);
	    block[7] = (byte) (v1 >> 24);
	    return block;
	}

	
	private static String toHex(byte[] data, boolean spaces)
	{
		StringBuffer hex = new StringBuffer(data.length * 2);
		
		for (int i=0; i<data.length; i++)
		{
			int value = data[i] & 0xFF;
			
			if (value < 0x10)
			{
				hex.append('0');
			}
			
			hex.append(Integer.toHexString(value));
		}
		
		return hex.toString().toUpperCase();
	}
	
	
	//maps a key code (either sign) to an index; unlisted codes give 8
	public static char mapKeyCode(int keyCode)
	{
		switch (Math.abs(keyCode))
		{
			case 1: return '\u0005';
			case 2: return '\u0003';
			case 5: return '\u0004';
			case 6: return '\u0006';
			case 8:
			case 23: return '\t';
			case 20: return '\u0002';
			case 21: return '\0';
			case 22: return '\u0001';
			default: return '\b';
		}
	}
	
	
	//-----------------------------------------------------------------------------
	//################################## DATA ##################################
	//-----------------------------------------------------------------------------
	
	public static short[] languageItems = new short[] {0, 1, 2, 3, 4};
	
	public static final int[] minimapCenter = {201, 33}; 
	
	 public static final int[] speechBoxX = {0, 0};
	
	public static final int[] speechBoxY = {112, 112};
	public static final int[] speechBoxWidth = {240, 240};
	public static final int[] speechBoxHeight = {speechBoxWidth[0] / 2, speechBoxWidth[0] / 2};
	
	public static final byte[] outlineCoords = {21, 0, 21, 7, 11, 12, -4, 13, -12, 12, -23, 7, -23, -7, -12, -12, -4, -13, 11, -12, 21, -7, 21, 0};
	
	
	//HUD positions
	
	public static final short[] hudCoords = {3, 15, 116, 46, 132, 38, 37, 52, 130, 2, 13, 15, 36, 9, 97, 24, 128, 47, 201, 39, 3, 50, 37, 67, 58, 50, 92, 67, 66, 44};
	
	public static final int[] coinIconPos = {60, 111};
	
	public static final byte[] probePoints = {-17, -9, 17, -9, 0, -15, -17, 9, 17, 9, 0, 15, -21, 0, 21, 0, 0, -15, 21, 0, 17, -9, -21, 0, 0, 15, -17, 9, -17, -9, 17, 9, 17, -9, 17, 9, 21, 0, -17, -9, -17, 9, -21, 0
												, 0, -15, 0, 15, 17, -9, 17, 9, 21, 0, -17, -9, -17, 9, -21, 0, 0, -15, 0, 15, 21, 0, 0, 15, 17, 9, 0, -15, -21, 0, -17, -9, 17, -9, -17, 9, 17, 9
												, -17, 9, 0, 15, 17, -9, -17, -9, 0, -15, 21, 0, -21, 0, 17, 9, -17, 9, 0, 15, 17, -9, -17, -9, 0, -15, 21, 0, -21, 0, 0, 15, -21, 0, -17, 9, 21, 0
												, 0, -15, 17, -9, 17, 9, -17, -9, -17, 9, -17, -9, -21, 0, 17, 9, 17, -9, 21, 0, 0, 15, 0, -15, -17, 9, -17, -9, -21, 0, 17, 9, 17, -9, 21, 0, 0, 15
												, 0, -15, -21, 0, 0, -15, -17, -9, 0, 15, 21, 0, 17, 9, -17, 9, 17, -9, -17, -9, 17, -9, 0, -15, -17, 9, 17, 9, 0, 15, -21, 0, 21, 0};
	
	static
	{
		//tables built during class setup but not kept
		int[] frameCoords = {50, 0, 56, 0, 56, 17, 200, 17, 56, 0};
		int[] partA_Indices = {1, 0, 2, 3, 4, 5};
		int[] partA_PointsXY = {20, 0, -20, 0, 40, 20};
		byte[] triangleCoords = {-8, 0, 7, 3, 0, 8, 4, 15};
		int[] boundsData = {69, 255, 46, speechBoxY[1] + speechBoxHeight[1] + 9};
		short[] shapeLArmsCoords = {18, 59, 45, 59, 17, 29, 72, 59, 99, 59};
		short[] shapeRArmsCoords = {125, 59, 135, 59, 17, 29, 145, 59, 155, 59}; 
		short[] shapeLegsCoords = {6, 45, 105, 27, 113, 47, 57, 27};
		(new int[1])[0] = 14;
	}
}
