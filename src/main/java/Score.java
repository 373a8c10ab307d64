/**
 * Keeps a named score: update records the highest value offered with its id and text, and
 * accumulate adds that current best to a running total.
 */
public class Score {
	public String name;
	public int total;
	public int best;
	public int bestId;
	public String bestText;
	
	public void update(int ind, int value, String opts) {
		// Uses >= so a tie replaces the earlier id and text; a negative value never wins while
		// best is still 0.
		if(value >= best) { bestId = ind; best = value; bestText = opts; }
	}
	public void accumulate() {
		// Best is not reset, so repeated calls add the same best again.
		total += best;
	}
	public Score() { this(""); }
	public Score(String name) { this.name = name; total = 0; best = 0; bestId = 0; bestText = ""; }
	public Score(String name, int total, int best, int bestId, String bestText) { this.name = name; this.total = total; this.best = best; this.bestId = bestId; this.bestText = bestText; }
	public Score(Score o) { name = o.name; total = o.total; best = o.best; bestId = o.bestId; bestText = o.bestText; }
}
