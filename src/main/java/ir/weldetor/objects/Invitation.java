/*
 * Represents an invitation either as a code entry or as a user entry that carries an introducer
 * player id and a username, built by one of two JSON factories. Both factories read required keys,
 * so a missing key makes the org.json getters throw JSONException. The insert time is parsed from
 * text through AppUtils.parseDate, and getTimeAgoText turns it into a coarse relative label.
 */
package ir.weldetor.objects;

import ir.weldetor.AppUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Invitation {
    private int id;
    private int playerId;
    private String code;
    private Date insertTime;
    private int introducerPlayerId;
    private String username;

    private Invitation() {
    }

    /**
     * Stamps insertTime with the current moment, so a newly created code reads as 0 hours old.
     */
    public Invitation(String code) {
        this.code = code;
        insertTime = new Date();
    }

    public static Invitation fromJsonUser(JSONObject obj) throws JSONException {
        Invitation invitation = new Invitation();
        invitation.setId(obj.getInt("id"));
        invitation.setPlayerId(obj.getInt("player_id"));
        invitation.setIntroducerPlayerId(obj.getInt("introducer_player_id"));
        invitation.setUsername(obj.getString("username"));
        invitation.setInsertTime(obj.getString("insert_time"));

        return invitation;
    }

    public static Invitation fromJsonCode(JSONObject obj) throws JSONException {
        Invitation invitation = new Invitation();
        invitation.setId(obj.getInt("id"));
        invitation.setPlayerId(obj.getInt("player_id"));
        invitation.setCode(obj.getString("code"));
        invitation.setInsertTime(obj.getString("insert_time"));

        return invitation;
    }

    public int getIntroducerPlayerId() {
        return introducerPlayerId;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setPlayerId(int playerId) {
        this.playerId = playerId;
    }

    public String getCode() {
        return code;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setIntroducerPlayerId(int introducerPlayerId) {
        this.introducerPlayerId = introducerPlayerId;
    }

    public String getUsername() {
        return username;
    }

    public void setInsertTime(String insertTime) {
        this.insertTime = AppUtils.parseDate(insertTime);
    }

    /**
     * Uses integer division, so each unit is truncated; a month counts as 30 days and a year as 12
     * such months. Only the largest nonzero unit is shown. For example, 90,000 seconds gives 25
     * hours, 1 day and 0 months, so the day label with 1 is returned. Anything under an hour shows
     * 0 hours.
     */
    public String getTimeAgoText() {
        long seconds = (new Date().getTime() - insertTime.getTime()) / 1000;
        long min = seconds / 60;
        long hour = min / 60;
        long day = hour / 24;
        long month = day / 30;
        long year = month / 12;

        if (year == 0) {
            if (month == 0) {
                if (day == 0)
                    return hour + " ساعت قبل";
                else
                    return day + " روز قبل";
            } else
                return month + " ماه قبل";
        } else
            return year + " سال قبل";
    }
}
