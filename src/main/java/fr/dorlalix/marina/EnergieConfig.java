/*
 * Plain mutable settings holder with no logic: a counting mode plus three integer values, each
 * read and written through its own getter and setter with no range checks.
 */
package fr.dorlalix.marina;

public class EnergieConfig {
	
	/**
	 * The two counting modes, time-based or counter-based; mMode stays null until setMode is
	 * called.
	 */
	public enum ModeComptage {Temps, Compteur}
	
	private ModeComptage mMode;
	private int mNbPrises;
	private int mNbImpulsions;
	private int mPeriodeImpulsion;
	
	public ModeComptage getMode() {
		return mMode;
	}
	public int getNbImpulsions() {
		return mNbImpulsions;
	}
	public int getNbPrises() {
		return mNbPrises;
	}

	public int getPeriodeImpulsion() {
		return mPeriodeImpulsion;
	}
	public void setMode(ModeComptage mode) {
		mMode = mode;
	}


	public void setNbImpulsions(int nbImpulsions) {
		mNbImpulsions = nbImpulsions;
	}

	public void setNbPrises(int nbPrises) {
		mNbPrises = nbPrises;
	}

	public void setPeriodeImpulsion(int periodeImpulsion) {
		mPeriodeImpulsion = periodeImpulsion;
	}

}
