/*
 * Stores and reads the app's login and account state as key-value pairs in one private shared
 * preferences file, and every method opens that same file by name through the Context it is given.
 * Most methods form a write/read pair on one key. Readers fall back to a default (false, null, 0,
 * an empty list, or true for the tutorial) when the key is missing or when an exception is passed
 * to Common.exception. A per-user JSON string saved by saveNadprijava is parsed again on each call
 * to the getNadprijava* methods, getSPP, isTID and hasLoyalty. logout clears the file, but it
 * first copies out the notification, content and visit values and then writes them back, so they
 * outlive a sign-out.
 */
package si.meldalio.selfcare.Helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountHelper {

	/**
	 * Keys for the login flags, session cookie, per-user account data, loyalty and business flag;
	 * logout removes every one of them. PREFS_NADPRIJAVA is only a prefix that is joined with a
	 * username.
	 */
	private static final String REMEBER_ME = "rememberMe";
	private static final String FINGERPRINT = "fingerprint";
	private static final String PREFS_SESSION_COOKIE = "sessionCookie";
	private static final String PREFS_NADPRIJAVA = "nadprijava";
	private static final String PREFS_SPP = "spp";
	private static final String PREFS_LOYALTY = "loyalty";
	private static final String PREFS_BUSINESS = "business";

	/**
	 * Of these keys, logout writes back readNotifications, allNotifications, allPoints, allFaq,
	 * allApps, visits, visitsDate and visits7days. The tutorial and active-account keys are
	 * cleared like the group above.
	 */
	private static final String PREFS_READ_NOTIFICATIONS = "readNotifications";
	private static final String PREFS_NOTIFICATIONS = "allNotifications";
	private static final String PREFS_POINTS = "allPoints";
	private static final String PREFS_FAQ = "allFaq";
	private static final String PREFS_OTHER_APPS = "allApps";
	private static final String PREFS_ACTIVE_ACCOUNT = "activeAccount";
	private static final String PREFS_ACTIVE_TYPE = "activeType";
	private static final String PREFS_VISITS = "visits";
	private static final String PREFS_VISITS_DATE = "visitsDate";
	private static final String PREFS_VISITS_7DAYS = "visits7days";
	private static final String PREFS_TUTORIAL = "tutorial";
	private static final String PREFS_ACTIVE_POSITION = "activePosition";

	/**
	 * apply writes to disk in the background, but the new value is visible to the next read in
	 * this process straight away, so a getter called right after sees it.
	 */
	public static void saveRememberMe(Context context, boolean remember) {
		try { // moznost "zapomni si me"
			Editor edit = context.getSharedPreferences("moj_telekom_prefs", Context.MODE_PRIVATE).edit();
			edit.putBoolean(REMEBER_ME, remember);
			edit.apply();
		} catch (Exception e) { Common.exception(e); }
	}

	public static boolean isRememberMe(Context context) {
		try { // ali je vklopljena opcija "zapomni si me"
			return context.getSharedPreferences("moj_telekom_prefs", Context.MODE_PRIVATE).getBoolean(REMEBER_ME, false);
		} catch (Exception e) { Common.exception(e); }
		return false;
	}

	public static void setFingerprint(Context ctx, boolean enabled) {
		try { // vklop/izklop fingerprinta
			Editor edit = ctx.getSharedPreferences("moj_telekom_prefs", Context.MODE_PRIVATE).edit();
			edit.putBoolean(FINGERPRINT, enabled);
			edit.apply();
		} catch (Exception e) { Common.exception(e); }
	}

	public static boolean isFingerprintEnabled(Context context) {
		try { // ali je vklopljen fingerprint
			return context.getSharedPreferences("moj_telekom_prefs", Context.MODE_PRIVATE).getBoolean(FINGERPRINT, false);
		} catch (Exception e) { Common.exception(e); }
		return false;
	}

	/**
	 * Username, password and isLoggedIn=true go into one apply, so the three always change
	 * together. isLoggedIn only becomes false again when logout clears the file.
	 */
	public static void saveUsernamePassword(Context context, String username, String password) {
		try { // shrani uporabniško ime in geslo
			Editor edit = context.getSharedPreferences("moj_telekom_prefs", Context.MODE_PRIVATE).edit();
			edit.putString("username", username);
			edit.putBoolean("isLoggedIn", true);
			edit.putString("password", password);
			edit.apply();
		} catch (Exception e) { Common.exception(e); }
	}

	public static boolean isLoggedIn(Context context) {
		try { // ali si prijavljen
			return context.getSharedPreferences("moj_telekom_prefs", Context.MODE_PRIVATE).getBoolean("isLoggedIn", false);
		} catch (Exception e) { Common.exception(e); }
		return false;
	}

	public static String getUsername(Context context) {
		try { // vrne uporabniško ime
			return context.getSharedPreferences("moj_telekom_prefs", Context.MODE_PRIVATE).getString("username", null);
		} catch (Exception e) { Common.exception(e); }
		return null;
	}

	public static String getPassword(Context context) {
		try { // vrne geslo
			return context.getSharedPreferences("moj_telekom_prefs", Context.MODE_PRIVATE).getString("password", null);
		} catch (Exception e) { Common.exception(e); }
		return null;
	}

	public static void saveTSsessionCookie(Context context, String cookie) {
		try { // shrani sessionCookie
			Editor edit = context.getSharedPreferences("moj_telekom_prefs", Context.MODE_PRIVATE).edit();
			edit.putString(PREFS_SESSION_COOKIE, cookie);
			edit.apply();
		} catch (Exception e) { Common.exception(e); }
	}

	public static String getTSsessionCookie(Context context) {
		try { // vrne sessionCookie
			return context.getSharedPreferences("moj_telekom_prefs", Context.MODE_PRIVATE).getString(PREFS_SESSION_COOKIE, null);
		} catch (Exception e) { Common.exception(e); }
		return null;
	}

	public static void saveVisits(Context context, int visits) {
		try {
			Editor edit = context.getSharedPreferences("moj_telekom_prefs", Context.MODE_PRIVATE).edit();
			edit.putInt(PREFS_VISITS, visits);
			edit.apply();
		} catch (Exception e) { Common.exception(e); }
	}

	public static int getVisits(Context context) {
		try {
			return context.getSharedPreferences("moj_telekom_prefs", Context.MODE_PRIVATE).getInt(PREFS_VISITS, 0);
		} catch (Exception e) { Common.exception(e); }
		return 0;
	}

	/**
	 * Stored as epoch milliseconds. A null date throws inside the try, so nothing is written.
	 */
	public static void saveVisitsDate(Context context, Date date) {
		try {
			Editor edit = context.getSharedPreferences("moj_telekom_prefs", Context.MODE_PRIVATE).edit();
			edit.putLong(PREFS_VISITS_DATE, date.getTime());
			edit.apply();
		} catch (Exception e) { Common.exception(e); }
	}

	/**
	 * A missing key reads as 0, giving Date(0), the epoch start. A failure returns the same value,
	 * so callers cannot tell "never saved" from an error.
	 */
	public static Date getVisitsDate(Context context) {
		try {
			long time = context.getSharedPreferences("moj_telekom_prefs", Context.MODE_PRIVATE).getLong(PREFS_VISITS_DATE, 0);
			return new Date(time);
		} catch (Exception e) { Common.exception(e); }
		return new Date(0);
	}

	/**
	 * Only ever writes true. Nothing in this class sets it back to false, and logout keeps its
	 * value.
	 */
	public static void saveVisits7days(Context context) {
		try {
			Editor edit = context.getSharedPreferences("moj_telekom_prefs", Context.MODE_PRIVATE).edit();
			edit.putBoolean(PREFS_VISITS_7DAYS, true);
			edit.apply();
		} catch (Exception e) { Common.exception(e); }
	}

	public static boolean getVisits7days(Context context) {
		try {
			return context.getSharedPreferences("moj_telekom_prefs", Context.MODE_PRIVATE).getBoolean(PREFS_VISITS_7DAYS, false);
		} catch (Exception e) { Common.exception(e); }
		return false;
	}

	/**
	 * Each user gets their own key, for example username "user1" gives "nadprijava_user1", so data
	 * for several users can exist side by side. A null context or username skips the write.
	 */
	public static void saveNadprijava(Context context, String username, String nadprijava) {
		try { // shrani zaupno podatke (nadprijava)
			if(context != null && username != null) {
				String prefs_nadprijava_username = PREFS_NADPRIJAVA + "_" + username;
				Editor edit = context.getSharedPreferences("moj_telekom_prefs", Context.MODE_PRIVATE).edit();
				edit.putString(prefs_nadprijava_username, nadprijava);
				edit.apply();
			}
		} catch (Exception e) { Common.exception(e); }
	}

	/**
	 * Returns the raw JSON string saved for that user, or null. Every parsing method below starts
	 * from this value.
	 */
	private static String getNadprijava(Context context, String username) {
		try { // vrne zaupne podatke (nadprijava)
			if(context != null && username != null) {
				String prefs_nadprijava_username = PREFS_NADPRIJAVA + "_" + username;
				return context.getSharedPreferences("moj_telekom_prefs", Context.MODE_PRIVATE).getString(prefs_nadprijava_username, null);
			}
		} catch (Exception e) { Common.exception(e); }
		return null;
	}

	/**
	 * Returns SPP only when the key exists and is not JSON null. No stored data, a missing or null
	 * SPP, or a parse failure all give null.
	 */
	public static String getSPP(Context context, String username) {
		try { // SPP
			String nadprijava = getNadprijava(context, username);
			if(nadprijava == null)
				return null;

			JSONObject response = new JSONObject(nadprijava);
			if(response.has("SPP") && !response.isNull("SPP"))
				return response.getString("SPP");
		} catch (Exception e) { Common.exception(e); }
		return null;
	}

	/**
	 * The list is created outside the try, so a parse error partway through returns the numbers
	 * gathered so far rather than an empty list.
	 */
	public static ArrayList<String> getNadprijavaMobileNumbers(Context context, String username) {
		ArrayList<String> mobileNumbers = new ArrayList<>();
		try { // vrne vse stevilke iz nadprijaveMobileNumbers
			String nadprijava = getNadprijava(context, username);
			if(nadprijava == null)
				return mobileNumbers;

			JSONObject response = new JSONObject(nadprijava);
			// MobileNumberAccounts entries come first and MobiAccounts entries after them. A
			// number found in both is added twice.
			if(response.has("MobileNumberAccounts")) {
				JSONArray msisdns = response.getJSONArray("MobileNumberAccounts");

				for(int i = 0; i < msisdns.length(); i++) {
					JSONObject msisdn = msisdns.getJSONObject(i);
					if(msisdn.has("MSISDN")) {
						mobileNumbers.add(msisdn.getString("MSISDN"));
					}
				}
			}
			if(response.has("MobiAccounts")) {
				JSONArray msisdns = response.getJSONArray("MobiAccounts");

				for(int i = 0; i < msisdns.length(); i++) {
					JSONObject msisdn = msisdns.getJSONObject(i);
					// Mobi entries also need a Status key, whatever its value. Entries without
					// MSISDN are skipped in both arrays.
					if(msisdn.has("MSISDN") && msisdn.has("Status")) {
						mobileNumbers.add(msisdn.getString("MSISDN"));
					}
				}
			}
		} catch (Exception e) { Common.exception(e); }
		return mobileNumbers;
	}

	/**
	 * Collects Username from each SiolAccounts entry and skips entries without one. As with the
	 * mobile numbers, a failure returns whatever was collected before it.
	 */
	public static ArrayList<String> getNadprijavaBroadband(Context context, String username) {
		ArrayList<String> broadband = new ArrayList<>();
		try { // vrne vse sioluporabnike iz nadprijaveBroadband
			String nadprijava = getNadprijava(context, username);
			if(nadprijava == null)
				return broadband;

			JSONObject response = new JSONObject(nadprijava);
			if(response.has("SiolAccounts")) {
				JSONArray accounts = response.getJSONArray("SiolAccounts");

				for(int i = 0; i < accounts.length(); i++) {
					JSONObject account = accounts.getJSONObject(i);
					if(account.has("Username")) {
						broadband.add(account.getString("Username"));
					}
				}
			}
		} catch (Exception e) { Common.exception(e); }
		return broadband;
	}

	/**
	 * Same pattern as getNadprijavaBroadband, but it reads the ELAccounts array.
	 */
	public static ArrayList<String> getNadprijavaElektrika(Context context, String username) {
		ArrayList<String> elektrika= new ArrayList<>();
		try { // vrne vse uporabnike elektrike iz nadprijave
			String nadprijava = getNadprijava(context, username);
			if(nadprijava == null)
				return elektrika;

			JSONObject response = new JSONObject(nadprijava);
			if(response.has("ELAccounts")) {
				JSONArray accounts = response.getJSONArray("ELAccounts");

				for(int i = 0; i < accounts.length(); i++) {
					JSONObject account = accounts.getJSONObject(i);
					if(account.has("Username")) {
						elektrika.add(account.getString("Username"));
					}
				}
			}
		} catch (Exception e) { Common.exception(e); }
		return elektrika;
	}

	/**
	 * A null loyalty string is ignored rather than written, so an earlier value stays in place.
	 */
	public static void saveLoyal(Context context, String loyalty) {
		try { // shrani zaupno podatke (lojalnost)
			if(context != null && loyalty != null) {
				Editor edit = context.getSharedPreferences("moj_telekom_prefs", Context.MODE_PRIVATE).edit();
				edit.putString(PREFS_LOYALTY, loyalty);
				edit.apply();
			}
		} catch (Exception e) { Common.exception(e); }
	}

	public static String getLoyalty(Context context) {
		try { // vrne zaupne podatke (lojalnost)
			if(context == null)
				return null;
			return context.getSharedPreferences("moj_telekom_prefs", Context.MODE_PRIVATE).getString(PREFS_LOYALTY, null);
		} catch (Exception e) { Common.exception(e); }
		return null;
	}

	/**
	 * True only when all of these hold: loyalty data is stored, the account is not marked
	 * business, the current user's data has a non-null SPP, and the loyalty JSON has
	 * IsLoyaltyMember set to true.
	 */
	public static boolean hasLoyalty(Context context) {
		try {
			// ali je trenutni uporabnik loyaltyMember
			if(context == null)
				return false;
			String loyalty = AccountHelper.getLoyalty(context);
			if(loyalty == null)
				return false;
			if(getBusiness(context)) // vrne false, ce gre za biznis racun
				return false;
			// Looks up the data under the username currently saved by saveUsernamePassword. If
			// parsing fails, the catch below returns false.
			JSONObject response = new JSONObject(AccountHelper.getNadprijava(context, getUsername(context)));
			JSONObject loyaltyObject = new JSONObject(loyalty);
			if(response.has("SPP") && !response.isNull("SPP") && loyaltyObject.has("IsLoyaltyMember"))
				return loyaltyObject.getBoolean("IsLoyaltyMember");
		}
		catch (Exception e) { Common.exception(e); }
		return false;
	}

	/**
	 * Only ever sets true. The flag is removed only when logout clears the file.
	 */
	public static void saveBusiness(Context context) {
		try { // oznaci racun kot biznis
			if(context == null)
				return;
			Editor edit = context.getSharedPreferences("moj_telekom_prefs", Context.MODE_PRIVATE).edit();
			edit.putBoolean(PREFS_BUSINESS, true);
			edit.apply();
		} catch (Exception e) { Common.exception(e); }

	}

	public static boolean getBusiness(Context context) {
		try { // ali gre za biznis racun
			if(context == null)
				return false;
			return context.getSharedPreferences("moj_telekom_prefs", Context.MODE_PRIVATE).getBoolean(PREFS_BUSINESS, false);
		} catch (Exception e) { Common.exception(e); }
		return false;
	}

	/**
	 * Counts the entries in both arrays, for example 0 MobileNumberAccounts plus 2 MobiAccounts
	 * gives 2, which returns true. It counts entries whether or not they carry an MSISDN, unlike
	 * getNadprijavaMobileNumbers. If neither array exists the count is 0 and the result is false.
	 */
	public static boolean isTID(Context context, String username) {
		try {
			String nadprijava = getNadprijava(context, username); // vrne zaupne podatke (nadprijava)
			if(context != null && username != null && nadprijava != null) {
				JSONObject response = new JSONObject(nadprijava);
				int count = 0;
				if(response.has("MobileNumberAccounts"))
					count += response.getJSONArray("MobileNumberAccounts").length();
				if(response.has("MobiAccounts"))
					count += response.getJSONArray("MobiAccounts").length();

				return (count >= 1);
			}
		} catch (Exception e) { Common.exception(e); }
		return false;
	}

	/**
	 * Copies the stored set into a new list, because the set returned by getStringSet must not be
	 * modified. The order of the list is not defined.
	 */
	public static ArrayList<String> getRead(Context context) {
		try { // vrne array stevilk, ki so "prebrana" obvestila
			if(context == null)
				return new ArrayList<>();
			Set<String> set = context.getSharedPreferences("moj_telekom_prefs", Context.MODE_PRIVATE)
				.getStringSet(PREFS_READ_NOTIFICATIONS, new HashSet<String>());
			Common.log("read: " + set.toString());
			return new ArrayList<>(set);
		} catch (Exception e) { Common.exception(e); }
		return new ArrayList<>();
	}

	/**
	 * Ids are stored as decimal strings, for example 42 becomes "42". Because it reads, adds and
	 * writes back, two overlapping calls can each write a set that lacks the other's id.
	 */
	public static void addToRead(Context context, long id) {
		try { // V shared preferences shranimo vsa obvestila, ki so "prebrana"
			if(context == null) {
				Common.log("context was null");
				return;
			}
			ArrayList<String> arr = getRead(context);
			Common.log("save: " + arr.toString());
			if(!arr.contains(String.valueOf(id)))
				arr.add(String.valueOf(id));
			Editor edit = context.getSharedPreferences("moj_telekom_prefs", Context.MODE_PRIVATE).edit();
			// Writes a new HashSet rather than changing the one read from preferences, so the
			// editor sees a changed value. Exceptions here are printed, not passed to
			// Common.exception.
			edit.putStringSet(PREFS_READ_NOTIFICATIONS, new HashSet<>(arr));
			edit.apply();
		} catch (Exception e) { e.printStackTrace(); }
	}

	/**
	 * Returns true in every fallback case: null context, missing key or failure. Only
	 * tutorialWasShown makes it return false.
	 */
	public static boolean showTutorial(Context context) {
		try {
			if(context == null)
				return true;
			return context.getSharedPreferences("moj_telekom_prefs", Context.MODE_PRIVATE).getBoolean(PREFS_TUTORIAL, true);
		} catch (Exception e) { Common.exception(e); }
		return true;
	}

	/**
	 * logout clears this key, so after a sign-out showTutorial returns true again.
	 */
	public static void tutorialWasShown(Context context) {
		try {
			if(context == null)
				return;
			Editor edit = context.getSharedPreferences("moj_telekom_prefs", Context.MODE_PRIVATE).edit();
			edit.putBoolean(PREFS_TUTORIAL, false);
			edit.apply();
		} catch (Exception e) { Common.exception(e); }
	}

	/**
	 * The position is stored as a string, for example 3 becomes "3", and getActive returns it as a
	 * string.
	 */
	public static void setActive(Context context, String activeAccount, String activeType, int activePosition) {
		try {
			if(context == null)
				return;
			Editor edit = context.getSharedPreferences("moj_telekom_prefs", Context.MODE_PRIVATE).edit();
			edit.putString(PREFS_ACTIVE_ACCOUNT, activeAccount);
			edit.putString(PREFS_ACTIVE_TYPE, activeType);
			edit.putString(PREFS_ACTIVE_POSITION, String.valueOf(activePosition));
			edit.apply();
		} catch (Exception e) { Common.exception(e); }
	}

	/**
	 * Returns [type, account, position] in that order, or an empty list unless both account and
	 * type are stored. Position defaults to "0", so callers must check the size before reading by
	 * index.
	 */
	public static ArrayList<String> getActive(Context context) {
		try {
			if(context == null)
				return new ArrayList<String>();
			SharedPreferences prefs = context.getSharedPreferences("moj_telekom_prefs", Context.MODE_PRIVATE);
			ArrayList<String> result = new ArrayList<>();
			String account = prefs.getString(PREFS_ACTIVE_ACCOUNT, null);
			String type = prefs.getString(PREFS_ACTIVE_TYPE, null);
			String position = prefs.getString(PREFS_ACTIVE_POSITION, "0");
			if(account != null && type != null) {
				result.add(0, type);
				result.add(1, account);
				result.add(2, position);
			}
			return result;
		} catch (Exception e) { Common.exception(e); }
		return new ArrayList<>();
	}

	/**
	 * Every value to keep is read before the editor is built, because once apply runs with clear
	 * they are gone from the file.
	 */
	public static void logout(Context context) {
		try {
			if(context == null)
				return;
			// shrani se allFaq, allPoints in izbrisemo vse ostale preference
			SharedPreferences prefs = context.getSharedPreferences("moj_telekom_prefs", Context.MODE_PRIVATE);
			ArrayList<String> read = AccountHelper.getRead(context);
			String notifications = NotificationsHelper.getNotifications(context);
			String points = SellingPointsHelper.getSellingPoints(context);
			String faq = FaqHelper.getFAQ(context);
			String apps = OtherAppsHelper.getOtherApps(context);
			int visits = getVisits(context);
			Date time = getVisitsDate(context);
			boolean visit7days = getVisits7days(context);
			Editor edit = prefs.edit();
			// An Editor applies clear before its puts at commit time, whatever order the calls
			// were made in, so the values put below survive the clear.
			edit.clear();
			edit.putStringSet(PREFS_READ_NOTIFICATIONS, new HashSet<>(read));
			edit.putString(PREFS_NOTIFICATIONS, notifications);
			edit.putString(PREFS_POINTS, points);
			edit.putString(PREFS_FAQ, faq);
			edit.putInt(PREFS_VISITS, visits);
			// time is never null, because getVisitsDate always returns a Date, even if only
			// Date(0).
			edit.putLong(PREFS_VISITS_DATE, time.getTime());
			edit.putBoolean(PREFS_VISITS_7DAYS, visit7days);
			// If any helper returns null, that key stays absent, because putString with null acts
			// as a remove.
			edit.putString(PREFS_OTHER_APPS, apps);
			edit.apply();
		} catch (Exception e) { Common.exception(e); }
	}
}
