/*
 * Part of the game server stand-in (see GameServer): coins bought (packs, the special offer, watched ads
 * and the daily spin), items bought with coins (avatars, the right to an own photo) and gift codes.
 */
package server;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class Store {

    /** the coin packs by sku */
    static final String[] SKUS = {"weldetor_coin_1", "weldetor_coin_2", "weldetor_coin_3", "weldetor_coin_4", "weldetor_coin_5", "weldetor_coin_6"};
    static final int[] PACKS = {1000, 2250, 5000, 13500, 30000, 70000};
    /** the price in coins of an item by its type: avatars 1-4 and 6, 5 the right to an own photo, 7 an offer (paid in money) */
    static final int[] PRICES = {0, 0, 750, 1000, 250, 10000, 500, 0};
    static final long DAY = 86400000L;

    static void register(final GameServer s) {
        // gift codes: two that can be used and one out of date
        try {
            s.codes.add(new JSONObject().put("code", "WELCOME").put("coin_count", 100).put("expire_date", later(30 * DAY)));
            s.codes.add(new JSONObject().put("code", "GOAL500").put("coin_count", 500).put("expire_date", later(30 * DAY)));
            s.codes.add(new JSONObject().put("code", "OLD50").put("coin_count", 50).put("expire_date", later(-DAY)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }

        s.on("coin/buy/", call -> {
            JSONObject info = call.body.getJSONObject("purchase_info");
            String token = info.getString("purchase_token"), sku = info.getString("sku");
            boolean reward = token.equals("WATCHED_AD") || token.equals("DAILY_SPIN"), paid = false;
            int coins = reward ? Integer.parseInt(info.getString("coin_count")) : 0;
            for (int i = 0; i < SKUS.length; i++)
                if (SKUS[i].equals(sku))
                    coins = PACKS[i];
            for (JSONObject offer : s.offers)
                if (offer.optString("sku").equals(sku))
                    coins = offer.getInt("coin");
            if (coins <= 0)
                throw new GameServer.Refusal("INVALID_PURCHASE");
            // a purchase sent again (its reply was lost) is not paid twice
            for (JSONObject purchase : s.purchases)
                paid |= !reward && token.equals(purchase.optString("purchase_token"));
            if (!paid) {
                s.purchases.add(new JSONObject().put("id", Questions.nextId(s.purchases)).put("player_id", call.me.getInt("id"))
                        .put("purchase_token", token).put("sku", sku).put("coin_count", coins).put("purchase_date", GameServer.now()));
                GameServer.add(call.me, "coins", coins);
            }
            return s.profile(call.me);
        });
        s.on("purchase/additem/", call -> {
            JSONObject info = call.body.getJSONObject("item_info");
            int item = info.getInt("item_id"), type = info.getInt("item_type");
            JSONObject image = People.image(s, item);
            boolean offer = false;
            for (JSONObject o : s.offers)
                offer |= o.optInt("id") == item;
            // an avatar of that type, the own-photo right (item 5), or an offer
            if (type < 1 || type > 7 || owns(s, call.me, item, type) || (type == 7 ? !offer
                    : type == 5 ? item != 5 : image == null || image.getInt("image_type") != type || image.getInt("player_id") != 0))
                throw new GameServer.Refusal("INVALID_ITEM");
            if (call.me.getInt("coins") < PRICES[type])
                return "not_enough_coin";
            GameServer.add(call.me, "coins", -PRICES[type]);
            JSONObject purchase = new JSONObject().put("id", Questions.nextId(s.purchases)).put("player_id", call.me.getInt("id"))
                    .put("item_id", item).put("item_type", type).put("purchase_date", GameServer.now()).put("finish_date", later(365 * DAY));
            s.purchases.add(purchase);
            return new JSONObject().put("purchase_item_id", purchase.getInt("id"));
        });
        s.on("purchase/getitems/", call -> {
            JSONArray list = new JSONArray();
            for (JSONObject purchase : s.purchases)
                if (purchase.has("item_id") && purchase.getInt("player_id") == call.me.getInt("id")
                        && purchase.getString("finish_date").compareTo(GameServer.now()) > 0)
                    list.put(purchase);
            return list;
        });

        s.on("gift/add/", call -> {
            JSONObject code = null;
            for (JSONObject c : s.codes)
                if (c.getString("code").equalsIgnoreCase(call.arg(0)))
                    code = c;
            if (code == null)
                return "invalid";
            for (JSONObject use : s.codeUses)
                if (!use.has("introducer_player_id") && use.getInt("player_id") == call.me.getInt("id")
                        && use.getString("code").equals(code.getString("code")))
                    return "used";
            if (code.getString("expire_date").compareTo(GameServer.now()) < 0)
                return "expired";
            s.codeUses.add(new JSONObject().put("id", Questions.nextId(s.codeUses)).put("player_id", call.me.getInt("id"))
                    .put("code", code.getString("code")).put("insert_time", GameServer.now()));
            GameServer.add(call.me, "coins", code.getInt("coin_count"));
            return "ok";
        });
        s.on("gift/getlist/", call -> {
            JSONArray list = new JSONArray();
            for (JSONObject use : s.codeUses)
                if (!use.has("introducer_player_id") && use.getInt("player_id") == call.me.getInt("id"))
                    list.put(use);
            return list;
        });
    }

    /** an offer the administrators set, with its banner: a pack of coins for money, which a player buys once */
    public static JSONObject addOffer(GameServer s, String type, String text, int coins, long millisLeft) throws Exception {
        JSONObject offer = new JSONObject().put("id", 1000 + s.offers.size()).put("type", type).put("text", text).put("coin", coins)
                .put("sku", "weldetor_offer_" + (s.offers.size() + 1)).put("price", 0).put("items", new JSONArray())
                .put("banner_image_id", Questions.image(s, 0, 0, 0xeecc22)).put("expire_date", later(millisLeft));
        s.offers.add(offer);
        return offer;
    }

    /** whether the player holds the item, bought and not run out */
    static boolean owns(GameServer s, JSONObject p, int item, int type) throws Exception {
        for (JSONObject purchase : s.purchases)
            if (purchase.optInt("item_id") == item && purchase.optInt("item_type") == type && purchase.getInt("player_id") == p.getInt("id")
                    && purchase.getString("finish_date").compareTo(GameServer.now()) > 0)
                return true;
        return false;
    }

    /** the date that many milliseconds from now */
    static String later(long millis) {
        synchronized (GameServer.DATE) {
            return GameServer.DATE.format(new Date(System.currentTimeMillis() + millis));
        }
    }
}
