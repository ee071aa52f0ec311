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
		// contradictingPoint must be set before this is called, since reset() leaves it null.
		return "TileCheck [state=" + state + ", contradictingPoint[" + contradictingPoint.x + "," + contradictingPoint.y+ "]";
	}
	
}
