package app.hex;

/**
 * Status and the point that makes the inconsistency
 */
public class TileCheck {
		
	public CheckResult	state;
	public Point		contradictingPoint;

	public void reset(){
		this.state = null;
		this.contradictingPoint = null;
	}
	
	@Override
	public String toString(){
		// reset() leaves contradictingPoint null, which is written as null.
		return "TileCheck [state=" + state + ", contradictingPoint[" + (contradictingPoint == null ? "null" : contradictingPoint.x + "," + contradictingPoint.y) + "]";
	}
	
}
