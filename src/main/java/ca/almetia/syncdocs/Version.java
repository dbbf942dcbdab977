package ca.almetia.syncdocs;

/**
 * A dotted version number such as '0.6.7'.
 */
public class Version {
	private final int[] parts;

	public Version(String version) {
		String[] strings = version.split("\\.");
		parts = new int[strings.length];
		for (int i = 0; i < strings.length; i++) {
			parts[i] = Integer.parseInt(strings[i]);
		}
	}

	/**
	 * Compares part by part, a missing part counting as 0.
	 * 
	 * @param	other	dotted version to compare with
	 * 
	 * @return	true if this version is the other one or a later one
	 */
	public boolean isVersionAtLeast(String other) {
		Version otherVersion = new Version(other);
		int length = Math.max(parts.length, otherVersion.parts.length);
		for (int i = 0; i < length; i++) {
			int part = i < parts.length ? parts[i] : 0;
			int otherPart = i < otherVersion.parts.length ? otherVersion.parts[i] : 0;
			if (part != otherPart) {
				return part > otherPart;
			}
		}

		return true;
	}
}
