package fi.dallatra.ape.kpn;

/**
 * Enum to store types of car models
 */
public enum CarType {
	/**
	 * Arguments are display name, drawable name, maximum loads and visibility. Every type
	 * currently allows one load.
	 */
	NUPPI4("Nuppi 4-akseli", "nuppi4", 1, true),
	NUPPI5("Nuppi 5-akseli", "nuppi5", 1, true),
	KASETTI("Kasetti", "kasetti", 1, true),
	NOSTURIAUTO("Nosturiauto", "nosturiauto", 1, true),
	VAIHTOLAVA3("Vaihtolava", "vaihtolava3", 1, true),
	/**
	 * The two larger vaihtolava types are the only ones created with visible false.
	 */
	VAIHTOLAVA4("Vaihtolava 4", "vaihtolava4", 1, false),
	VAIHTOLAVA5("Vaihtolava 5", "vaihtolava5", 1, false),
	DUMPPERI("Dumpperi", "dumptruck1", 1, true),
	MUU("Muu", "muu_auto", 1, true),
	PUOLIPERAVAUNU("Puoliperävaunu", "puoliperavaunu", 1, true),
	MODUULI8("Moduuli 8", "moduuli8", 1, true),
	MODUULI9("Moduuli 9", "moduuli9", 1, true),
	/**
	 * HIAB reuses the nosturiauto icon.
	 */
	HIAB("HIAB", "nosturiauto", 1, true);

	/**
	 * Type of car name, for example "Nuppi 4-akseli", "Nuppi 5-akseli", etc...
	 */
	public final String displayName;

    /**
     * Name of image that will be used as carType icon logo.
     */
    public final String imageResource;

    /**
	 * Maximum number of loads (kuormat) for this car model.
	 */
	public int maxKuormat;

	public boolean visible;


	CarType(String name, String drawableName, int amountOfKuormat, boolean visible) {
		this.displayName = name;
		this.imageResource = drawableName;
		this.maxKuormat = amountOfKuormat;
		this.visible = visible;
	}



}
