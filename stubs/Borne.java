/*
 * Stand-in for a marina post's controller card (a device, not rebuilt here). It answers Modbus RTU
 * as unit 1 through j2mod's own serial slave (19200 baud, 8 bits, 1 stop bit, no parity), on the
 * port given first on the command line, with the card's register behaviour as the program uses it:
 * - reads from 8192: the metrics frame (122 registers), then from 8314 the Wi-Fi frame (48), then
 *   zeros up to 8447;
 * - writes at 8192 (config frame, 33 registers) land in the metrics frame: config bytes 0-7 at
 *   bytes 2-9, bytes 8-65 at bytes 186-243; writes at 8225 (Wi-Fi frame, 48 registers) land in the
 *   Wi-Fi read frame at the same offset.
 * An optional state file, second on the command line, holds the read frames as raw bytes from
 * register 8192 on (high byte first); without it every register starts at zero.
 * Run it through stubs/borne.sh, which links the program's end of the serial line.
 */
import com.ghgande.j2mod.modbus.procimg.SimpleProcessImage;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.slave.ModbusSlave;
import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory;
import com.ghgande.j2mod.modbus.util.SerialParameters;

import java.nio.file.Files;
import java.nio.file.Paths;

public class Borne {

	private static final int BASE = 8192;
	private static final int NB_REGISTRES = 256;
	private static final int ECRITURE_WIFI = 8225;
	private static final int FIN_ECRITURE = 8272;
	private static final int LECTURE_WIFI = 8314;

	/**
	 * Register read as it holds; a write goes to the register of the read frame that it maps to.
	 */
	private static class Registre extends SimpleRegister {
		private Registre mCible;

		private Registre() {
			super(0);
		}

		@Override
		public void setValue(int value) {
			if (mCible != null) {
				mCible.poser(value);
			}
		}

		private void poser(int value) {
			super.setValue(value);
		}
	}

	public static void main(String[] args) throws Exception {
		Registre[] registres = new Registre[NB_REGISTRES];
		for (int i = 0; i < NB_REGISTRES; i++) {
			registres[i] = new Registre();
		}
		for (int ref = BASE; ref <= FIN_ECRITURE; ref++) {
			int k = ref - BASE;
			if (ref >= ECRITURE_WIFI) {
				registres[k].mCible = registres[LECTURE_WIFI - BASE + ref - ECRITURE_WIFI];
			} else {
				// config words 0-3 follow the version word, words 4-32 start at byte 186 (word 93)
				registres[k].mCible = registres[k < 4 ? k + 1 : k + 89];
			}
		}
		if (args.length > 1) {
			byte[] etat = Files.readAllBytes(Paths.get(args[1]));
			for (int i = 0; i + 1 < etat.length && i / 2 < NB_REGISTRES; i += 2) {
				registres[i / 2].poser(((etat[i] & 0xff) << 8) | (etat[i + 1] & 0xff));
			}
		}

		SimpleProcessImage image = new SimpleProcessImage(1);
		for (int i = 0; i < NB_REGISTRES; i++) {
			image.addRegister(BASE + i, registres[i]);
		}
		SerialParameters params = new SerialParameters(args[0], 19200, 0, 0, 8, 1, 0, false);
		params.setEncoding("rtu");
		ModbusSlave slave = ModbusSlaveFactory.createSerialSlave(params);
		slave.addProcessImage(1, image);
		slave.open();
		System.out.println("Borne prête sur " + args[0]);
		Thread.currentThread().join();
	}
}
