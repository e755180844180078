/*
 * Holds a prepaid account's balance, its expiration date text and whether its validity can be
 * extended. Fields start at zero, an empty string and false, so the date getter returns null only
 * if null was set.
 */
package si.meldalio.selfcare.Widget.Model;

public class PrepaidBalance {

	private double	balance = 0;
	private String	accountExpirationDate = "";
	private boolean	canExtendValidity = false;
	
	public double getBalance() {
		return balance;
	}
	
	public void setBalance(double balance) {
		this.balance = balance;
	}
	
	public String getAccountExpirationDate() {
		return accountExpirationDate;
	}
	
	public void setAccountExpirationDate(String accountExpirationDate) {
		this.accountExpirationDate = accountExpirationDate;
	}

	public boolean isCanExtendValidity() {
		return canExtendValidity;
	}

	public void setCanExtendValidity(boolean canExtendValidity) {
		this.canExtendValidity = canExtendValidity;
	}
}
