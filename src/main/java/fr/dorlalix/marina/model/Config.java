/*
 * Holds one card's settings and packs them into a fixed little-endian byte layout through
 * getByteBuffer. Setters store values as plain ints, a long and arrays; nothing is checked or
 * narrowed until getByteBuffer runs. That method then narrows each value to its wire width. The
 * getters and setters only read and write the fields, and getByteBuffer reads the current state
 * each time it is called, so it can be called any number of times.
 */
package fr.dorlalix.marina.model;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Config {

    private int mIDCard;
    private int mIDLocalisation;
    private int mModeFct;
    private int mModeBorne;
    private int mIDComSlave;
    private int mNumZone;

    private int mForcageSInt;
    private int mForcageSExt;
    private int mForcageSVoy;
    private int mForcageInitEnergie;

    private long mTimestampDateHeure;
    private int mTempVentilo;
    private int mTempChauffage;

    /**
     * There is one float and one byte per plug, sized by Values.NB_PRISES (8), so these two arrays
     * alone take 32 + 8 = 40 bytes of the serialized layout.
     */
    private float mEchelles[] = new float[Values.NB_PRISES];
    private byte mPlugTypes[] = new byte[Values.NB_PRISES];

    /**
     * Declared as a short, but getByteBuffer writes only its low 8 bits, so 300 goes out as 44.
     */
    private short mEnergieHS;

    public int getIDCard() {
        return mIDCard;
    }

    public void setIDCard(int IDCard) {
        mIDCard = IDCard;
    }

    public int getModeFct() {
        return mModeFct;
    }

    public void setModeFct(int modeFct) {
        mModeFct = modeFct;
    }

    public int getModeBorne() {
        return mModeBorne;
    }

    public void setModeBorne(int modeBorne) {
        mModeBorne = modeBorne;
    }

    public int getIDComSlave() {
        return mIDComSlave;
    }

    public void setIDComSlave(int IDComSlave) {
        mIDComSlave = IDComSlave;
    }

    public int getNumZone() {
        return mNumZone;
    }

    public void setNumZone(int numZone) {
        mNumZone = numZone;
    }

    public ByteBuffer getByteBuffer() {
        // 33 words give a 66-byte array, but the puts below fill only 65 bytes (8 + 8 + 4 + 4 + 32
        // + 8 + 1), so the last byte always stays zero.
        final int NB_WORDS = 33;

        byte[] b  = new byte[NB_WORDS * 2];
        ByteBuffer byteBuffer = ByteBuffer.wrap(b);
        // Little-endian puts the low byte first: mIDCard 0x1234 becomes the bytes 0x34, 0x12.
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        // Construction du buffer
        byteBuffer.putShort((short) mIDCard);
        // Each (short) cast keeps only the low 16 bits, so a value of 70000 is written as 4464
        // (70000 - 65536).
        byteBuffer.putShort((short) mIDLocalisation);
        byteBuffer.put((byte) mModeFct);
        byteBuffer.put((byte) mModeBorne);
        byteBuffer.put((byte) mIDComSlave);
        byteBuffer.put((byte) mNumZone);

        byteBuffer.putShort((short) mForcageSInt);
        byteBuffer.putShort((short) mForcageSExt);
        byteBuffer.putShort((short) mForcageSVoy);
        byteBuffer.putShort((short) mForcageInitEnergie);

        // The long is cut to its low 32 bits, so timestamps above 0xFFFFFFFF lose their high part.
        byteBuffer.putInt((int) mTimestampDateHeure);
        byteBuffer.putShort((short) mTempVentilo);
        byteBuffer.putShort((short) mTempChauffage);

        for (float echelle: mEchelles) {
            byteBuffer.putFloat(echelle);
        }

        for (byte plugType: mPlugTypes) {
            byteBuffer.put(plugType);
        }

        byteBuffer.put((byte) mEnergieHS);

        // The buffer is returned without flip or rewind, so its position is 65. Callers reading
        // from it must rewind it or use its backing array.
        return byteBuffer;
    }

    public int getIDLocalisation() {
        return mIDLocalisation;
    }

    public void setIDLocalisation(int IDLocalisation) {
        mIDLocalisation = IDLocalisation;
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

    /**
     * Valid indexes are 0 to 7; any other index throws ArrayIndexOutOfBoundsException.
     */
    public float getEchelle(int i) {
        return mEchelles[i];
    }

    public void setEchelle(int i, float echelle) {
        mEchelles[i] = echelle;
    }

    public byte getPlugType(int i) {
        return mPlugTypes[i];
    }

    public void setPlugType(int i, byte plugType) {
        mPlugTypes[i] = plugType;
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

    public short getEnergieHS() {
        return mEnergieHS;
    }

    public void setEnergieHS(short energieHS) {
        mEnergieHS = energieHS;
    }
}
