package app.quatalor;

public class Hint {
		
	public String text;
	
	//	TODO	String tiles, String positions
	public Hint(String text, String tiles, String positions) {
		
		// Only the text is kept; tiles and positions are accepted but not stored.
		this.text = text;		
	}
	
	public String getText() {
		return text;
	}
}
