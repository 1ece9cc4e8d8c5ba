/*
 * Models a store offer parsed from a JSON object: its id, SKU, type, price, coin amount, text,
 * banner image, used flag, expiry and a list of item ids. fromJson fills every field through its
 * setter. getTimeLeftText measures the expiry against GameData.lastSyncDate, not the device clock.
 */
package ir.weldetor.objects;

import ir.weldetor.AppUtils;
import ir.weldetor.GameData;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreItem {
    private int id;
    private String sku;
    private List<Integer> items;
    private boolean used;
    private String type;
    private Date expireDate;
    private int price;
    private int coin;
    private String text;
    private int bannerImageId;

    public static StoreItem fromJson(JSONObject item) throws JSONException {
        StoreItem storeItem = new StoreItem();

        storeItem.setId(item.getInt("id"));
        // Reads the flag as a string; it counts as used only when it equals "true", ignoring case,
        // and any other text means unused.
        storeItem.setUsed(item.getString("is_used").equalsIgnoreCase("true"));
        storeItem.setBannerImageId(item.getInt("banner_image_id"));
        storeItem.setSku(item.getString("sku"));
        storeItem.setType(item.getString("type"));
        storeItem.setExpireDate(item.getString("expire_date"));
        storeItem.setPrice(item.getInt("price"));
        storeItem.setCoin(item.getInt("coin"));
        storeItem.setText(item.getString("text"));

        // Copies the JSON array, in order, into a new list of ints; a non-integer entry makes
        // getInt throw.
        JSONArray items = item.getJSONArray("items");
        List<Integer> itemIds = new ArrayList<>();
        for (int j = 0; j < items.length(); j++) {
            itemIds.add(items.getInt(j));
        }
        storeItem.setItems(itemIds);

        return storeItem;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public void setItems(List<Integer> items) {
        this.items = items;
    }

    public void setUsed(boolean used) {
        this.used = used;
    }

    public void setBannerImageId(int bannerImageId) {
        this.bannerImageId = bannerImageId;
    }

    public boolean isUsed() {
        return used;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getBannerImageId() {
        return bannerImageId;
    }

    public void setExpireDate(String expireDate) {
        this.expireDate = AppUtils.parseDate(expireDate);
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setCoin(int coin) {
        this.coin = coin;
    }

    public String getType() {
        return type;
    }

    public Date getExpireDate() {
        return expireDate;
    }

    public int getCoin() {
        return coin;
    }

    public String getText() {
        return text;
    }

    /**
     * Splits the remaining time into days, hours and minutes, and adds a conjunction only after an
     * earlier part has been written. The text shows no seconds. For 93,720 seconds the totals are
     * 1,562 minutes, 26 hours and 1 day, and the remainders are 2 hours and 2 minutes, so all
     * three parts appear. With under a minute left, or with a past expiry where every part is
     * negative, only the prefix and suffix remain.
     */
    public String getTimeLeftText() {
        String s = "";
        long seconds = (expireDate.getTime() - GameData.lastSyncDate.getTime()) / 1000;
        long min = seconds / 60;
        long hour = min / 60;
        long day = hour / 24;

        hour = hour % 24;
        min = min % 60;
        seconds = seconds % 60;

        s = "فقط تا ";

        if (day > 0)
            s = "فقط تا " + day + " روز";
        if (hour > 0 && day > 0)
            s += " و " + hour + " ساعت";
        else if (hour > 0)
            s += hour + " ساعت";
        if (min > 0 && (day > 0 || hour > 0))
            s += " و " + min + " دقیقه";
        else if (min > 0)
            s += min + " دقیقه";

        s += " دیگر";

        return s;
    }
}
