/*
 * A mutable row of figures: a title, a value and its limit as doubles, and tooltip text;
 * RoamingDataLimitObject extends it unchanged.
 */
package si.meldalio.selfcare.Widget.Model;

public class BaseObject {

	private String	title;
	private double	value;
	private double	limit;
	private String	tooltip;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public double getValue() {
		return value;
	}

	public void setValue(double value) {
		this.value = value;
	}

	public double getLimit() {
		return limit;
	}

	public void setLimit(double limit) {
		this.limit = limit;
	}

	public String getTooltip() {
		return tooltip;
	}

	public void setTooltip(String tooltip) {
		this.tooltip = tooltip;
	}
}
