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

    public static boolean flagOne = true;

    public static boolean clockEnabled = false;

    public static boolean flagTwo = false;

    public static short[] keyOrder = new short[]{0, 1, 2, 3, 4};

    public static final String[] languageKeys = {"LANGUAGE", "LANGUE", "SPRACHE", "LINGUA", "IDIOMA"};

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
            ByteArrayOutputStream bot = new ByteArrayOutputStream();

            DataOutputStream dos = new DataOutputStream(bot);

            dos.write(encodeString(zedId));

            dos.write(encodeString(extraId));

            dos.write(encodeString(extraData));

            dos.writeLong(savedTime);

            dos.writeInt(countryIndex);

            saveStream("ud_otr", bot);

            dos.close();

            bot.close();

        } catch (Exception eps) {

            eps.printStackTrace();
        }
    }

    public static void loadState() {
        try {
            DataInputStream dibs = openRecord("ud_otr");

            zedId = readString(dibs);

            extraId = readString(dibs);

            extraData = readString(dibs);

            savedTime = dibs.readLong();

            countryIndex = dibs.readInt();

        } catch (Exception eps) {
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

        clockEnabled = (gmgMode.equals("on") || gmgMode.equals("ON")) && !gmgUrl.equals("");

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
            flagOne = serviceFlags.charAt(0) == '1';
            flagTwo = serviceFlags.charAt(2) == '1';
        }

        serviceUrl(0);

        if (clockEnabled) {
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
            byte[] encrypted = encryptBytes(fromHex(zedId.substring(3)));
            buffer.append(toHex(encrypted, false));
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
        if (!clockEnabled) {
            --length;
        }

        short[] filtered = new short[length];
        int count = 0;

        for (int index = 0; index < GameScreen.menuTable[0].length; ++index) {
            if (!flagOne && GameScreen.menuTable[0][index] == 13) {
                filtered[count++] = 13;
            } else if (clockEnabled || GameScreen.menuTable[0][index] != 14) {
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
        DataInputStream dibs = null;
        RecordStore ers = null;

        try {

            ers = RecordStore.openRecordStore(name, false);

            RecordEnumeration eri = ers.enumerateRecords(null, null, false);

            ByteArrayInputStream bits = new ByteArrayInputStream(decryptBytes(eri.nextRecord()));

            dibs = new DataInputStream(bits);

        } catch (Exception eei) {
            return null;
        } finally {
            try { if (ers != null) ers.closeRecordStore(); } catch (Exception e) { e.printStackTrace(); }
        }
        return dibs;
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

    static final byte[] encryptBytes(byte[] bits) {
        int padding = bits.length / 8;

        int modulus = bits.length % 8;

        if (modulus > 0) {

            ++padding;
        }

        byte[] realBits = new byte[padding * 8];

        byte[] encryptedBits = new byte[realBits.length];

        System.arraycopy(bits, 0, realBits, 0, bits.length);

        for (int i = 0; i < padding; ++i) {
            System.arraycopy(encryptBlock(realBits, i * 8, false), 0, encryptedBits, i * 8, 8);
        }

        return encryptedBits;
    }

    // XTEA on one 8-byte block; decrypt selects the inverse rounds
    static final byte[] encryptBlock(byte[] bits, int offset, boolean decrypt) {
        int i = 0;

        int low = bits[offset++] & 255;

        low |= (bits[offset++] & 255) << 8;

        low |= (bits[offset++] & 255) << 16;

        low |= bits[offset++] << 24;

        int high = bits[offset++] & 255;

        high |= (bits[offset++] & 255) << 8;

        high |= (bits[offset++] & 255) << 16;

        high |= bits[offset] << 24;

        int rounds = 32;

        if (!decrypt) {
            while (rounds-- > 0) {
                low += (high << 4 ^ high >> 5) + high ^ i + key[i & 3];
                i -= 1640531527;
                high += (low << 4 ^ low >> 5) + low ^ i + key[i >> 11 & 3];
            }

        } else {
            i = -957401312;

            while (rounds-- > 0) {
                high -= (low << 4 ^ low >> 5) + low ^ i + key[i >> 11 & 3];
                i += 1640531527;
                low -= (high << 4 ^ high >> 5) + high ^ i + key[i & 3];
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

    public static byte[] decryptBytes(byte[] dBits) {
        byte[] dodoBits = new byte[dBits.length];

        int loopd = dBits.length / 8;

        for (int d = 0; d < loopd; ++d) {
            System.arraycopy(encryptBlock(dBits, d * 8, true), 0, dodoBits, d * 8, 8);
        }

        return dodoBits;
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
        int absCode = Math.abs(keyCode);

        switch (absCode) {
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
