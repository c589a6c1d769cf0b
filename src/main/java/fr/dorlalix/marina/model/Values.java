/*
 * Decodes a card's status and settings from raw byte buffers into fields, and round-trips a Wi-Fi
 * settings block. fillMetrics reads one fixed 243-byte record in strict field order. fillWifi
 * reads the same 90-byte sequence that getWifiByteBuffer writes, so the two must change together.
 * Multi-byte reads use whatever byte order the caller set on the buffer, while getWifiByteBuffer
 * always writes little-endian. Plug objects and energy states exist only after fillMetrics has
 * run; array getters hand out the live internal arrays.
 */
package fr.dorlalix.marina.model;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Values {

    /**
     * These counts drive the loop bounds in fillMetrics. Each plug, input and output is one bit of
     * a status byte, so NB_PRISES cannot exceed 8 without reading a wider field.
     */
    public static final int NB_PRISES = 8;
    public static final int NB_ENTREES = 4;
    public static final int NB_SORTIES = 4;

    /**
     * Per-plug energy state filled by fillMetrics: 8 tag bytes, 1 function byte and a 4-byte
     * signed int, 13 bytes in all.
     */
    private static class EtatEnergie {
        // ID du tag en cours
        private short mIdTag[] = new short[8];
        // Fonction Energie en cours
        private short mFctEnergie;
        // Energie Restante en cours
        private int mRestant;
    }

    private int mVersion;
    private int mCarteId;
    private int idLocalisation;
    private int mModeCarte;
    private int mModeComptage;
    private int mSlaveId;
    private int mNumZone;

    /**
     * The elements stay null until fillMetrics creates them, so getPrise(i) before that returns
     * null.
     */
    private Prise mPrises[] = new Prise[NB_PRISES];
    private boolean mEntrees[] = new boolean[NB_ENTREES];
    private boolean mSorties[] = new boolean[NB_SORTIES];
    private boolean mVoyantVert;
    private boolean mVoyantRouge;
    private int mTemperature;


    private EtatEnergie mEtatEnergies[] = new EtatEnergie[NB_PRISES];


    private int mForcageSInt;
    private int mForcageSExt;
    private int mForcageSVoy;
    private int mForcageInitEnergie;

    private long mTimestampDateHeure;
    private int mTempVentilo;
    private int mTempChauffage;

    private float mEchelles[] = new float[NB_PRISES];
    private byte mPlugTypes[] = new byte[NB_PRISES];

    private short mEnergieHS;

    private boolean mEnableWifi;
    private String mSSIDWifi;
    private String mKeyWifi;
    private boolean mDHCPWifi;
    /**
     * Each entry holds one unsigned byte (0–255), and the array is written and read as a single
     * byte per entry.
     */
    private short mConfIpWifi[] = new short[4];
    private short mConfSubnetWifi[] = new short[4];
    private short mConfGatewayWifi[] = new short[4];
    private short mNFCKey[] = new short[6];
    private short mDestIp[] = new short[4];
    private int mDestPort;

    public ByteBuffer getWifiByteBuffer() {
        // 48 words give 96 bytes. The fields below take 1 + 32 + 32 + 1 + 16 + 2 + 6 = 90, so the
        // last 6 bytes stay zero.
        final int NB_WORDS = 48;

        byte[] b  = new byte[NB_WORDS * 2];
        ByteBuffer byteBuffer = ByteBuffer.wrap(b);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        byteBuffer.put((byte) (mEnableWifi? 1 : 0));

        // The SSID occupies exactly 32 bytes. Each char is cut to its low 8 bits, text longer than
        // 32 chars is truncated, and a null or shorter string is zero-padded, so "abc" gives 3
        // bytes followed by 29 zeros.
        for (int i=0; i < 32; i++) {
            if (mSSIDWifi != null && i < mSSIDWifi.length()) {
                byteBuffer.put((byte) mSSIDWifi.charAt(i));
            }
            else {
                byteBuffer.put((byte) 0);
            }
        }

        for (int i=0; i < 32; i++) {
            if (mKeyWifi != null && i < mKeyWifi.length()) {
                byteBuffer.put((byte) mKeyWifi.charAt(i));
            }
            else {
                byteBuffer.put((byte) 0);
            }
        }

        byteBuffer.put((byte) (mDHCPWifi? 1 : 0));

        for (int i=0; i < 4; i++) {
            // The short is cast to byte, so 192 is stored as -64 and read back as 192 by
            // readUnsignedByte in fillWifi.
            byteBuffer.put((byte) mConfIpWifi[i]);
        }

        for (int i=0; i < 4; i++) {
            byteBuffer.put((byte) mConfSubnetWifi[i]);
        }

        for (int i=0; i < 4; i++) {
            byteBuffer.put((byte) mConfGatewayWifi[i]);
        }

        for (int i=0; i < 4; i++) {
            byteBuffer.put((byte) mDestIp[i]);
        }

        // Only the low 16 bits of the port are written, low byte first.
        byteBuffer.putShort((short) mDestPort);


        for (int i=0; i < 6; i++) {
            byteBuffer.put((byte) mNFCKey[i]);
        }


        // The position is left at 90, not rewound.
        return byteBuffer;
    }

    /**
     * Reads fields in the same order getWifiByteBuffer writes them. To decode that output, the
     * buffer must be little-endian and positioned at its start. The IP, subnet, gateway,
     * destination and NFC arrays are filled in place, so they must already hold at least 4, 4, 4,
     * 4 and 6 entries.
     */
    public void fillWifi(ByteBuffer byteBuffer) {
        mEnableWifi = (readUnsignedByte(byteBuffer) != 0);
        // readString always consumes all 32 bytes, even when the text ends earlier, which keeps
        // the following fields aligned.
        mSSIDWifi = readString(byteBuffer, 32);
        mKeyWifi = readString(byteBuffer, 32);
        mDHCPWifi = (readUnsignedByte(byteBuffer) != 0);

        for (int i=0; i < 4; i++) {
            mConfIpWifi[i] = readUnsignedByte(byteBuffer);
        }
        for (int i=0; i < 4; i++) {
            mConfSubnetWifi[i] = readUnsignedByte(byteBuffer);
        }
        for (int i=0; i < 4; i++) {
            mConfGatewayWifi[i] = readUnsignedByte(byteBuffer);
        }

        for (int i=0; i < 4; i++) {
            mDestIp[i] = readUnsignedByte(byteBuffer);
        }

        mDestPort = readUnsignedShort(byteBuffer);

        for (int i=0; i < 6; i++) {
            mNFCKey[i] = readUnsignedByte(byteBuffer);
        }
    }

    /**
     * Consumes 243 bytes in this exact order, and any field added or moved shifts every later
     * read. Each call replaces all plug and energy-state objects with new ones.
     */
    public void fillMetrics(ByteBuffer byteBuffer)  {

        mVersion = readUnsignedShort(byteBuffer);
        mCarteId = readUnsignedShort(byteBuffer);
        idLocalisation = readUnsignedShort(byteBuffer);
        mModeCarte = readUnsignedByte(byteBuffer);
        mModeComptage = readUnsignedByte(byteBuffer);
        mSlaveId = readUnsignedByte(byteBuffer);
        mNumZone = readUnsignedByte(byteBuffer);

        // This loop must run before the others that touch mPrises, because it is the one that
        // creates the Prise objects.
        for (int i=0; i < NB_PRISES; i++) {
            mPrises[i] = new Prise();
            long val = readUnsignedInt(byteBuffer);
            mPrises[i].setCompteur(val);
        }

        for (int i=0; i < NB_PRISES; i++) {
            long val = readUnsignedInt(byteBuffer);
            mPrises[i].setRestant(val);
        }

        // Bit i of the byte sets plug i, so 0x05 turns on the relay of plugs 0 and 2.
        int relais = readUnsignedByte(byteBuffer);
        for (int i=0; i < NB_PRISES; i++) {
            mPrises[i].setRelais((relais & (1 << i)) != 0);
        }

        // Only bits 0–3 are used; the high nibble is ignored, and the same holds for the outputs
        // below.
        int etors = readUnsignedByte(byteBuffer);
        for (int i=0; i < NB_ENTREES; i++) {
            mEntrees[i] = (etors & (1 << i)) != 0;
        }

        int stors = readUnsignedByte(byteBuffer);
        for (int i=0; i < NB_SORTIES; i++) {
            mSorties[i] = (stors & (1 << i)) != 0;
        }

        // Bit 0 is the green light and bit 1 the red one; the other bits are ignored.
        short voyantVR = readUnsignedByte(byteBuffer);
        mVoyantVert = (voyantVR & 0b00000001) != 0;
        mVoyantRouge = (voyantVR & 0b00000010) != 0;

        int voyants = readUnsignedByte(byteBuffer);
        for (int i=0; i < NB_PRISES; i++) {
            mPrises[i].setVoyant((voyants & (1 << i)) != 0);
        }

        // Reserve
        readUnsignedByte(byteBuffer);
        mTemperature = readUnsignedShort(byteBuffer);

        // 8 plugs × 13 bytes read 104 bytes here.
        for (int i=0; i < NB_PRISES; i++) {
            EtatEnergie etat = new EtatEnergie();
            mEtatEnergies[i] = etat;
            for (int k=0; k < etat.mIdTag.length; k++) {
                etat.mIdTag[k] = readUnsignedByte(byteBuffer);
            }
            etat.mFctEnergie = readUnsignedByte(byteBuffer);
            // This value is read signed, unlike the other counters, so 0xFFFFFFFF becomes -1.
            etat.mRestant = byteBuffer.getInt();
        }

        mForcageSInt = readUnsignedShort(byteBuffer);
        mForcageSExt = readUnsignedShort(byteBuffer);
        mForcageSVoy = readUnsignedShort(byteBuffer);
        mForcageInitEnergie = readUnsignedShort(byteBuffer);

        mTimestampDateHeure = readUnsignedInt(byteBuffer);
        mTempVentilo = readUnsignedShort(byteBuffer);
        mTempChauffage = readUnsignedShort(byteBuffer);

        // getEchelles returns the field itself, so this fills mEchelles in place.
        for (int i=0; i < getEchelles().length; i++) {
            getEchelles()[i] = byteBuffer.getFloat();
        }

        for (int i=0; i < getPlugTypes().length; i++) {
            getPlugTypes()[i] = byteBuffer.get();
        }

        mEnergieHS = readUnsignedByte(byteBuffer);
    }

    public int getVersion() {
        return mVersion;
    }

    public void setVersion(int version) {
        mVersion = version;
    }

    public int getCarteId() {
        return mCarteId;
    }

    public void setCarteId(int carteId) {
        mCarteId = carteId;
    }

    public int getModeCarte() {
        return mModeCarte;
    }

    public void setModeCarte(int modeCarte) {
        mModeCarte = modeCarte;
    }

    public int getModeComptage() {
        return mModeComptage;
    }

    public void setModeComptage(int modeComptage) {
        this.mModeComptage = modeComptage;
    }

    public int getSlaveId() {
        return mSlaveId;
    }

    public void setSlaveId(int slaveId) {
        mSlaveId = slaveId;
    }

    public int getNumZone() {
        return mNumZone;
    }

    public void setNumZone(int numZone) {
        mNumZone = numZone;
    }

    public boolean isVoyantVert() {
        return mVoyantVert;
    }

    public void setVoyantVert(boolean voyantVert) {
        mVoyantVert = voyantVert;
    }

    public boolean isVoyantRouge() {
        return mVoyantRouge;
    }

    public void setVoyantRouge(boolean voyantRouge) {
        mVoyantRouge = voyantRouge;
    }

    public int getTemperature() {
        return mTemperature;
    }

    public void setTemperature(int temperature) {
        mTemperature = temperature;
    }

    /**
     * Always consumes size bytes, then keeps only those before the first zero byte, so a field
     * with no zero yields all size bytes.
     */
    public static String readString(ByteBuffer bb, int size) {
        byte buffer[] = new byte[size];
        bb.get(buffer);

        int len = 0;
        System.out.println("*************");
        for (byte b: buffer) {
            if (b == 0) {
                break;
            }
            len++;
        }

        // Decoded with the platform default charset.
        String s = new String(buffer, 0, len);
        return s;
    }

    /**
     * Masking undoes sign extension: byte -1 (0xFF) gives 255.
     */
    public static short readUnsignedByte(ByteBuffer bb) {
        return (short) (bb.get() & 0xff);
    }

    /**
     * 0xFFFF read as short -1 gives 65535.
     */
    public static int readUnsignedShort(ByteBuffer bb) {
        return bb.getShort() & 0xffff;
    }

    /**
     * Masking with a long constant keeps the result positive: -1 gives 4294967295.
     */
    public static long readUnsignedInt(ByteBuffer bb) {
        return bb.getInt() & 0xffffffffL;
    }

    public Prise getPrise(int i) {
        return mPrises[i];
    }

    public boolean getEntree(int i) {
        return mEntrees[i];
    }

    public boolean getSortie(int i) {
        return mSorties[i];
    }

    public int getIdLocalisation() {
        return idLocalisation;
    }

    public void setIdLocalisation(int idLocalisation) {
        this.idLocalisation = idLocalisation;
    }

    /**
     * This returns the internal array, so changes made through it alter this object's state.
     */
    public Prise[] getPrises() {
        return mPrises;
    }

    public void setPrises(Prise[] prises) {
        mPrises = prises;
    }

    public boolean[] getEntrees() {
        return mEntrees;
    }

    public void setEntrees(boolean[] entrees) {
        mEntrees = entrees;
    }

    public boolean[] getSorties() {
        return mSorties;
    }

    public void setSorties(boolean[] sorties) {
        mSorties = sorties;
    }

    public EtatEnergie[] getEtatEnergies() {
        return mEtatEnergies;
    }

    public void setEtatEnergies(EtatEnergie[] etatEnergies) {
        mEtatEnergies = etatEnergies;
    }

    public int getForcageSInt() {
        return mForcageSInt;
    }

    public void setForcageSInt(int forcageSInt) {
        mForcageSInt = forcageSInt;
    }

    public int getForcageSExt() {
        return mForcageSExt;
    }

    public void setForcageSExt(int forcageSExt) {
        mForcageSExt = forcageSExt;
    }

    public int getForcageSVoy() {
        return mForcageSVoy;
    }

    public void setForcageSVoy(int forcageSVoy) {
        mForcageSVoy = forcageSVoy;
    }

    public int getForcageInitEnergie() {
        return mForcageInitEnergie;
    }

    public void setForcageInitEnergie(int forcageInitEnergie) {
        mForcageInitEnergie = forcageInitEnergie;
    }

    public long getTimestampDateHeure() {
        return mTimestampDateHeure;
    }

    public void setTimestampDateHeure(long timestampDateHeure) {
        mTimestampDateHeure = timestampDateHeure;
    }

    public int getTempVentilo() {
        return mTempVentilo;
    }

    public void setTempVentilo(int tempVentilo) {
        mTempVentilo = tempVentilo;
    }

    public int getTempChauffage() {
        return mTempChauffage;
    }

    public void setTempChauffage(int tempChauffage) {
        mTempChauffage = tempChauffage;
    }

    public float getEchelle(int i) {
        return getEchelles()[i];
    }

    public void setEchelle(int i, float echelle) {
        getEchelles()[i] = echelle;
    }

    public byte getPlugType(int i) {
        return getPlugTypes()[i];
    }

    public void setPlugType(int i, byte PlugType) {
        getPlugTypes()[i] = PlugType;
    }

    public short getEnergieHS() {
        return mEnergieHS;
    }

    public void setEnergieHS(short energieHS) {
        mEnergieHS = energieHS;
    }

    public float[] getEchelles() {
        return mEchelles;
    }

    public byte[] getPlugTypes() {
        return mPlugTypes;
    }

    public boolean isEnableWifi() {
        return mEnableWifi;
    }

    public String getSSIDWifi() {
        return mSSIDWifi;
    }

    public String getKeyWifi() {
        return mKeyWifi;
    }

    public boolean isDHCPWifi() {
        return mDHCPWifi;
    }

    public short[] getConfIpWifi() {
        return mConfIpWifi;
    }

    public short[] getConfSubnetWifi() {
        return mConfSubnetWifi;
    }

    public short[] getConfGatewayWifi() {
        return mConfGatewayWifi;
    }

    public short[] getNFCKey() {
        return mNFCKey;
    }

    public short[] getDestIp() {
        return mDestIp;
    }

    public int getDestPort() {
        return mDestPort;
    }

    public void setEnableWifi(boolean enableWifi) {
        mEnableWifi = enableWifi;
    }

    public void setSSIDWifi(String sSIDWifi) {
        mSSIDWifi = sSIDWifi;
    }

    public void setKeyWifi(String keyWifi) {
        mKeyWifi = keyWifi;
    }

    public void setDHCPWifi(boolean dHCPWifi) {
        mDHCPWifi = dHCPWifi;
    }

    public void setConfIpWifi(short[] confIpWifi) {
        mConfIpWifi = confIpWifi;
    }

    public void setConfSubnetWifi(short[] confSubnetWifi) {
        mConfSubnetWifi = confSubnetWifi;
    }

    public void setConfGatewayWifi(short[] confGatewayWifi) {
        mConfGatewayWifi = confGatewayWifi;
    }

    public void setNFCKey(short[] nfcKey) {
        mNFCKey = nfcKey;
    }

    public void setDestIp(short[] destIp) {
        mDestIp = destIp;
    }

    public void setDestPort(int destPort) {
        mDestPort = destPort;
    }

}
