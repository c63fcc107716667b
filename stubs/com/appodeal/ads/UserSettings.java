// Stand-in for Appodeal's UserSettings: keeps the targeting data it is given.
package com.appodeal.ads;

public class UserSettings {
    public enum Gender { MALE, FEMALE, OTHER }

    private Gender gender;
    private String facebookId;
    private int age;

    public UserSettings setGender(Gender gender) {
        this.gender = gender;
        return this;
    }

    public UserSettings setFacebookId(String facebookId) {
        this.facebookId = facebookId;
        return this;
    }

    public UserSettings setAge(int age) {
        this.age = age;
        return this;
    }

    public Gender getGender() {
        return gender;
    }

    public String getFacebookId() {
        return facebookId;
    }

    public int getAge() {
        return age;
    }
}
