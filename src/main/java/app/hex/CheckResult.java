package app.hex;

/**
 * Result of checking a tile against its links and neighbors.
 */
public enum CheckResult {
	/**
	 * checkLinks sets PREC_LINK_SHAPE or PREC_LINK_COLOR when a link fails.
	 */
	PASSED, PREC_LINK_SHAPE, PREC_LINK_COLOR, NEIGHBOR, SYMMETRICAL_POINT, SYMMETRICAL_NEIGHBOR;


}
