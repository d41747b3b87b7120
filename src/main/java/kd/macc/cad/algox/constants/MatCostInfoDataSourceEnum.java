/*
 * Maps five constants to the string codes that getValue returns; MANUAL_OUTSOURCE,
 * CONTRACT_OUTSOURCE and ORDER_OUTSOURCE use codes shorter than their names.
 */
package kd.macc.cad.algox.constants;

public enum MatCostInfoDataSourceEnum {
	STDCOSTCALCULATE("stdcostcalculate"), COSTUPDATE("costupdate"),MANUAL_OUTSOURCE("manual"),CONTRACT_OUTSOURCE("contract"),ORDER_OUTSOURCE("order");

	private String value;

	MatCostInfoDataSourceEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
