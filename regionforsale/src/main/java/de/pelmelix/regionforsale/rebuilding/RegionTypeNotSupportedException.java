package de.pelmelix.regionforsale.rebuilding;

/**
 * Exception thrown if an unsupported type of region is passed to a method.
 *
 */
public class RegionTypeNotSupportedException extends Exception {
	private static final long serialVersionUID = 8240763409300404469L;

	/**
	 * Always uses the same fixed message, whatever the operation or region.
	 */
	public RegionTypeNotSupportedException() {
		super("The type of the given region is not supported for this operation!");
	}
}
