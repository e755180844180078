/*
 * Serializable record for one selling point: name, address, region, coordinates, hours, phone and
 * fax numbers, working status, post office and business type. Each setter stores its argument as
 * given except setPointWorkingStatus, which parses text to a number. Every field is a String, a
 * double array or an int, so Java serialization can write the whole object.
 */
package si.meldalio.selfcare.Model;

import java.io.Serializable;

public class SellingPoint implements Serializable {
    private String pointName;
    private String pointAddress;
    private String pointRegion;
    /**
     * Stored as the array passed in; nothing checks its length or the order of its values.
     */
    private double[] pointCoordinates;
    private String pointWorkingHours;
    private String pointMobileNumber;
    private String pointTelephoneNumber;
    private String pointFax;
    private int pointWorkingStatus;
    private String pointPostName;
    private String pointBusinessType;
    private String pointPostCode;

    public String getPointName() {
        return pointName;
    }

    public void setPointName(String pointName) {
        this.pointName = pointName;
    }

    public String getPointAddress() {
        return pointAddress;
    }

    public void setPointAddress(String pointAddress) {
        this.pointAddress = pointAddress;
    }

    public String getPointRegion() {
        return pointRegion;
    }

    public void setPointRegion(String pointRegion) {
        this.pointRegion = pointRegion;
    }

    public double[] getPointCoordinates() {
        return pointCoordinates;
    }

    /**
     * Keeps the caller's array reference, so later changes to that array show through
     * getPointCoordinates too.
     */
    public void setPointCoordinates(double[] pointCoordinates) {
        this.pointCoordinates = pointCoordinates;
    }

    public void setPointWorkingHours(String pointWorkingHours) {
        this.pointWorkingHours = pointWorkingHours;
    }

    public String getPointWorkingHours() {
        return pointWorkingHours;
    }

    public void setPointMobileNumber(String pointMobileNumber) {
        this.pointMobileNumber = pointMobileNumber;
    }

    public String getPointMobileNumber() {
        return pointMobileNumber;
    }

    public void setPointTelephoneNumber(String pointTelephoneNumber) {
        this.pointTelephoneNumber = pointTelephoneNumber;
    }

    public String getPointTelephoneNumber() {
        return pointTelephoneNumber;
    }

    public void setPointFax(String pointFax) {
        this.pointFax = pointFax;
    }

    public String getPointFax() {
        return pointFax;
    }

    /**
     * Integer.valueOf parses the text and the result unboxes to int, so "3" stores 3. Null or
     * non-numeric text throws NumberFormatException and the old value stays.
     */
    public void setPointWorkingStatus(String pointWorkingStatus) {
        this.pointWorkingStatus = Integer.valueOf(pointWorkingStatus);
    }

    /**
     * Returns 0 when setPointWorkingStatus was never called, since the field is a primitive int.
     */
    public int getPointWorkingStatus() {
        return this.pointWorkingStatus;
    }

    public void setPointPostName(String pointPostName) {
        this.pointPostName = pointPostName;
    }

    public String getPointPostName() {
        return this.pointPostName;
    }

    public void setPointBusinessType(String pointBusinessType) {
        this.pointBusinessType = pointBusinessType;
    }

    public String getPointBusinessType() {
        return this.pointBusinessType;
    }

    public void setPointPostCode(String pointPostCode) {
        this.pointPostCode = pointPostCode;
    }

    public String getPointPostCode() {
        return this.pointPostCode;
    }
}
