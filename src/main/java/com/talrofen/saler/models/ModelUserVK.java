/*
 * Holds a social-login user's first and last name, a photo address, birth date text and sex, each
 * with a same-named getter and setter and no conversion.
 */
package com.talrofen.saler.models;

public class ModelUserVK {
    private String first_name;
    private String last_name;
    private String photo_200;
    private String bdate;
    /**
     * Kept as a raw int, while ModelUserFB maps gender text to a code in getGender.
     */
    private int sex;

    public String first_name() {
        return first_name;
    }

    public void first_name(String first_name) {
        this.first_name = first_name;
    }

    public String last_name() {
        return last_name;
    }

    public void last_name(String last_name) {
        this.last_name = last_name;
    }

    public String photo_200() {
        return photo_200;
    }

    public void photo_200(String photo_200) {
        this.photo_200 = photo_200;
    }

    public String bdate() {
        return bdate;
    }

    public void bdate(String bdate) {
        this.bdate = bdate;
    }

    public int sex() {
        return sex;
    }

    public void sex(int sex) {
        this.sex = sex;
    }

}
