package si.meldalio.selfcare.Helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import org.json.JSONArray;
import org.json.JSONObject;

import si.meldalio.selfcare.Model.SellingPoint;
import si.meldalio.selfcare.Model.SellingPoints;

/**
 * Caches three raw responses (points, regions, store types) under separate keys of the shared
 * preferences file. It also filters selling points while parsing them.
 */
public class SellingPointsHelper {

    private static final String PREFS_POINTS = "allPoints";
    private static final String PREFS_REGIONS = "allRegions";
    private static final String PREFS_STORETYPES = "allStoreTypes";

    /**
     * public static void saveRegions(Context context, String response)
     * Function for saving regions to shared preferences
     */
    public static void saveRegions(Context context, String response) {
        if (context == null || response == null) return;

        try {
            SharedPreferences.Editor editor = context.getSharedPreferences("moj_telekom_prefs", Context.MODE_PRIVATE).edit();
            editor.putString(PREFS_REGIONS, response);
            editor.apply();
        } catch (Exception e1) {
            Common.exception(e1);
        }
    }

    /**
     * public static String getRegions(Context context)
     * Function for getting regions from shared preferences
     */
    public static String getRegions(Context context) {
        if (context == null) return null;

        try {
            SharedPreferences sp = context.getSharedPreferences("moj_telekom_prefs", Context.MODE_PRIVATE);
            return sp.getString(PREFS_REGIONS, null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * public static void saveStoreTypes(Context context, String response)
     * Function for saving store types (locations) to shared preferences
     */
    public static void saveStoreTypes(Context context, String response) {
        if (context == null || response == null) return;

        try {
            SharedPreferences.Editor editor = context.getSharedPreferences("moj_telekom_prefs", Context.MODE_PRIVATE).edit();
            editor.putString(PREFS_STORETYPES, response);
            editor.apply();
        } catch (Exception e1) {
            Common.exception(e1);
        }
    }

    /**
     * public static String getStoreTypes(Context context)
     * Function for getting store types (locations) from shared preferences
     */
    public static String getStoreTypes(Context context) {
        if (context == null) return null;

        try {
            SharedPreferences sp = context.getSharedPreferences("moj_telekom_prefs", Context.MODE_PRIVATE);
            return sp.getString(PREFS_STORETYPES, null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * public static void saveSellingPoints(Context context, String response)
     * Function for saving selling points to shared preferences (only last state)
     */
    public static void saveSellingPoints(Context context, String response) {
        // Only the latest response is kept; each save replaces the previous one.
        if (context == null || response == null) return;

        try {
            SharedPreferences.Editor editor = context.getSharedPreferences("moj_telekom_prefs", Context.MODE_PRIVATE).edit();
            editor.putString(PREFS_POINTS, response);
            editor.apply();
        } catch (Exception e1) {
            Common.exception(e1);
        }
    }

    /**
     * public static String getSellingPoints(Context context)
     * Function for getting selling points from shared preferences (only last state)
     */
    public static String getSellingPoints(Context context) {
        if (context == null) return null;

        try {
            SharedPreferences sp = context.getSharedPreferences("moj_telekom_prefs", Context.MODE_PRIVATE);
            return sp.getString(PREFS_POINTS, null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * public static void parseSellingPoints(String response, SellingPoints sellingPoints, String region, String storeType, Location currentLocation, boolean checkWorking)
     * Function for parsing received selling points
     * @param response response
     * @param sellingPoints selling points file
     * @param region if you want to choose only selected region (parameter is region id); for Geolocation enter "00"
     * @param storeType if you want to choose only store type (parameter is store type id); also account manager
     * @param currentLocation if geolocation is used enter current location as parameter, if not set null
     * @param checkWorking if true, only selling points with active working status are used
     */
    public static void parseSellingPoints(String response, SellingPoints sellingPoints, String region, String storeType, Location currentLocation, boolean checkWorking) {
        try {
            JSONArray jArr = new JSONArray(response);
            // Cleared only after the response parses as an array. An exception later keeps the
            // points already accepted.
            sellingPoints.sellingPointsArray.clear();

            for (int i = 0; i < jArr.length(); i++) {
                JSONObject jData = jArr.getJSONObject(i);

                SellingPoint sellingPoint = new SellingPoint();

                // Every field also checks isNull, because getString would turn a JSON null into
                // the text "null". The "&amp;" entity is decoded, so "A &amp; B" becomes "A & B".
                if (jData.has("Name") && !jData.isNull("Name"))
                    sellingPoint.setPointName(jData.getString("Name").replaceAll("&amp;", "&"));
                if (jData.has("Address") && !jData.isNull("Address")) {
                    // The whole address is lower-cased, then only its first letter is raised:
                    // "SLOVENSKA CESTA 5" becomes "Slovenska cesta 5".
                    String address = jData.getString("Address").toLowerCase();
                    if (!address.isEmpty())
                        address = address.substring(0, 1).toUpperCase() + address.substring(1);
                    sellingPoint.setPointAddress(address);
                }
                if (jData.has("RegionCode") && !jData.isNull("RegionCode"))
                    sellingPoint.setPointRegion(jData.getString("RegionCode"));
                if (jData.has("MAPx") && jData.has("MAPy")
                        && !jData.isNull("MAPx") && !jData.isNull("MAPy")) {
                    // An empty "MAPx" is skipped because getDouble on an empty string throws,
                    // which would end the whole parse. A point without coordinates never passes
                    // the geolocation filter.
                    if (!jData.getString("MAPx").isEmpty()) {
                        double[] pointCoords = new double[2];
                        // Index 0 is latitude and index 1 longitude; the distance check below
                        // reads them in that order.
                        pointCoords[0] = jData.getDouble("MAPx"); // latitude
                        pointCoords[1] = jData.getDouble("MAPy"); // longitude
                        sellingPoint.setPointCoordinates(pointCoords);
                    }
                }
                if (jData.has("Fax") && !jData.isNull("Fax"))
                    sellingPoint.setPointFax(jData.getString("Fax"));
                if (jData.has("GsmPhone") && !jData.isNull("GsmPhone"))
                    sellingPoint.setPointMobileNumber(jData.getString("GsmPhone"));
                if (jData.has("Phone") && !jData.isNull("Phone"))
                    sellingPoint.setPointTelephoneNumber(jData.getString("Phone"));
                if (jData.has("WorkingHours") && !jData.isNull("WorkingHours"))
                    sellingPoint.setPointWorkingHours(jData.getString("WorkingHours"));
                if (jData.has("WorkingHoursStatus") && !jData.isNull("WorkingHoursStatus"))
                    sellingPoint.setPointWorkingStatus(jData.getString("WorkingHoursStatus"));

                // When checking working status, only active selling points are used
                if (!checkWorking || sellingPoint.getPointWorkingStatus() == 1) {
                    if (jData.has("PostName") && !jData.isNull("PostName")) {

                        // The point named "E-trgovina" gets the post name "SPLET" instead of the
                        // feed's value. All other post names are upper-cased.
                        if (sellingPoint.getPointName().equals("E-trgovina")) {
                            sellingPoint.setPointPostName("SPLET");
                        } else {
                            sellingPoint.setPointPostName(jData.getString("PostName").toUpperCase());
                        }
                    }

                    if (jData.has("PostCode") && !jData.isNull("PostCode"))
                        sellingPoint.setPointPostCode(jData.getString("PostCode"));
                    // The branches below are tried in order, and a point is added by the first one
                    // that matches. A web store therefore never reaches the region or distance
                    // checks.
                    if (jData.has("StoreType") && !jData.isNull("StoreType"))
                        sellingPoint.setPointBusinessType(jData.getString("StoreType"));

                    // web store (store type "5") is always added unless another store type is selected
                    if ((storeType == null || storeType.equals("5")) && sellingPoint.getPointBusinessType().equals("5")) {
                        sellingPoints.sellingPointsArray.add(sellingPoint);
                    } else if (region != null && region.equals("001") && sellingPoint.getPointWorkingStatus() == 1) {
                        // Region "001" accepts every point with working status 1, whatever the
                        // store type and even when checkWorking is false.
                        sellingPoints.sellingPointsArray.add(sellingPoint);
                    } else if (region != null && region.equals("00")) {
                        if (storeType == null || sellingPoint.getPointBusinessType().equals(storeType)) {
                            // In geolocation mode ("00"), a point needs coordinates and a non-null
                            // current location, and must lie within 8000 metres. distanceTo
                            // measures in metres, so this is an 8 km radius.
                            if (sellingPoint.getPointCoordinates() != null) {
                                Location sellingPointLoc = new Location("Selling point");
                                sellingPointLoc.setLatitude(sellingPoint.getPointCoordinates()[0]);
                                sellingPointLoc.setLongitude(sellingPoint.getPointCoordinates()[1]);
                                if (currentLocation != null && sellingPointLoc.distanceTo(currentLocation) <= 8000.0F) {
                                    sellingPoints.sellingPointsArray.add(sellingPoint);
                                }
                            }
                        }
                    } else if (region == null || region.equals(sellingPoint.getPointRegion())) {
                        // A null region or null store type matches any point.
                        if (storeType == null || sellingPoint.getPointBusinessType().equals(storeType)) {
                            sellingPoints.sellingPointsArray.add(sellingPoint);
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
