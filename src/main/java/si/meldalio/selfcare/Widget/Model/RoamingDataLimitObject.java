package si.meldalio.selfcare.Widget.Model;

/** The roaming data limit: title, value, limit and tooltip, as a Base row has them. */
public class RoamingDataLimitObject extends BaseObject {
}
