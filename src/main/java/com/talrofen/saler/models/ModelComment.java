/*
 * Holds one comment with its creator's details and turns its created_at timestamp into an age for
 * display. GetCreatedTimeAgo parses created_at through ISO8601.toCalendar, subtracts it from the
 * current time, and picks the largest unit whose count is non-zero. It pairs that count with a
 * short unit label for minutes, hours, days, months or years in a ValueMeassure.
 */
package com.talrofen.saler.models;

import com.talrofen.saler.adapters.ISO8601;

import java.text.ParseException;
import java.util.Calendar;

public class ModelComment
{
    private String created_at, comment, comment_id, creator_gender, creator_name, creator_profile, creator_avatar;

    public String created_at()
    {
        return created_at;
    }
    public void created_at(String created_at)
    {
        this.created_at = created_at;
    }
    public String comment()
    {
        return comment;
    }
    public void comment(String comment)
    {
        this.comment = comment;
    }
    public String comment_id()
    {
        return comment_id;
    }
    public void comment_id(String comment_id)
    {
        this.comment_id = comment_id;
    }
    public String creator_gender()
    {
        return creator_gender;
    }
    public void creator_gender(String creator_gender)
    {
        this.creator_gender = creator_gender;
    }
    public String creator_name()
    {
        return creator_name;
    }
    public void creator_name(String creator_name)
    {
        this.creator_name = creator_name;
    }
    public String creator_profile()
    {
        return creator_profile;
    }
    public void creator_profile(String creator_profile)
    {
        this.creator_profile = creator_profile;
    }
    public String creator_avatar()
    {
        return creator_avatar;
    }
    public void creator_avatar(String creator_avatar)
    {
        this.creator_avatar = creator_avatar;
    }
    public ValueMeassure GetCreatedTimeAgo()
    {
        // Stays null when created_at fails to parse, so callers get null rather than an exception.
        ValueMeassure valueMeassure = null;
        try
        {
            Calendar calCreatedAt = ISO8601.toCalendar(created_at());
            Calendar calNow = Calendar.getInstance();
            long timeMillisCreatedAt = calCreatedAt.getTimeInMillis();
            long timeMillisNow = calNow.getTimeInMillis();
            // Both instants are absolute (created_at is read as UTC), so the device's zone plays
            // no part.
            long timeMillisDifference = timeMillisNow - timeMillisCreatedAt;

            // Each unit comes from truncating integer division of the same difference; a month is
            // a fixed 30 days and a year 360 days.
            long min = timeMillisDifference/ 1000 / 60;
            long hour = timeMillisDifference/ 1000 / 60 /60;
            long day = timeMillisDifference/ 1000 / 60 /60 /24;
            long month = timeMillisDifference/ 1000 / 60 /60 /24 /30;
            long year = timeMillisDifference/ 1000 / 60 /60 /24 /30 /12;

            // E.g. 90 minutes gives hour 1, so the result is 1 час; 40 days gives month 1, so it
            // is 1 мес, not 40 дн. A future timestamp gives a negative count, or 0 мин when less
            // than an hour ahead.
            if(hour == 0)
                valueMeassure = new ValueMeassure((int) min, "мин");
            else if(day == 0)
                valueMeassure = new ValueMeassure((int) hour, "час");
            else if(month == 0)
                valueMeassure = new ValueMeassure((int) day, "дн");
            else if(year == 0)
                valueMeassure = new ValueMeassure((int) month, "мес");
            else
                valueMeassure = new ValueMeassure((int) year, "г");
        }
        catch(ParseException pex)
        {
            // A parse failure is only logged; the null result is the caller's only sign of it.
            pex.printStackTrace();
        }
        return valueMeassure;
    }
}
