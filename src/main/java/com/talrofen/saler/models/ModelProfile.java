/*
 * Holds a user profile on top of ModelAccount's fields: name, gender, birth date text, avatar and
 * profile id, each with a same-named getter and setter. getBirthISO turns the stored year-first
 * birth text into day-first text.
 */
package com.talrofen.saler.models;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ModelProfile extends ModelAccount {
    private String name;
    private String gender;
    /**
     * Expected as "yyyy-MM-dd" text, since getBirthISO parses it with that pattern.
     */
    private String birth;
    private String avatar;
    private String profile_id;

    public String name() {
        return name;
    }

    public void name(String name) {
        this.name = name;
    }

    public String gender() {
        return gender;
    }

    public void gender(String gender) {
        this.gender = gender;
    }

    public String birth() {
        return birth;
    }

    public void birth(String birth) {
        this.birth = birth;
    }

    public String avatar() {
        return avatar;
    }

    public void avatar(String avatar) {
        this.avatar = avatar;
    }

    public String profile_id() {
        return profile_id;
    }

    public void profile_id(String profile_id) {
        this.profile_id = profile_id;
    }

    /**
     * Reformats birth from year-first "yyyy-MM-dd" to day-first "dd.MM.yyyy", so "1990-05-17"
     * becomes "17.05.1990". Returns null when birth is missing or can't be parsed.
     */
    public String getBirthISO()
    {
        if (birth == null)
            return null;
        // SimpleDateFormat is lenient by default, so "1990-02-30" rolls over to 02.03.1990 instead
        // of failing. parse(String) also ignores text after the date.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        SimpleDateFormat newFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        String result = null;
        try {
            Date date = format.parse(birth);
            result = newFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return result;
    }
}
