/*
 * A plain holder for one other app's listing: title, description, icon and download link strings,
 * set and read without checks. InfoScreensTest reads the title and uses the icon string as the key
 * into the application's icon cache.
 */
package si.meldalio.selfcare.Model;

public class OtherApp {
    private String appTitle;
    private String appDescription;
    private String appIcon;
    private String downloadLinkUrl;

    public String getAppTitle() { return appTitle; }
    public void setAppTitle(String appTitle) { this.appTitle = appTitle; }
    public String getAppDescription() { return appDescription; }
    public void setAppDescription(String appDescription) { this.appDescription = appDescription; }
    public String getAppIcon() { return appIcon; }
    public void setAppIcon(String appIcon) { this.appIcon = appIcon; }
    public String getDownloadLinkUrl() { return downloadLinkUrl; }
    public void setDownloadLinkUrl(String downloadLinkUrl) { this.downloadLinkUrl = downloadLinkUrl; }
}
