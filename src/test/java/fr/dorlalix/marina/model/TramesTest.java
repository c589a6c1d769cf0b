/*
 * Checks the byte layouts shared with the card, using little-endian buffers built by hand.
 * Values.fillMetrics must decode the 244-byte metrics frame. Config.getByteBuffer must produce a
 * 66-byte config frame that decodes correctly once copied into the metrics frame the way the card
 * places it. The 96-byte Wi-Fi frame must come back unchanged after a write and a read through
 * Values. Fields are set to their largest values to prove they decode unsigned.
 */
package fr.dorlalix.marina.model;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.jupiter.api.Test;

/**
 * Layouts of the frames exchanged with the card.
 */
class TramesTest {

	/**
	 * Little-endian, matching the order in which Values and Config read and write the frames.
	 */
	private static ByteBuffer trame(int taille) {
		return ByteBuffer.allocate(taille).order(ByteOrder.LITTLE_ENDIAN);
	}

	@Test
	void metriquesAuxBonsDecalagesEtNonSignees() {
		ByteBuffer b = trame(244);
		// A version of 0xFFFF must read as 65535, so 16-bit fields are widened without sign.
		b.putShort(0, (short) 0xFFFF).putShort(2, (short) 42).putShort(4, (short) 7);
		b.put(6, (byte) 2).put(7, (byte) 3).put(8, (byte) 200).put(9, (byte) 4);
		// Counters start at byte 10 and remaining amounts at byte 42, in eight 4-byte entries:
		// socket 7 sits at 10+7*4=38 and 42+7*4=70.
		b.putInt(10, 0xFFFFFFFF).putInt(38, 12).putInt(42, 500).putInt(70, 9);
		// Bit i of byte 74 is socket i's relay, so 0x81 sets sockets 0 and 7. Byte 75 gives input
		// 1, byte 76 gives output 3, byte 77 at 0x02 means red lit and green off, and bit 6 of
		// byte 78 lights socket 6's indicator.
		b.put(74, (byte) 0x81).put(75, (byte) 0x12).put(76, (byte) 0x08).put(77, (byte) 0x02).put(78, (byte) 0x40);
		b.putShort(80, (short) 215);
		b.putShort(186, (short) 0x0101).putShort(188, (short) 0x0202).putShort(190, (short) 0x0404)
				.putShort(192, (short) 0x0808);
		// 0xF0000000 must read as the positive long 4026531840, not as a negative int.
		b.putInt(194, 0xF0000000).putShort(198, (short) 45).putShort(200, (short) 10);
		// Scales are 4-byte floats from byte 202 (socket 0) to byte 230 (socket 7), since
		// 202+7*4=230. Plug types are single bytes from 234 to 241, and 0xFF at byte 242 must read
		// as 255.
		b.putFloat(202, 495f).putFloat(230, 10f).put(234, (byte) 3).put(241, (byte) 9).put(242, (byte) 0xFF);

		Values values = new Values();
		values.fillMetrics(b);

		assertEquals(65535, values.getVersion());
		assertEquals(42, values.getCarteId());
		assertEquals(7, values.getIdLocalisation());
		assertEquals(2, values.getModeCarte());
		assertEquals(3, values.getModeComptage());
		assertEquals(200, values.getSlaveId());
		assertEquals(4, values.getNumZone());
		assertEquals(4294967295L, values.getPrise(0).getCompteur());
		assertEquals(12, values.getPrise(7).getCompteur());
		assertEquals(500, values.getPrise(0).getRestant());
		assertEquals(9, values.getPrise(7).getRestant());
		assertTrue(values.getPrise(0).isRelais() && values.getPrise(7).isRelais());
		assertFalse(values.getPrise(1).isRelais());
		assertArrayEquals(new boolean[] { false, true, false, false }, values.getEntrees());
		assertArrayEquals(new boolean[] { false, false, false, true }, values.getSorties());
		assertFalse(values.isVoyantVert());
		assertTrue(values.isVoyantRouge());
		assertTrue(values.getPrise(6).isVoyant());
		assertFalse(values.getPrise(0).isVoyant());
		assertEquals(215, values.getTemperature());
		assertEquals(0x0101, values.getForcageSInt());
		assertEquals(0x0202, values.getForcageSExt());
		assertEquals(0x0404, values.getForcageSVoy());
		assertEquals(0x0808, values.getForcageInitEnergie());
		assertEquals(0xF0000000L, values.getTimestampDateHeure());
		assertEquals(45, values.getTempVentilo());
		assertEquals(10, values.getTempChauffage());
		assertEquals(495f, values.getEchelle(0));
		assertEquals(10f, values.getEchelle(7));
		assertEquals(3, values.getPlugType(0));
		assertEquals(9, values.getPlugType(7));
		assertEquals(255, values.getEnergieHS());

		// A 242-byte buffer ends before the byte at offset 242. The underflow, which only relative
		// gets throw, shows that fillMetrics reads relatively from the position and rejects a
		// short frame.
		assertThrows(BufferUnderflowException.class, () -> new Values().fillMetrics(trame(242)));
	}

	/** The config frame lines up with the metrics frame from the card id on. */
	@Test
	void configEcriteCommeLaRelitLaCarte() {
		Config config = new Config();
		config.setIDCard(43);
		config.setIDLocalisation(8);
		config.setModeFct(2);
		config.setModeBorne(3);
		config.setIDComSlave(255);
		config.setNumZone(5);
		config.setForcageSInt(0x0101);
		config.setForcageInitEnergie(0x0808);
		config.setTimestampDateHeure(0x1_2345_6789L);
		config.setTempVentilo(45);
		config.setTempChauffage(10);
		config.setEchelle(7, 2.5f);
		config.setPlugType(7, (byte) 9);
		config.setEnergieHS((short) 0x180);

		ByteBuffer ecrite = config.getByteBuffer();
		// 66 bytes are the 33 registers written from register 8192.
		assertEquals(66, ecrite.capacity());

		ByteBuffer lue = trame(244);
		// Copies the frame as the card places it: config bytes 0 to 7 go to metrics bytes 2 to 9,
		// after the version word, and bytes 8 to 65 go to 186 to 243.
		lue.position(2);
		lue.put(ecrite.array(), 0, 8);
		lue.position(186);
		lue.put(ecrite.array(), 8, 58);
		Values values = new Values();
		// rewind returns to position 0 because fillMetrics reads relatively from the current
		// position.
		values.fillMetrics(lue.rewind());

		assertEquals(43, values.getCarteId());
		assertEquals(8, values.getIdLocalisation());
		assertEquals(2, values.getModeCarte());
		assertEquals(3, values.getModeComptage());
		assertEquals(255, values.getSlaveId());
		assertEquals(5, values.getNumZone());
		assertEquals(0x0101, values.getForcageSInt());
		assertEquals(0x0808, values.getForcageInitEnergie());
		// 0x1_2345_6789 does not fit in 32 bits, so only the low part, 0x2345_6789, comes back.
		assertEquals(0x2345_6789L, values.getTimestampDateHeure());
		assertEquals(45, values.getTempVentilo());
		assertEquals(10, values.getTempChauffage());
		assertEquals(2.5f, values.getEchelle(7));
		assertEquals(9, values.getPlugType(7));
		// 0x180 is stored as one byte, so 0x80 reads back, and the last frame byte, 65, stays 0.
		assertEquals(0x80, values.getEnergieHS());
		assertEquals(0, ecrite.array()[65]);
	}

	@Test
	void wifiRelueCommeEcrite() {
		Values ecrite = new Values();
		ecrite.setEnableWifi(true);
		// The SSID is longer than 32 characters and is expected back cut to its first 32.
		ecrite.setSSIDWifi("0123456789abcdef0123456789ABCDEF-trop-long");
		ecrite.setDHCPWifi(true);
		ecrite.setConfIpWifi(new short[] { 192, 168, 1, 50 });
		ecrite.setConfSubnetWifi(new short[] { 255, 255, 255, 0 });
		ecrite.setConfGatewayWifi(new short[] { 192, 168, 1, 1 });
		ecrite.setDestIp(new short[] { 10, 0, 0, 2 });
		// 65535 checks that the port is written and read as unsigned 16 bits.
		ecrite.setDestPort(65535);
		ecrite.setNFCKey(new short[] { 0xa1, 0xb2, 0xc3, 0xd4, 0xe5, 0xf6 });

		ByteBuffer trame = ecrite.getWifiByteBuffer();
		assertEquals(96, trame.capacity());
		// Writing leaves the position at 90, so the last 6 bytes of the 96-byte frame stay zero.
		assertEquals(90, trame.position());
		Values lue = new Values();
		// rewind starts the read at byte 0, since the write left the position at the end of the
		// data.
		lue.fillWifi(trame.rewind());

		assertTrue(lue.isEnableWifi());
		assertEquals("0123456789abcdef0123456789ABCDEF", lue.getSSIDWifi());
		assertEquals("", lue.getKeyWifi());
		assertTrue(lue.isDHCPWifi());
		assertArrayEquals(new short[] { 192, 168, 1, 50 }, lue.getConfIpWifi());
		assertArrayEquals(new short[] { 255, 255, 255, 0 }, lue.getConfSubnetWifi());
		assertArrayEquals(new short[] { 192, 168, 1, 1 }, lue.getConfGatewayWifi());
		assertArrayEquals(new short[] { 10, 0, 0, 2 }, lue.getDestIp());
		assertEquals(65535, lue.getDestPort());
		assertArrayEquals(new short[] { 0xa1, 0xb2, 0xc3, 0xd4, 0xe5, 0xf6 }, lue.getNFCKey());
	}
}
