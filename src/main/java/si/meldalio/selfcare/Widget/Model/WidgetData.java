/*
 * Bundles lists of base objects and service plans with one roaming limit entry, which stays null
 * until assigned.
 */
package si.meldalio.selfcare.Widget.Model;

import java.util.ArrayList;

public class WidgetData {
	
	public ArrayList<BaseObject> baseArr = new ArrayList<BaseObject>();
	public ArrayList<ServicePlanObject> servicePlanArr = new ArrayList<ServicePlanObject>();
	public RoamingDataLimitObject roamingDataLimitObject;
}
