package zz.playw.planet51;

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

public class Mid extends MIDlet implements Runnable {

    public static Mid instance;

    public static String version;

    public static String zedId = "";

    public static String extraId = "";

    public static String extraData = "";

    public static String sourceCountry = "";

    public static String sourceId = "";

    public static String rapsCode = "";

    public static String serviceId = "";

    public static String serviceNumber;

    public static String mgInfoUrl = "";

    public static String extendedData = "";

    public static String gmgMode = "";

    public static String gmgUrl = "";

    public static long savedTime = 0L;

    public static String carrierCode;

    public static String pgServer;

    public static String fetchUrl;

    public static boolean highScoresEnabled = true;

    public static boolean gmgEnabled = false;

    public static boolean cheatsEnabled = false;

    public static short[] languageEntries = new short[]{0, 1, 2, 3, 4};

    public static final String[] languageTitles = {"LANGUAGE", "LANGUE", "SPRACHE", "LINGUA", "IDIOMA"};

    public static final String[] languageNames = {"ENGLISH", "FRAN\u00C7AIS", "DEUTSCH", "ITALIANO", "ESPA\u00D1OL"};

    public static String[] languageTags = new String[]{"en", "fr", "de", "it", "es"};

    public static int countryIndex = -1;

    static int[] key = {0x11111111, 0x22222222, 0x33333333, 0x44444444};

    public static Display display;

    public static Thread thread;

    public static GameScreen canvas;

    public void startApp() {
        if (instance == null) {
            display = Display.getDisplay(this);
            canvas = new GameScreen();
            GameScreen.running = false;
            display.setCurrent(canvas);
            canvas.repaint();
            canvas = null;
            instance = this;
            display = Display.getDisplay(this);
            (thread = new Thread(this)).start();
        }

        if (canvas != null) {
            canvas.hideNotify();
            canvas.showNotify();
            display.setCurrent(canvas);
        }
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        try {
            if (canvas != null) {
                GameScreen.clearFonts();
                canvas.releaseMenu();
                canvas.releaseBanners();
                canvas = null;
            }

        } catch (Exception e) {
        }
    }

    protected final void quit() {
        try {
            GameScreen.gameState = 0;
            GameScreen.menuId = 0;
            GameScreen.screenState = 0;
            GameScreen.splashStep = 0;
            destroyApp(true);
            notifyDestroyed();
        } catch (MIDletStateChangeException e) {
            e.printStackTrace();
        }

        instance = null;
    }

    public void pauseApp() {
        if (canvas != null) {
            canvas.hideNotify();
        }

    }

    public void run() {
        try {
            readProperties();
            if (canvas == null) {
                canvas = new GameScreen();
                display.setCurrent(canvas);
            }

            if (canvas != null) {
                canvas.gameLoop();
            }

            quit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static void saveState() {
        try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();

            DataOutputStream dos = new DataOutputStream(byteOut);

            dos.write(encodeString(zedId));

            dos.write(encodeString(extraId));

            dos.write(encodeString(extraData));

            dos.writeLong(savedTime);

            dos.writeInt(countryIndex);

            saveStream("ud_otr", byteOut);

            dos.close();

            byteOut.close();

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    public static void loadState() {
        try {
            DataInputStream data = openRecord("ud_otr");

            zedId = readString(data);

            extraId = readString(data);

            extraData = readString(data);

            savedTime = data.readLong();

            countryIndex = data.readInt();

        } catch (Exception e) {
            zedId = "";

            extraId = "";

            extraData = "";

            savedTime = System.currentTimeMillis();

            countryIndex = -1;

            saveState();
        }
    }


    public final void readProperties() {
        System.out.println("Check Services");

        loadState();

        version = this.getAppProperty("MIDlet-Version");

        carrierCode = this.getAppProperty("pw_cu");

        if (carrierCode == null) {
            carrierCode = "NONE";
        }

        gmgMode = this.getAppProperty("GMG-Mode");

        if (gmgMode == null) {
            gmgMode = "";
        }

        gmgUrl = this.getAppProperty("GMG-URL");

        if (gmgUrl == null) {
            gmgUrl = "";
        }

        gmgEnabled = (gmgMode.equals("on") || gmgMode.equals("ON")) && !gmgUrl.equals("");

        zedId = this.getAppProperty("zedid");

        if (zedId == null) {
            zedId = "";
        }

        serviceId = this.getAppProperty("serviceid");

        if (serviceId == null) {
            serviceId = "2";
        }

        pgServer = this.getAppProperty("pg_server");

        this.getAppProperty("pg2_server");

        this.getAppProperty("pg2_port");

        String serviceFlags = this.getAppProperty("sflags");

        System.out.println("serviceFlags: " + serviceFlags);

        sourceId = this.getAppProperty("sourceid");

        if (sourceId == null) {
            sourceId = "";
        }

        sourceCountry = this.getAppProperty("sourcecountry");

        if (sourceCountry == null) {
            sourceCountry = "";
        }

        rapsCode = this.getAppProperty("rapscode");

        if (rapsCode == null) {
            rapsCode = "";
        }

        extendedData = this.getAppProperty("optextendeddata");

        if (extendedData == null) {
            extendedData = "";
        }

        mgInfoUrl = this.getAppProperty("mginfourl");

        if (mgInfoUrl == null) {
            mgInfoUrl = "WWW.PORTAL.EXAMPLE";
        }

        serviceNumber = this.getAppProperty("zggwoperation");
        if (serviceNumber == null) {
            serviceNumber = "5";
        }

        if (serviceFlags != null && serviceFlags.length() >= 3) {
            highScoresEnabled = serviceFlags.charAt(0) == '1';
            cheatsEnabled = serviceFlags.charAt(2) == '1';
        }

        serviceUrl(0);

        if (gmgEnabled) {
            fetchUrl = gmgUrl;
            mgInfoUrl = gmgUrl;
        } else {
            fetchUrl = buildUrl(serviceUrl(1));
        }

        filterServices();

        if (countryIndex == -1 && detectCountry() != -1) {
            saveState();
        }
    }

    public static String buildUrl(String baseUrl) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(serviceNumber);
        buffer.append('&');
        buffer.append(145);
        buffer.append('&');
        if (zedId != null && !zedId.equals("")) {
            buffer.append(zedId.substring(0, 3));
            buffer.append(toHex(encryptBytes(fromHex(zedId.substring(3))), false));
        }

        buffer.append('&');
        if (rapsCode != null) {
            buffer.append(rapsCode);
        }

        buffer.append('&');
        if (sourceId != null) {
            buffer.append(sourceId);
        }

        buffer.append('&');
        if (sourceCountry != null) {
            buffer.append(sourceCountry);
        }

        buffer.append('&');
        buffer.append(serviceId);
        buffer.append('&');
        if (extendedData != null) {
            buffer.append(extendedData);
        }

        baseUrl = baseUrl + "?" + buffer.toString();
        System.out.println(baseUrl);
        return baseUrl;
    }

    public static void filterServices() {
        int length = GameScreen.menuTable[0].length;
        if (!gmgEnabled) {
            --length;
        }

        short[] filtered = new short[length];
        int count = 0;

        for (int index = 0; index < GameScreen.menuTable[0].length; ++index) {
            if (!highScoresEnabled && GameScreen.menuTable[0][index] == 13) {
                filtered[count++] = 13;
            } else if (gmgEnabled || GameScreen.menuTable[0][index] != 14) {
                filtered[count++] = GameScreen.menuTable[0][index];
            }
        }

        GameScreen.menuTable[0] = filtered;
    }

    public static String serviceUrl(int serviceMode) {
        StringBuffer buffer = new StringBuffer("http://");
        buffer.append(pgServer);
        buffer.append("/pg/");
        switch (serviceMode) {
            case 0:
                buffer.append("miv3");
                break;
            case 1:
                buffer.append("dg");
                break;
        }

        return buffer.toString();
    }

    public static int detectCountry() {
        if (zedId != null && !zedId.equals("")) {
            int prefix = Integer.parseInt(zedId.substring(0, 3));
            switch (prefix) {
                case 1:
                case 27:
                case 44:
                case 353:
                    countryIndex = 0;
                    break;
                case 33:
                    countryIndex = 1;
                    break;
                case 34:
                    countryIndex = 4;
                    break;
                case 39:
                    countryIndex = 3;
                    break;
                case 49:
                    countryIndex = 2;
            }
            return countryIndex;
        } else {
            return -1;
        }
    }

    public static void saveStream(String name, ByteArrayOutputStream stream) {
        saveRecord(name, stream.toByteArray());

        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void saveRecord(String name, byte[] data) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            RecordEnumeration records = store.enumerateRecords(null, null, false);

            while (records.hasNextElement()) {
                store.deleteRecord(records.nextRecordId());
            }

            byte[] encrypted = encryptBytes(data);
            store.addRecord(encrypted, 0, encrypted.length);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try { if (store != null) store.closeRecordStore(); } catch (Exception e) { e.printStackTrace(); }
        }

    }

    public static DataInputStream openRecord(String name) {
        DataInputStream data = null;
        RecordStore store = null;

        try {

            store = RecordStore.openRecordStore(name, false);

            RecordEnumeration records = store.enumerateRecords(null, null, false);

            data = new DataInputStream(new ByteArrayInputStream(decryptBytes(records.nextRecord())));

        } catch (Exception e) {
            return null;
        } finally {
            try { if (store != null) store.closeRecordStore(); } catch (Exception e) { e.printStackTrace(); }
        }
        return data;
    }

    public static String readString(DataInputStream stream) {
        try {
            byte length = stream.readByte();
            if (length <= 0) {
                return "";
            } else {
                byte bytes[] = new byte[length];

                for (int i = 0; i < length; ++i) {
                    bytes[i] = stream.readByte();
                }

                return new String(bytes, "UTF-8");
            }
        } catch (Exception e) {
            return "";
        }
    }

    // Length-prefixed UTF-8 bytes
    public static byte[] encodeString(String text) {
        if (text == null) {
            text = "";
        }

        byte[] bytes = null;
        try {
            bytes = text.getBytes("UTF-8");
        } catch (Exception e) {
            bytes = text.getBytes();
        }

        byte[] result = new byte[bytes.length + 1];
        result[0] = (byte) bytes.length;

        for (int i = 0; i < bytes.length; ++i) {
            result[i + 1] = bytes[i];
        }

        return result;
    }

    static final byte[] encryptBytes(byte[] data) {
        int blocks = data.length / 8;

        if (data.length % 8 > 0) {

            ++blocks;
        }

        byte[] padded = new byte[blocks * 8];

        byte[] encrypted = new byte[padded.length];

        System.arraycopy(data, 0, padded, 0, data.length);

        for (int i = 0; i < blocks; ++i) {
            System.arraycopy(cipherBlock(padded, i * 8, false), 0, encrypted, i * 8, 8);
        }

        return encrypted;
    }

    // XTEA on one 8-byte block; decrypt selects the inverse rounds
    static final byte[] cipherBlock(byte[] data, int offset, boolean decrypt) {
        int sum = 0;

        int low = data[offset++] & 255;

        low |= (data[offset++] & 255) << 8;

        low |= (data[offset++] & 255) << 16;

        low |= data[offset++] << 24;

        int high = data[offset++] & 255;

        high |= (data[offset++] & 255) << 8;

        high |= (data[offset++] & 255) << 16;

        high |= data[offset] << 24;

        int rounds = 32;

        if (!decrypt) {
            while (rounds-- > 0) {
                low += (high << 4 ^ high >> 5) + high ^ sum + key[sum & 3];
                sum -= 1640531527;
                high += (low << 4 ^ low >> 5) + low ^ sum + key[sum >> 11 & 3];
            }

        } else {
            sum = -957401312;

            while (rounds-- > 0) {
                high -= (low << 4 ^ low >> 5) + low ^ sum + key[sum >> 11 & 3];
                sum += 1640531527;
                low -= (high << 4 ^ high >> 5) + high ^ sum + key[sum & 3];
            }
        }

        byte[] result = new byte[8];

        result[0] = (byte) low;
        result[1] = (byte) (low >>> 8);
        result[2] = (byte) (low >>> 16);
        result[3] = (byte) (low >>> 24);
        result[4] = (byte) high;
        result[5] = (byte) (high >>> 8);
        result[6] = (byte) (high >>> 16);
        result[7] = (byte) (high >>> 24);

        return result;
    }

    public static byte[] decryptBytes(byte[] data) {
        byte[] decrypted = new byte[data.length];

        int blocks = data.length / 8;

        for (int i = 0; i < blocks; ++i) {
            System.arraycopy(cipherBlock(data, i * 8, true), 0, decrypted, i * 8, 8);
        }

        return decrypted;
    }

    static final String toHex(byte[] data, boolean sep) {
        StringBuffer sb = new StringBuffer(data.length * 2);

        for (int i = 0; i < data.length; ++i) {
            int value = data[i] & 255;
            if (value < 16) {
                sb.append('0');
            }

            sb.append(Integer.toHexString(value));
            if (sep) {
                sb.append(' ');
            }
        }

        return sb.toString().toUpperCase();
    }

    public static byte[] fromHex(String hex) {
        byte bytes[] = new byte[hex.length() / 2];

        for (int i = 0; i < bytes.length; ++i) {
            int pos = i * 2;
            bytes[i] = (byte) Integer.parseInt(hex.substring(pos, pos + 2), 16);
        }

        return bytes;
    }

    public static char keyToChar(int keyCode) {
        switch (Math.abs(keyCode)) {
            case 1:
                return '\u0005';
            case 2:
                return '\u0003';
            case 5:
                return '\u0004';
            case 6:
                return '\u0006';
            case 8:
            case 23:
                return '\t';
            case 20:
                return '\u0002';
            case 21:
                return '\u0000';
            case 22:
                return '\u0001';
            default:
                return '\b';
        }
    }
}
