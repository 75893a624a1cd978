/*
 * Reads a points summary from JSON and fills every missing value with a default. Because of this,
 * the constructor never throws.
 */
package nl.lanbetec.movesmarter.measurement.domain;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Points earned, spent and left, with the awards behind them.
 */
public class Incentives {
	private final double points;
	private final double spent;
	private final double balance;
	private final JSONArray awards;

	/**
	 * Reads {"points","spent","balance","awards":[{"id","name","units","unitType"}]}.
	 */
	public Incentives(JSONObject o) {
		// A missing "points" or "spent" reads as 0.
		points = o.optDouble("points", 0);
		spent = o.optDouble("spent", 0);
		// When "balance" is absent, it is derived from the two values above: 120 points with 45
		// spent gives a balance of 75.
		balance = o.optDouble("balance", points - spent);
		JSONArray array = o.optJSONArray("awards");
		// A missing awards array becomes an empty one, so getAwards never returns null.
		awards = array == null ? new JSONArray() : array;
	}

	public double getPoints() {
		return points;
	}

	public double getSpent() {
		return spent;
	}

	public double getBalance() {
		return balance;
	}

	/** @return the awards, as {"id","name","units","unitType"} objects */
	public JSONArray getAwards() {
		return awards;
	}
}
