/*
 * An immutable record of an exported name, its source region and a sealed flag, created only
 * through newInstance.
 */
package datalog.ast;

import com.dalbelix.common.Region;

public class Export {
	private final String _name;
	private final boolean _sealed;
	private final Region _region;

	/**
	 * When assertions are enabled, a null region or name fails here.
	 */
	private Export(Region region, String name, boolean isSealed) {
		assert region != null;
		assert name != null;
		_region = region;
		_name = name;
		_sealed = isSealed;
	}

	public static Export newInstance(Region region, String name, boolean isSealed) {
		return new Export(region, name, isSealed);
	}

	public String getName() {
		return _name;
	}

	public boolean isSealed() {
		return _sealed;
	}

	public Region getRegion() {
		return _region;
	}

}
