package kd.macc.cad.algox.constants;

/**
 * Result codes an allocation returns to its caller; they are the status codes the allocation
 * report is written with ("1" for success, "3" for failure).
 */
public enum AllocResultEnum {
	Failure("3");

	private String result;

	AllocResultEnum(String result) {
		this.result = result;
	}

	public String getResult() {
		return result;
	}
}
