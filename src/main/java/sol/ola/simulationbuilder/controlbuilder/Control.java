/*
 * Value object for one line of a controls file: type, control code, punching code and optional
 * online settings.
 */
package sol.ola.simulationbuilder.controlbuilder;

public class Control {
	private String controlType;
	private int controlCode;
	private int punchingCode;
	private String onlineType;
	private String onlineConfig;
	
	public Control(String controlType, int controlCode, int punchingCode) {
		this.controlType = controlType;
		this.controlCode = controlCode;
		this.punchingCode = punchingCode;
		this.onlineType = null;
		this.onlineConfig = null;
	}
	
	/**
	 * @param onlineType the onlineType to set
	 */
	public void setOnlineType(String onlineType) {
		this.onlineType = onlineType;
	}

	/**
	 * @param onlineConfig the onlineConfig to set
	 */
	public void setOnlineConfig(String onlineConfig) {
		this.onlineConfig = onlineConfig;
	}

	@Override
	public String toString() {
		// Tab-separated. The online type appears only when set, and the online config only when
		// the type is also set, e.g. READOUT, 10, 10, COM, ONLINE or just CLEAR, 1, 1.
		return controlType + "\t" + controlCode + "\t" + punchingCode + ((onlineType != null) ? "\t" + onlineType + ((onlineConfig != null) ? "\t" + onlineConfig : "") : "");
	}

}
