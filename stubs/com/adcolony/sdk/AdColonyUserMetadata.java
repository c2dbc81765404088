// Stand-in for the AdColony SDK's user metadata: keeps the targeting it is given.
package com.adcolony.sdk;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public class AdColonyUserMetadata {

    public String gender, maritalStatus, education, zipCode;
    public Integer age, income;
    public Location location;
    public final List<String> interests = new ArrayList<String>();

    /**
     * These setters return nothing here, unlike AdColony's, which return the metadata for
     * chaining.
     */
    public void setUserGender(String gender) {
        this.gender = gender;
    }

    public void setUserAge(int age) {
        this.age = age;
    }

    public void setUserMaritalStatus(String status) {
        maritalStatus = status;
    }

    public void setUserAnnualHouseholdIncome(int income) {
        this.income = income;
    }

    public void setUserEducation(String education) {
        this.education = education;
    }

    public void setUserZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public void setUserLocation(Location location) {
        this.location = location;
    }

    public void addUserInterest(String interest) {
        interests.add(interest);
    }
}
