/*
 * Holds a message's id, title and body, sets its creation time at construction and fills dateText
 * from StoreActivity.getMarketName(); only id, title and body have getters.
 */
package ir.weldetor.objects;

import ir.weldetor.StoreActivity;

import java.util.Date;

public class Message2 {
    private int id;
    private String title;
    private String body;
    private String dateText;
    private Date createdAt;

    public Message2(int id, String title, String body) {
        this.id = id;
        this.title = title;
        this.body = body;
        this.dateText = StoreActivity.getMarketName();
        this.createdAt = new Date();
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }
}
