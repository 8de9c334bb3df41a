/*
 * Wraps a social-login user record and derives app values from it. getName picks a display name,
 * getGender maps the gender text to an int code, and getAvatar builds a picture address from the
 * id.
 */
package com.talrofen.saler.models;

public class ModelUserFB {
    private String first_name;
    private String last_name;
    private String name;
    private String id;
    private String birthday;
    private String gender;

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

    public String name() {
        return name;
    }

    public void name(String name) {
        this.name = name;
    }

    public String id() {
        return id;
    }

    public void id(String id) {
        this.id = id;
    }


    public String birthday() {
        return birthday;
    }

    public void birthday(String birthday) {
        this.birthday = birthday;
    }

    public String gender() {
        return gender;
    }

    public void gender(String gender) {
        this.gender = gender;
    }


    public String getName() {
        String first = first_name != null ? first_name : "";
        String last = last_name != null ? last_name : "";
        // Uses name when non-empty. Otherwise the space is added only after a non-empty first
        // name: "Ann" with last null gives "Ann " with a trailing space, and null with "Lee" gives
        // "Lee".
        return name != null && !name.equals("") ? name : (first + (first.length() > 0 ? (" " + last) : last));
    }

    public int getGender() {
        int g = 0;
        if (gender != null) {
            // Matching is exact and case-sensitive: "male" gives 2, "female" gives 1, and anything
            // else, null included, gives 0.
            if (gender.equals("male")) {
                g = 2;
            } else if (gender.equals("female")) {
                g = 1;
            }
        }
        return g;
    }

    public String getAvatar() {
        // A null or empty id gives "" instead of an address.
        return id != null && !id.equals("") ? "https://graph.facebook.com/"+id+"/picture?type=large" : "";
    }
}
