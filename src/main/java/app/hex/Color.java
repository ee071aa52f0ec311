/*
 * Six tile colors; toString gives only each constant's first letter, e.g. R.
 */
package app.hex;

public enum Color {

	UNDEF, RED, YELLOW, GREEN, BLUE, WHITE;

	@Override
	public String toString(){
		return super.toString().substring(0, 1);
	}
};
