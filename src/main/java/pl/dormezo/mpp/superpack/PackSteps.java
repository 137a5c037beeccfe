/*
 * Enumerates the kinds of pack step, each constant holding a fixed name string that getName
 * returns.
 */
package pl.dormezo.mpp.superpack;

public enum PackSteps {
	LOAD_DOMAIN("LoadDomain"),
	LOAD_FUNCTIONS("LoadFunctions"),
	LOAD_PARAMS("LoadParams"),
	LOAD_SANDBOX("LoadSandbox"),
	DELETE_FUNCTIONS("DeleteFunctions"),
	DELETE_PARAMS("DeleteParams"),
	MULTILOAD_PARAMS("MultiLoadParams"),
	MULTILOAD_FUNCTIONS("MultiLoadFunctions"),
	MULTILOAD_DOMAIN("MultiLoadDomain"),
	LOAD_ROLES("LoadRolesAndRights"),
	LOAD_REGIONS("LoadRegions"),
	LOAD_USERS("LoadUsers"),
	LOAD_TAGS("LoadTags"),
	SET_PROFILE("SetProfile"),
	SET_VERSION("SetVersion");

	/**
	 * Set once per constant by the constructor and never reassigned.
	 */
	private String name;

	PackSteps(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

}
