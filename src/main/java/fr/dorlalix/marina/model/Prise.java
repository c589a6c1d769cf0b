package fr.dorlalix.marina.model;

/**
 * State of one plug, filled by Values.fillMetrics. Compteur and restant hold unsigned 32-bit
 * values, hence long (0 to 4294967295).
 */
public class Prise {

    // Compteur d'énergie consommée
    private long mCompteur;

    // Energie restante
    private long mRestant;

    // Etat du voyant de la prise
    private boolean mVoyant;

    // Le relai est à l'état haut
    private boolean mRelais;

    public long getCompteur() {
        return mCompteur;
    }

    public void setCompteur(long compteur) {
        mCompteur = compteur;
    }

    public long getRestant() {
        return mRestant;
    }

    public void setRestant(long restant) {
        mRestant = restant;
    }

    public boolean isVoyant() {
        return mVoyant;
    }

    public void setVoyant(boolean voyant) {
        mVoyant = voyant;
    }

    public boolean isRelais() {
        return mRelais;
    }

    public void setRelais(boolean relais) {
        mRelais = relais;
    }

}
