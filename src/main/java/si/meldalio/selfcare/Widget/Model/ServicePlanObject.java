/*
 * Holds one service plan entry: a title, total and available amounts, a unit, expiry text, a
 * tooltip, a progress value and an unlimited flag. The three title getters replace the stored
 * title with fixed labels when the service id equals one of two WidgetConstant ids, and fall back
 * to the stored title otherwise. The postpaid and prepaid getters return identical labels. A
 * second instance can be attached to an entry through a public field.
 */
package si.meldalio.selfcare.Widget.Model;

import si.meldalio.selfcare.Widget.WidgetConstant;

public class ServicePlanObject {
	private String serviceId;
	private String title;
	private double total;
	private double available;
	private String unit;
	private String validTo;
	private String toolTip;
	private int progress;
	private boolean isInfinity = false;
	public final static String INFINITY = "Neomejeno";
	/**
	 * This field is public and never set here, so it stays null until a caller assigns it.
	 */
	public ServicePlanObject servicePlanObjectZakupiSkupnoEU;

	public String getServiceId() {
		return serviceId;
	}

	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	public String getTitle() {
		// A null id skips both comparisons and returns the stored title, which may itself be null.
		if (serviceId != null) {
			if (serviceId.equals(WidgetConstant.SERVICE_ID_ZAKUPI_SKUPNO)) {
				return "Mobilni internet v SLO ali EU";
			} else if (serviceId.equals(WidgetConstant.SERVICE_ID_ZAKUPI_SKUPNO_EU)) {
				return "Brezplačno v EU na voljo še";
			}
		}
		return title;
	}

	public String getTitlePostpaid() {
		if (serviceId != null) {
			if (serviceId.equals(WidgetConstant.SERVICE_ID_ZAKUPI_SKUPNO)) {
				return "Mobilni internet v SLO ali EU";
			} else if (serviceId.equals(WidgetConstant.SERVICE_ID_ZAKUPI_SKUPNO_EU)) {
				// For this id, the postpaid and prepaid getters return a shorter label than
				// getTitle does.
				return "V EU še";
			}
		}
		return title;
	}

	public String getTitlePrepaid() {
		if (serviceId != null) {
			if (serviceId.equals(WidgetConstant.SERVICE_ID_ZAKUPI_SKUPNO)) {
				return "Mobilni internet v SLO ali EU";
			} else if (serviceId.equals(WidgetConstant.SERVICE_ID_ZAKUPI_SKUPNO_EU)) {
				return "V EU še";
			}
		}
		return title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public double getTotal() {
		return total;
	}
	
	public void setTotal(double total) {
		this.total = total;
	}
	
	public double getAvailable() {
		return available;
	}
	
	public void setAvailable(double available) {
		this.available = available;
	}
	
	public String getUnit() {
		return unit;
	}
	
	public void setUnit(String unit) {
		this.unit = unit;
	}
	
	public String getValidTo() {
		return validTo;
	}
	
	public void setValidTo(String validTo) {
		this.validTo = validTo;
	}
	
	public String getToolTip() {
		return toolTip;
	}
	
	public void setToolTip(String toolTip) {
		this.toolTip = toolTip;
	}
	
	public int getProgress() {
		return progress;
	}
	
	public void setProgress(int progress) {
		this.progress = progress;
	}

	public boolean isInfinity() {
		return isInfinity;
	}

	public void setInfinity(boolean infinity) {
		isInfinity = infinity;
	}
}
